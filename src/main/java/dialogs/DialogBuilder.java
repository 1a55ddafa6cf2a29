package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;

/**
 * Builds a small dialog whose layout is made in code: a vertical LinearLayout holding the title
 * (R.id.alertTitle), a spinner drawn with the layout drawable, and the message
 * (android.R.id.message). The configure callbacks then run on the title, the message and the
 * layout. Subclasses decide in createDialog how the built dialog is shown.
 */
public class DialogBuilder {

    private final Context context;
    private int layoutDrawableRes;
    private int titleRes;
    private int messageRes;
    private Consumer<TextView> titleConfigurator;
    private Consumer<TextView> messageConfigurator;
    private Consumer<View> layoutConfigurator;
    /**
     * The dialog last built, kept so dismiss can close it.
     */
    private Dialog dialog;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The drawable of the layout's spinner; 0 keeps the platform spinner.
     */
    public DialogBuilder setLayout(int layoutDrawableRes) {
        this.layoutDrawableRes = layoutDrawableRes;
        return this;
    }

    public DialogBuilder setTitle(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    public DialogBuilder setMessage(int messageRes) {
        this.messageRes = messageRes;
        return this;
    }

    public DialogBuilder configureTitle(Consumer<TextView> configurator) {
        this.titleConfigurator = configurator;
        return this;
    }

    public DialogBuilder configureMessage(Consumer<TextView> configurator) {
        this.messageConfigurator = configurator;
        return this;
    }

    public DialogBuilder configureLayout(Consumer<View> configurator) {
        this.layoutConfigurator = configurator;
        return this;
    }

    /**
     * Returns a dialog holding the layout, not yet shown. It cannot be cancelled by back or an
     * outside tap; only dismiss closes it. A text id of 0 leaves that text empty.
     */
    public Dialog buildDialog() {
        int padding = AppUtils.dpToPixels(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView title = new TextView(context);
        title.setId(R.id.alertTitle);
        title.setPadding(padding, padding, padding, padding);
        layout.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        if (layoutDrawableRes != 0) {
            spinner.setIndeterminateDrawable(ContextCompat.getDrawable(context, layoutDrawableRes));
        }
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spinnerParams.topMargin = padding;
        layout.addView(spinner, spinnerParams);

        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        message.setPadding(padding, padding, padding, padding);
        layout.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bindText(title, titleRes, titleConfigurator);
        bindText(message, messageRes, messageConfigurator);
        if (layoutConfigurator != null) {
            layoutConfigurator.accept(layout);
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Builds the dialog and shows it.
     */
    public Dialog createDialog() {
        Dialog built = buildDialog();
        built.show();
        return built;
    }

    /**
     * Closes the dialog last built, if it is still showing.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    private static void bindText(TextView textView, int textRes, Consumer<TextView> configurator) {
        if (textRes != 0) {
            textView.setText(textRes);
        }
        if (configurator != null) {
            configurator.accept(textView);
        }
    }
}
