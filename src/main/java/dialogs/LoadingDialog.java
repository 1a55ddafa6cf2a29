package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlalor.radyokulesi.R;

/**
 * Shows a loading dialog with a custom layout, a transparent window and a tinted spinner.
 */
public class LoadingDialog extends DialogBuilder {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    public Dialog createDialog() {
        // createDialog also shows the dialog, so callers receive one that is already on screen.
        Dialog dialog = buildDialog();

        // Let's make the dialog body transparent, because we apply a rounded background where the items are
        Window window = dialog.getWindow();

        // Without a window the dialog is still shown, just with no transparent background or
        // animation.
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Dialog animation style resource
            window.getAttributes().windowAnimations = R.style.DialogAnimation;
        }

        dialog.show();

        return dialog;
    }

    /**
     * Returns this so calls can be chained.
     */
    public LoadingDialog configure() {
        this.setLayout(R.drawable.dialog_loading)
            .setTitle(R.string.loading_title)
            .setMessage(R.string.loading_message)
            .configureTitle(LoadingDialog::applyLargeText)
            .configureMessage(LoadingDialog::applyCenteredText)
            .configureLayout(this::styleLayout);

        return this;
    }

    // So that the text size is slightly bigger within the custom layout dialog
    private static void applyLargeText(TextView tv) {
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tv.setTextSize(32);
    }

    // Now let's override some specific properties of the dialog, such as message text alignment
    private static void applyCenteredText(TextView tv) {
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }

    private void styleLayout(View layoutView) {
        // Only direct children of a LinearLayout root are checked. A progress bar nested deeper
        // keeps its default colour.
        if (layoutView instanceof LinearLayout) {
            ViewGroup mainLayout=(LinearLayout)layoutView;
            int childLayoutCount=mainLayout.getChildCount();
            for (int index=0;index<childLayoutCount;index++) {
                View childLayout=mainLayout.getChildAt(index);
                if (childLayout instanceof ProgressBar) {
                    // SRC_IN keeps the spinner's shape and replaces its colour with the tint.
                    ProgressBar progressBar=(ProgressBar)childLayout;
                    // Tint the spinner with the progress colour resource
                    progressBar.getIndeterminateDrawable().setColorFilter(
                        getContext().getResources().getColor(R.color.progress_tint),
                        PorterDuff.Mode.SRC_IN
                    );
                }
            }
        }

        View potentialImageView=layoutView.findViewById(R.id.icon);
        // A missing icon view gives null and fails instanceof, so it is skipped. The height is set
        // in pixels, not dp.
        if (potentialImageView instanceof ImageView) {
            potentialImageView.getLayoutParams().height=100;
        }

        // Rounded title background and dimmed dialog background drawables
        layoutView.findViewById(R.id.alertTitle).setBackgroundResource(R.drawable.dialog_title_background);
        layoutView.setBackgroundResource(R.drawable.dialog_background);
    }

}
