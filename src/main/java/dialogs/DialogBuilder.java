package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.util.Consumer;

import com.lorlalor.radyokulesi.R;

/**
 * Builds a dialog from a custom layout. The layout's R.id.alertTitle and android.R.id.message text
 * views get the title and message, then the configure callbacks run on them and on the layout.
 * Subclasses decide in createDialog how the built dialog is shown.
 */
public class DialogBuilder {

    private final Context context;
    private int layoutRes;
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

    public DialogBuilder setLayout(int layoutRes) {
        this.layoutRes = layoutRes;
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
     * Inflates the layout and returns a dialog holding it, not yet shown. It cannot be cancelled by
     * back or an outside tap; only dismiss closes it. A text view missing from the layout, or a
     * text id of 0, is skipped.
     */
    public Dialog buildDialog() {
        View layout = LayoutInflater.from(context).inflate(layoutRes, null);

        bindText(layout.findViewById(R.id.alertTitle), titleRes, titleConfigurator);
        bindText(layout.findViewById(android.R.id.message), messageRes, messageConfigurator);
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

    private static void bindText(View view, int textRes, Consumer<TextView> configurator) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textRes != 0) {
                textView.setText(textRes);
            }
            if (configurator != null) {
                configurator.accept(textView);
            }
        }
    }
}
