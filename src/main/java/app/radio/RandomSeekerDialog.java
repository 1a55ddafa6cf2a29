/*
 * Hosts a dialog that drives a RandomSeeker scan over PlayingManager's station list and shows its
 * progress. Pressing start creates the seeker, stores it in PlayingManager and clears the idle
 * flag. From then on, EventBus playing-state and metadata events switch the views between the
 * seeking, playing and stopped layouts, each applied on the UI thread. Prev and next forward to
 * the stored seeker, while done and cancel both close through dismissDialog, whose cancel reaches
 * onCancel: that unregisters from the bus, detaches and stops the seeker, and clears it from
 * PlayingManager. The window is resized on resume and on configuration changes.
 */
package app.radio;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.github.nikartm.button.FitButton;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.MessageEvent;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.manager.RandomSeeker;
import com.lorlalor.radyokulesi.model.Station;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.github.florent37.viewanimator.AnimationBuilder;
import com.github.florent37.viewanimator.ViewAnimator;

/**
 * A simple {@link DialogFragment} subclass. Use the {@link RandomSeekerDialog#newInstance}
 * factory method to create an instance of this fragment.
 */
public class RandomSeekerDialog extends DialogFragment {
    /**
     * buttonGroup and statusText are the two bottom-area views that showBottomElement keeps
     * mutually exclusive.
     */
    private ViewGroup buttonGroup;
    private ViewGroup infoGroup;
    private FitButton startButton;
    private FitButton prevButton;
    private FitButton nextButton;
    private FitButton doneButton;
    private FitButton cancelButton;
    private ProgressBar seekingProgress;
    private ProgressBar playbackProgress;
    private TextView nameText;
    private TextView messageText;
    private TextView statusText;
    private ImageView logoImage;
    /**
     * Holds the last animator started by startProgressAnimation, so the next call can stop it
     * before starting a new one.
     */
    private ObjectAnimator progressAnimator;

    /**
     * This list is static, so animations started by any instance sit in it. showBottomElement
     * calls cancel() on every entry and clears it before adding new ones.
     */
    private static final ArrayList<ViewAnimator> activeAnimators = new ArrayList<>();

    /**
     * Window bounds in dp, indexed as width then height. updateWindowSize clamps its computed size
     * between these and the max values.
     */
    private final int[] minWindowSizes = new int[]{250, 320};
    private final int[] maxWindowSizes = new int[]{350, 400};

    /**
     * Name of the list being scanned. Shown in the dialog and sent with the analytics event.
     */
    private String listName;

    /**
     * Whether the dialog was closed by cancelling. Passed to the random seeker when it is stopped.
     */
    private boolean cancelled;

    /**
     * Indicates no scan is running. While true, incoming events are ignored.
     */
    private boolean idle = true;

    /**
     * The name is kept both in the field, for immediate use, and in the arguments bundle. The
     * system restores the bundle when it rebuilds the fragment, and onViewCreated reads it when
     * the field is null.
     */
    public static RandomSeekerDialog newInstance(String listName) {
        RandomSeekerDialog fragment = new RandomSeekerDialog();
        fragment.listName = listName;
        Bundle args = new Bundle();
        args.putString("list_name", listName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // A tap outside cancels the dialog without going through dismissDialog. onCancel then
            // stops the seeker with cancelled at its current value, which is false unless it was
            // set earlier.
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        return inflater.inflate(R.layout.dialog_randomseek, container);
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window dw = dialog.getWindow();
            if (dw != null) {
                WindowManager.LayoutParams wmlp = dw.getAttributes();
                // Only the attributes object is changed here. updateWindowSize, called next, hands
                // the window attributes to setAttributes, which applies the animation style
                // together with the size.
                wmlp.windowAnimations = R.style.DialogBoxScaleAnimation;
            }
        }
        updateWindowSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or other configuration change alters the screen size, so the window bounds
        // are recomputed.
        updateWindowSize();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        //Initialize views:
        buttonGroup = view.findViewById(R.id.randseek_button_group);
        infoGroup = view.findViewById(R.id.randseek_radiogroup);
        seekingProgress = view.findViewById(R.id.randseek_seeking_progress);
        playbackProgress = view.findViewById(R.id.randseek_playing_progress);
        startButton = view.findViewById(R.id.randseek_start);
        // Each button gets its own method reference, which passes the matching field to
        // handleButtonClick.
        startButton.setOnClickListener(this::onStartPressed);
        prevButton = view.findViewById(R.id.randseek_plain_prev);
        prevButton.setOnClickListener(this::onPrevPressed);
        nextButton = view.findViewById(R.id.randseek_plain_next);
        nextButton.setOnClickListener(this::onNextPressed);
        doneButton = view.findViewById(R.id.randseek_plain_done);
        doneButton.setOnClickListener(this::onDonePressed);
        cancelButton = view.findViewById(R.id.randseek_plain_cancel);
        cancelButton.setOnClickListener(this::onCancelPressed);
        TextView listNameText = view.findViewById(R.id.randseek_list_text);
        nameText = view.findViewById(R.id.randseek_name_text);
        messageText = view.findViewById(R.id.randseek_message_text);
        statusText = view.findViewById(R.id.randseek_status_text);
        logoImage = view.findViewById(R.id.randseek_image_image);
        //Text scroller:
        messageText.setSelected(true);
        if (listName == null && getArguments() != null) {
            // Rebuilt by the system: the name comes back from the arguments.
            listName = getArguments().getString("list_name");
        }

        if (context != null && listName != null) {
            listNameText.setText(context.getString(R.string.randomseek_list_name, listName));
        }
        //Register for event bus.
        EventBus.getDefault().register(this);
        //Run decorators to adjust UI to match states:
        decorateForStoppedState();
    }

    /**
     * Unregisters first so no further events reach this dialog while the seeker is torn down.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        //Remove event bus registration.
        EventBus.getDefault().unregister(this);
        //Handle RandomSeeker object.
        RandomSeeker rs = PlayingManager.getRandomSeek();
        // With no seeker, for example when start was never pressed, only the unregistration and
        // the super call run. Otherwise the view is detached, the seeker is stopped with the
        // recorded cancelled flag, and PlayingManager's reference is cleared so prev and next find
        // no seeker.
        if (rs != null) {
            rs.attachView(null);
            rs.stop(cancelled);
            PlayingManager.setRandomSeek(null);
        }
        super.onCancel(dialog);
    }

    /**
     * The seeker is read from PlayingManager on every click, so prev and next do nothing before
     * start or after it was cleared. Start needs a host activity because the seeker is built with
     * it.
     */
    private void handleButtonClick(View view) {
        RandomSeeker rs = PlayingManager.getRandomSeek();
        if (view == startButton) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AppUtils.logDebug("RandomSeeker: Start pressed");
                startScanning(activity);
            }
        } else if (view == prevButton) {
            AppUtils.logDebug("RandomSeeker: Prev pressed");
            if (rs != null) rs.skipToPrevious();
        } else if (view == nextButton) {
            AppUtils.logDebug("RandomSeeker: Next pressed");
            if (rs != null) rs.skipToNext();
        } else if (view == doneButton) {
            AppUtils.logDebug("RandomSeeker: Done pressed");
            dismissDialog(false);
        } else if (view == cancelButton) {
            AppUtils.logDebug("RandomSeeker: Cancel pressed");
            dismissDialog(true);
        }
    }

    private void onStartPressed(View unused) {
        handleButtonClick(startButton);
    }

    private void onPrevPressed(View unused) {
        handleButtonClick(prevButton);
    }

    private void onNextPressed(View unused) {
        handleButtonClick(nextButton);
    }

    private void onDonePressed(View unused) {
        handleButtonClick(doneButton);
    }

    private void onCancelPressed(View unused) {
        handleButtonClick(cancelButton);
    }

    @SuppressWarnings("UNUSED")
    @Subscribe
    public void onEvent(MessageEvent input) {
        if (idle) return; //Do not process messages if we wouldn't process them.
        final String msg = input.getMessage();
        switch (msg) {
            // Loading, stopped and error all show the searching layout. Only PLAYING binds the
            // current station, and any other state leaves the view unchanged.
            case "EVENT_PLAYING_STATE_CHANGED":
                PlayingManager.PlayerState state = PlayingManager.getState();
                switch (state) {
                    case LOADING:
                    case STOPPED:
                    case ERROR:
                        decorateForSeekingState();
                        break;
                    case PLAYING:
                        decorateForPlayingState();
                        break;
                    default:
                        break;
                }
                break;
            case "EVENT_METADATA_UPDATED":
                // @Subscribe sets no thread mode, so EventBus calls this handler on the thread
                // that posted the event. View changes are therefore posted to the UI thread, and
                // without an activity the update is dropped.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(this::updateSubtitle);
                }
                break;
        }
    }

    private static void hideView(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    private static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private static void hideAfterFadeOut(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the given element the only visible one of the bottom area views. If visible is true, the change is
     * animated; otherwise visibilities are set at once.
     */
    private void showBottomElement(View element, boolean visible) {
        // Earlier animations are cancelled before new ones start, so only the latest transition
        // touches visibility.
        AppUtils.logWarning("RS: setBottomAreaVisibleElement " + (element == doneButton ? "DONE" : "MSG"));
        // Earlier animations are passed through cancel() and dropped first, so the list only ever holds
        // the latest set.
        for (ViewAnimator animator : activeAnimators) {
            animator.cancel();
        }
        activeAnimators.clear();
        //Iterate through our views to choose which animation we use:
        @SuppressWarnings("SpellCheckingInspection")
        View[] candidates = new View[]{statusText, buttonGroup};
        if (visible) {
            for (View target : candidates) {
                boolean isCandidate = target == element;
                // A view is skipped when it already has its target state: the chosen one visible,
                // or the other one not visible. For example, with element buttonGroup, a visible
                // statusText and a hidden buttonGroup, neither is skipped: statusText fades 1 to 0
                // and buttonGroup fades 0 to 1.
                boolean isSkip = isCandidate == (target.getVisibility() == View.VISIBLE);
                if (!isSkip) {
                    // onStart makes the view visible, so a view fading in is seen from its first
                    // frame; a view fading out is already visible.
                    AnimationBuilder builder = ViewAnimator
                            .animate(target)
                            .onStart(() -> showView(target));
                    if (isCandidate) {
                        if (target == statusText) {
                            builder = builder.bounceIn();
                        } else {
                            builder = builder
                                    .alpha(0, 1);
                        }
                    } else {
                        builder = builder
                                .alpha(1, 0);
                    }
                    // Only views being hidden get an onStop hook, which sets them INVISIBLE once
                    // their fade ends.
                    if (!isCandidate) {
                        builder = builder.onStop(() -> hideView(target));
                    }
                    // Each animation runs 250 ms and is recorded so the next call can cancel it.
                    activeAnimators.add(builder
                            .duration(250)
                            .start());
                }
            }
        } else {
            // Without animation the chosen view is made VISIBLE and the other INVISIBLE at once.
            for (View target : candidates) {
                boolean isCandidate = target == element;
                target.setVisibility(isCandidate ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    private void hideWithFade(View v, boolean withAnimation) {
        if (v.getVisibility() != View.VISIBLE) return; //We don't need these ops
        if (withAnimation) {
            boolean propertyAnimated = false;
            AnimationBuilder builder = ViewAnimator.animate(v);
            // Only startButton is animated, shrinking to 0.7 scale and fading to 0.1 alpha, then
            // set invisible when the 250 ms animation stops. Any other view is hidden at once even
            // when animation is requested.
            if (v == startButton) {
                propertyAnimated = true;
                builder.scale(0.7f).alpha(0.1f);
            }
            if (!propertyAnimated) {
                v.setVisibility(View.INVISIBLE);
                return;
            }
            builder.duration(250).onStop(() -> hideAfterFadeOut(v)).start();
        } else {
            v.setVisibility(View.INVISIBLE);
        }
    }

    private void showProgress(View target) {
        // Shows at most one progress bar, the one passed in. Null hides both, which is how
        // bindStoppedContent uses it.
        seekingProgress.setVisibility(target != seekingProgress ? View.INVISIBLE : View.VISIBLE);
        playbackProgress.setVisibility(target != playbackProgress ? View.INVISIBLE : View.VISIBLE);
    }

    /***
     * Shows given view. With animation, the info group is scaled in.
     * @param v Target view
     * @param withAnimation Whether to do this with animation.
     */
    private void showWithFade(View v, boolean withAnimation) {
        // Views that are already visible are left alone. With animation the view is shown at once,
        // and only infoGroup also scales from 0.5 to 1 over 250 ms; without animation it is simply
        // shown.
        if (v.getVisibility() != View.VISIBLE) {
            if (withAnimation) {
                v.setVisibility(View.VISIBLE);
                AnimationBuilder builder = ViewAnimator.animate(v);
                if (v == infoGroup) {
                    builder.scale(0.5f, 1f)
                            .duration(250);
                } else {
                    return;
                }
                builder.start();
                return;
            }
            v.setVisibility(View.VISIBLE);
        }
    }

    private void startProgressAnimation() {
        // A previous animator has its listeners removed and is ended and cancelled, so it no
        // longer drives the bar once the new one starts.
        ObjectAnimator oa = progressAnimator;
        if (oa != null) {
            oa.removeAllListeners();
            oa.end();
            oa.cancel();
        }
        // Animates the bar's "progress" property from 0 to 500 over 10000 ms, restarting from 0
        // each time a station starts playing.
        oa = ObjectAnimator.ofInt(playbackProgress, "progress", 0, 500);
        oa.setDuration(10000);
        oa.start();
        progressAnimator = oa;
    }

    /**
     * Metadata changed. Update the view.
     */
    private void updateSubtitle() {
        String meta = PlayingManager.getCurrentMetadata();
        // Only non-empty metadata replaces the text. Null or empty metadata keeps the waiting
        // subtitle set by bindPlayingContent.
        if (meta != null && meta.length() > 0) {
            messageText.setText(meta);
        }
    }

    private void bindPlayingContent() {
        Station station = PlayingManager.getCurrentStation();
        nameText.setText(station.getName());
        messageText.setText(R.string.filter_random_waitsubtitle);
        // The logo request from LocalDataManager gets Glide's circle crop and a cross-fade into
        // logoImage.
        LocalDataManager.loadStationLogo(getContext(), station, true, true)
                .apply(RequestOptions.circleCropTransform())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(logoImage);
        // Playing layout: logo and info are shown, start is hidden, prev is shown, and the
        // playback bar is chosen. The button group then replaces the status text at the bottom,
        // and the 10 s progress animation restarts.
        boolean animateUI = true;
        showWithFade(logoImage, animateUI);
        showWithFade(infoGroup, animateUI);
        hideWithFade(startButton, animateUI);
        showWithFade(prevButton, animateUI);
        showProgress(playbackProgress);
        showBottomElement(buttonGroup, animateUI);
        startProgressAnimation();
    }

    private void bindSeekingContent() {
        // Seeking layout: station texts are cleared, the status reads "searching" at 20 sp, and
        // the logo is hidden while the info group stays. The seeking bar is shown and the status
        // text takes the bottom area.
        nameText.setText(null);
        messageText.setText(null);
        statusText.setText(R.string.filter_random_searching);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        boolean animateUI = true;
        hideWithFade(logoImage, animateUI);
        showWithFade(infoGroup, animateUI);
        hideWithFade(startButton, animateUI);
        showWithFade(prevButton, animateUI);
        showProgress(seekingProgress);
        showBottomElement(statusText, animateUI);
    }

    private void bindStoppedContent() {
        nameText.setText(null);
        messageText.setText(null);
        statusText.setText(getString(R.string.filter_random_stopped));
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Stopped layout is applied without animation: only the start button and the 14 sp status
        // text remain, with no progress bar.
        boolean animateUI = false;
        hideWithFade(logoImage, animateUI);
        hideWithFade(infoGroup, animateUI);
        showWithFade(startButton, animateUI);
        hideWithFade(prevButton, animateUI);
        showProgress(null);
        showBottomElement(statusText, animateUI);

    }

    private void decorateForSeekingState() {
        AppUtils.logInfo("RS: decorateForSeekingState");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(this::bindSeekingContent);
        }
    }

    private void decorateForPlayingState() {
        AppUtils.logInfo("RS: decorateForPlaytimeState");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(this::bindPlayingContent);
        }
    }

    private void decorateForStoppedState() {
        AppUtils.logInfo("RS: decorateForStoppedState");
        // Only this decorator sets idle back to true. Seeking and playing leave it false, as set
        // by startScanning, so events keep being handled until then.
        idle = true;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(this::bindStoppedContent);
        }
    }

    private void dismissDialog(boolean cancelled) {
        // The flag must be stored before dialog.cancel(), because cancel reaches onCancel, which
        // passes it to the seeker's stop.
        this.cancelled = cancelled;
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.cancel();
            // A completion that is not a cancel toasts the current station's name. A
            // NullPointerException from a missing context or station is caught and logged.
            if (!this.cancelled) {
                try {
                    String stationFmt = Objects.requireNonNull(
                            this.getContext()).getString(R.string.randomseek_message_completed,
                            PlayingManager.getCurrentStation().getName());
                    Toast.makeText(getContext(), stationFmt, Toast.LENGTH_SHORT).show();
                } catch (NullPointerException ex) {
                    AppUtils.logError("Error while showing random seek dialog exit toast.");
                }
            }
        }
    }

    /**
     * Treated as completion, not cancellation, so the completion toast is shown when a dialog
     * exists.
     */
    public void onRandomSeekerDestroyed() {
        AppUtils.logWarning("RANDSEEK dialog onRandomSeekerDestroyed message received. Dismissing dialog.");
        dismissDialog(false);
    }

    private void startScanning(Activity activity) {
        // Idle is cleared before the seeker starts, so events from here on are handled.
        idle = false;
        ArrayList<Station> stations = PlayingManager.getStationList();
        // The seeker gets the host activity, PlayingManager's station list and the current
        // station. Storing it in PlayingManager lets handleButtonClick and onCancel find it.
        RandomSeeker rs = new RandomSeeker(activity, stations, PlayingManager.getCurrentStation());
        rs.attachView(this);
        PlayingManager.setRandomSeek(rs);
        rs.start();
        // The analytics event is sent only when a list name is known.
        if (listName != null) {
            AppUtils.sendAnalyticsEvent(getContext(), "Scanner_Started",
                    new String[]{"List"},
                    new String[]{listName});
        }
    }

    private void updateWindowSize() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window dw = dialog.getWindow();
            if (dw == null) return;
            Context ctx = dw.getContext();
            //Compute percentaged sizes
            int[] screenSize = AppUtils.getScreenSize(ctx);
            int[] maxSize = new int[]{
                    AppUtils.pxToDp(ctx, screenSize[0]), AppUtils.pxToDp(ctx, screenSize[1])
            };
            int[] finalSize = new int[2];
            // Width is the screen width minus 40 dp, and height is 66% of the screen height
            // rounded down, each clamped to the min and max arrays. For example, a 400 x 800 dp
            // screen gives 360 clamped to 350 and 528 clamped to 400; both are then converted back
            // to pixels.
            finalSize[0] = maxSize[0] - 40;
            finalSize[1] = (int) Math.floor(maxSize[1] * 0.66);
            finalSize[0] = Math.min(maxWindowSizes[0], Math.max(finalSize[0], minWindowSizes[0]));
            finalSize[1] = Math.min(maxWindowSizes[1], Math.max(finalSize[1], minWindowSizes[1]));

            WindowManager.LayoutParams wmlp = dw.getAttributes();
            wmlp.width = AppUtils.dpToPixels(ctx, finalSize[0]);
            wmlp.height = AppUtils.dpToPixels(ctx, finalSize[1]);
            dw.setAttributes(wmlp);
            // A transparent window background leaves only the layout's own drawing visible.
            dw.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }
}
