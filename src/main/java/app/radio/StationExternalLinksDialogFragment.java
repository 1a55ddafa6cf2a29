/*
 * Builds the link list for one station when its view is created. The title shows the station name,
 * and each entry from StationExternalLinks.stationExternalLinks becomes a full-width, 52 dp button
 * in the container. Clicking a button turns its link into a station-specific URL, opens it through
 * a web view intent from AppUtils, records an analytics event and cancels the dialog. The title,
 * the URL building and the analytics all read the station field. It must be set, or found again
 * from the arguments, before onViewCreated runs, or the dialog dismisses itself. onResume sets the
 * animation, a 200 dp width and a transparent background.
 */
package app.radio;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.github.nikartm.button.FitButton;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.model.Station;
import com.lorlalor.radyokulesi.model.StationExternalLinks;
import com.lorlalor.radyokulesi.model.StationExternalLinks.StationExternalLinkInfo;

import java.util.Objects;

/**
 * Dialog listing a station's external links, one button per link. The station is set through
 * newInstance or setStation before the view is created; newInstance also keeps its id in the
 * arguments, so a dialog the system rebuilds finds the station again.
 */
public class StationExternalLinksDialogFragment extends DialogFragment {

    /**
     * Read by onViewCreated and openLink; stays null until setStation, newInstance or the lookup
     * by argument id supplies it.
     */
    private Station station;
    private TextView titleView;
    private LinearLayout linksContainer;

    private void dismissDialog() {
        Dialog d = getDialog();
        if (d != null) {
            d.cancel();
        }
    }

    /**
     * s must be non-null, since its id is read straight away. The id stored under "station_id" is
     * what onViewCreated falls back on when the station field is empty.
     */
    public static StationExternalLinksDialogFragment newInstance(Station s) {
        StationExternalLinksDialogFragment fragment = new StationExternalLinksDialogFragment();
        fragment.setStation(s);
        Bundle args = new Bundle();
        args.putInt("station_id", s.getId());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Logs the link title, then hands the link to openLink, which also closes the dialog.
     */
    private void onLinkClicked(StationExternalLinkInfo link, View linkButtonClicked) {
        AppUtils.logVerbose(
                "[ExternalLinks] StationExternalLinksDialogFragment Button clicked: " + link.getTitle());
        openLink(link);
    }

    /**
     * Cancels the dialog, the same way an outside tap does.
     */
    private void onCloseClicked(View v) {
        dismissDialog();
    }

    // track contact option with outside context
    public static void trackContactOption(Context outsideContext, String stationName, String contactOptionMode) {
        // openLink passes the link's title as contactOptionMode, so the Network parameter holds
        // that title, paired by position after Station.
        AppUtils.sendAnalyticsEvent(
                outsideContext,
                "Station_Contact_Option_Pressed",
                new String[]{"Station", "Network"},
                new String[]{stationName, contactOptionMode});
    }

    /**
     * Inflates with no parent, so the caller supplies the layout params. Returns null when the
     * layout has no FitButton with that id, and the caller then skips the link. Throws
     * NullPointerException if the link's icon resource yields no drawable.
     */
    private View createLinkButton(Context ctx, StationExternalLinkInfo link) {
        FrameLayout button = (FrameLayout) LayoutInflater.from(ctx).inflate(R.layout.button_external_link, null);
        FitButton fitButton = button.findViewById(R.id.button_external_link);
        if (fitButton == null) {
            return null;
        }
        Resources r = ctx.getResources();
        fitButton.setText(link.getTitle());
        Drawable externalLinkIcon = ResourcesCompat.getDrawable(r, link.getIconResource(), null);
        fitButton.setIcon(Objects.requireNonNull(externalLinkIcon));
        fitButton.setOnClickListener((View v) -> onLinkClicked(link, v));
        return button;
    }

    /**
     * Null links are ignored. For a station named Jazz FM and a link titled Website, the web view
     * title becomes "Jazz FM (Website)". Tracking and the dismissal still run when
     * launchExternalUrl returns early without opening anything.
     */
    private void openLink(StationExternalLinkInfo link) {
        if (link != null) {
            String linkForThisLinkType = link.makeMetadataUrlForStation(station);
            AppUtils.logVerbose(
                    "[ExternalLinks] StationExternalLinksDialogFragment Opening URL (and dismissing dialog after):" + linkForThisLinkType);

            launchExternalUrl(linkForThisLinkType,
                    station.getName() + " (" + link.getTitle() + ")",
                    link.webViewOpeningThisShouldBlockMedia());

            trackContactOption(getContext(), station.getName(), link.getTitle());

            dismissDialog();
        }
    }

    private void launchExternalUrl(String linkForThisLinkType, String helpTitle, boolean shouldBlockMedia) {
        FragmentActivity activity = getActivity();
        // Returns silently when the fragment is detached or the built URL is null or empty.
        if (activity == null || linkForThisLinkType == null || linkForThisLinkType.isEmpty()) {
            return;
        }

        boolean isFullScreen = true;

        // The web view always opens full screen. Banner ads follow DataManager.isBannerAdsEnabled,
        // and the link type decides whether media is blocked.
        Intent webViewIntent = AppUtils.createWebViewIntent(
                activity,
                linkForThisLinkType,
                helpTitle,
                DataManager.isBannerAdsEnabled(),
                shouldBlockMedia,
                isFullScreen);

        // AppUtils may return no intent, and then nothing is started.
        if (webViewIntent != null) {
            startActivity(webViewIntent);
        }
    }

    private void configureWindow() {
        Window dialogWindow;
        Dialog d = getDialog();
        if (d != null) {
            dialogWindow = d.getWindow();
        } else {
            dialogWindow = null;
        }
        if (dialogWindow != null) {
            Context context = dialogWindow.getContext();
            WindowManager.LayoutParams wmlp = dialogWindow.getAttributes();

            // Only the width is set, to 200 dp; the window's height is left as it is.
            int width = 200;
            wmlp.width = AppUtils.dpToPixels(context, width);
            dialogWindow.setAttributes(wmlp);
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title has to be removed before content is set on the dialog, and DialogFragment sets
        // that content only after this view is returned.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.station_external_links_dialog_fragment, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        // getDialog is null when the fragment is not shown as a dialog. Inside this guard,
        // requireNonNull throws if the dialog has no window.
        if (getDialog() != null) {
            Objects.requireNonNull(getDialog().getWindow()).setWindowAnimations(R.style.DialogAnimation);
            configureWindow();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        titleView = view.findViewById(R.id.dialog_external_links_title);
        if (station == null && getArguments() != null) {
            // Rebuilt by the system (a rotation or a restored process) without setStation.
            station = DataManager.getStationById(getArguments().getInt("station_id"));
        }
        if (station == null) {
            // The allowing-state-loss variant avoids the exception a normal dismiss raises once
            // the fragment state has been saved.
            dismissAllowingStateLoss();
            return;
        }
        // The station name is filled into the title's format resource.
        titleView.setText(getString(R.string.dialog_favorites_delete_external_links_title_format, station.getName()));

        View closeButton = view.findViewById(R.id.external_links_button_close);
        closeButton.setOnClickListener(v -> onCloseClicked(v));

        linksContainer = view.findViewById(R.id.dialog_external_links_container);

        // Without an activity no buttons are built, and the super.onViewCreated call below is
        // skipped as well.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Buttons follow the order of the list returned for the station. Each one gets full-width,
        // 52 dp layout params, and a link whose button could not be built is left out.
        for (StationExternalLinkInfo link : StationExternalLinks.stationExternalLinks(station)) {
            View button = createLinkButton(activity, link);

            ViewGroup.LayoutParams lp =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            AppUtils.dpToPixels(activity, 52)
                    );

            if (button != null) {
                button.setLayoutParams(lp);
                linksContainer.addView(button);
            }
        }

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Must be called before onViewCreated to affect the title and buttons; setting it later
     * changes only what openLink uses.
     */
    public void setStation(Station s) {
        station = s;
    }
}
