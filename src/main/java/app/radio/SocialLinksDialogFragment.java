/*
 * Shows a small untitled dialog with a close button and buttons for Instagram, Facebook and X
 * (Twitter). onViewCreated finds the four views and sends every click to one handler. The handler
 * matches the clicked view by reference against the three stored button fields and opens the
 * matching URL from string resources in whatever app handles ACTION_VIEW. It then records an
 * analytics event and cancels the dialog, which happens for every click. onCreateView removes the
 * title and lets outside taps cancel; onResume sets the animation, a 300 by 200 dp size and a
 * transparent background.
 */
package app.radio;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;

import java.util.Objects;

public class SocialLinksDialogFragment extends DialogFragment {

    /**
     * Kept so the click handler can tell the buttons apart with ==; assigned in onViewCreated.
     */
    private View facebookButton;
    private View twitterButton;
    private View instagramButton;

    /**
     * Uses cancel, which runs any cancel listener before dismissing; does nothing when getDialog
     * returns null.
     */
    private void dismissDialog() {
        Dialog d = getDialog();
        if (d != null) {
            d.cancel();
        }
    }

    // track follow event with outside context
    public static void trackSocialFollow(Context outsideContext, String network, String source) {
        // Keys and values pair by position, so Network gets network and Source gets source.
        AppUtils.sendAnalyticsEvent(
                outsideContext,
                "Social_Follow_Link_Pressed",
                new String[]{"Network", "Source"},
                new String[]{network, source});
    }

    public static SocialLinksDialogFragment newInstance() {
        return new SocialLinksDialogFragment();
    }

    /**
     * Any view other than the three link buttons, in practice the close button, leaves the
     * resource at -1, so nothing is opened or tracked, but the dialog is still cancelled. For
     * example, tapping the Facebook view loads R.string.facebook_url and logs Network=Facebook,
     * Source=Drawer Menu.
     */
    private void onSocialButtonClick(View socialButtonClicked) {
        int stringLinkResource = -1;
        String networkName = "NA";
        if (socialButtonClicked == instagramButton) {
            stringLinkResource = R.string.instagram_url;
            networkName = "Instagram";
        } else if (socialButtonClicked == facebookButton) {
            stringLinkResource = R.string.facebook_url;
            networkName = "Facebook";
        } else if (socialButtonClicked == twitterButton) {
            stringLinkResource = R.string.twitter_url;
            networkName = "X (Twitter)";
        }

        if (stringLinkResource != -1) {
            openUrl(getString(stringLinkResource));
            trackSocialFollow(getContext(), networkName, "Drawer Menu");
        }

        dismissDialog();
    }

    /**
     * The system picks the app that opens the URI. When no app can, the ActivityNotFoundException
     * is caught and a long toast is shown, but only while the fragment is still attached to an
     * activity.
     */
    private void openUrl(String fullyQualifiedUrl) {
        try {
            Uri uri = Uri.parse(fullyQualifiedUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Can't handle it
            if (getActivity() != null) {
                Toast.makeText(getActivity(),
                        "No application can handle this request."
                                + " Please install a web browser or check your URL.",
                        Toast.LENGTH_LONG
                ).show();
                e.printStackTrace();
            }
        }
    }

    private void configureWindow() {
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            Context context = dialogWindow.getContext();
            WindowManager.LayoutParams wmlp = dialogWindow.getAttributes();

            // Both sizes are in dp and go through AppUtils.dpToPixels with the window's context
            // before they are stored in the layout params.
            int width = 300;
            int height = 200;
            wmlp.width = AppUtils.dpToPixels(context, width);
            wmlp.height = AppUtils.dpToPixels(context, height);
            dialogWindow.setAttributes(wmlp);
            // Replacing the default window background with transparent means only the inflated
            // layout is drawn.
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * The title feature has to be requested before the dialog's content is set, which is why this
     * runs here and not in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.social_links_dialog_fragment, container);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the animation and size are applied again each time the dialog
        // comes back to the foreground.
        super.onResume();
        Objects.requireNonNull(getDialog().getWindow()).setWindowAnimations(R.style.DialogAnimation);
        configureWindow();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        View closeButton = view.findViewById(R.id.social_button_close);
        instagramButton = view.findViewById(R.id.social_button_instagram);
        facebookButton = view.findViewById(R.id.social_button_fb);
        twitterButton = view.findViewById(R.id.social_button_twitter);

        // All four buttons share one handler; the close button reaches it too and only causes the
        // cancel.
        closeButton.setOnClickListener(v -> onSocialButtonClick(v));
        instagramButton.setOnClickListener(v -> onSocialButtonClick(v));
        facebookButton.setOnClickListener(v -> onSocialButtonClick(v));
        twitterButton.setOnClickListener(v -> onSocialButtonClick(v));

        super.onViewCreated(view, savedInstanceState);
    }
}
