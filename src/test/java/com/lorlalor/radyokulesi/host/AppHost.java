package com.lorlalor.radyokulesi.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.MediaBrowserCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.media.MediaBrowserServiceCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlalor.radyokulesi.RKMediaBrowserService;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.PlayerService;
import com.lorlalor.radyokulesi.manager.push.RKFirebaseMessagingService;
import com.mobeta.android.dslv.DragSortListView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app in its host, Robolectric, as Android would on a phone, and takes what a
 * person or the system does as typed commands on standard input, one a line (see the README).
 * It prints what it does and what the app shows or posts. It is not a test: surefire skips it.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = AppHost.FocusShadowAudioManager.class, application = NextLaunchApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private static final String HELP = "commands: tap <id|text>, type <id> <text|hh:mm>, submit, drag <row> <row>, back, "
            + "menu <id|title>, drawer [id|title], allow, deny, "
            + "intent view <url> | intent search <query> | intent media-button <KEY> | intent boot | intent activity <class> | intent noisy, "
            + "focus loss-transient|loss-duck|loss|gain, home, launcher, recents swipe, system-close, "
            + "notification <id> [action title|dismiss], push <key=value ...>, push-token <token>, wait <n>s|m|h, "
            + "browse root | browse <list id> | browse search <query> | browse play <media id>, server down|up, screen, shot <file.png>, quit";

    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final Deque<ActivityController<?>> activities = new ArrayDeque<>();
    private final Map<Integer, String> notifications = new HashMap<>();
    private int toastsSeen;
    private int dialogsSeen;
    private int requestsSeen;
    private int refusalsSeen;
    private Bitmap frame;
    private Duration wallClockOffset = Duration.ZERO;
    private android.app.Activity permissionAsker;
    private Application app;
    private MediaBrowserCompat browser;
    private Intent taskIntent; // the intent that began the app's task, while the task is in the recent apps

    @Test
    public void run() throws Exception {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
            }
            input.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        app = RuntimeEnvironment.getApplication();
        say("server stand-in at " + HostRunner.server().baseUrl());
        // frames come each 16 ms of the looper's time, as from a display, and an endless animation lets time pass
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        HostRunner.server().setDown(Boolean.getBoolean("radyokulesi.serverdown")); // a launch with no network
        open(HostRunner.launcherIntent());
        settle();
        say(HELP);
        while (running()) {
            String line = input.poll();
            if (line == null) {
                step(Duration.ofMillis(10));
                Thread.sleep(5);
                continue;
            }
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            try {
                say("> " + line + ": " + execute(line));
            } catch (Exception e) {
                say("> " + line + ": failed: " + e);
            }
            settleDrawer();
            settle();
        }
        if (!running()) say("no activity and no foreground service left: Android ends the app's process");
        ((NextLaunchApplication) app).keep();
        say("quit");
        System.exit(0);
    }

    private String execute(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap":
                return tap(find(rest));
            case "type": {
                String[] parts = rest.split("\\s+", 2);
                View target = find(parts[0]);
                if (target instanceof TimePicker) { // what turning its wheels ends in
                    String[] time = parts[1].split(":");
                    ((TimePicker) target).setHour(Integer.parseInt(time[0]));
                    ((TimePicker) target).setMinute(Integer.parseInt(time[1]));
                    return "set " + name(target) + " to " + parts[1];
                }
                EditText edit = editTextIn(target);
                edit.requestFocus();
                edit.setText(parts.length > 1 ? parts[1] : "");
                return "typed into " + name(edit);
            }
            case "back":
                Dialog dialog = topDialog();
                if (popup() != null) { // an open popup closes
                    popup().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    popup().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else if (dialog != null) dialog.onBackPressed();
                else activity().onBackPressed();
                return "back";
            case "menu":
                return menu(rest);
            case "submit": { // the keyboard's action key (search, done) in the focused text field
                View focused = activity().getWindow().getDecorView().findFocus();
                if (topDialog() != null && topDialog().getCurrentFocus() != null) focused = topDialog().getCurrentFocus();
                if (!(focused instanceof EditText)) return "no text field has the focus";
                ((EditText) focused).onEditorAction(((EditText) focused).getImeOptions() & EditorInfo.IME_MASK_ACTION);
                return "pressed the keyboard's action key in " + name(focused);
            }
            case "drag": { // a row dragged and dropped onto another row's place, as the list's drag controller does
                String[] rows = rest.split("\\s+");
                DragSortListView list = (DragSortListView) firstOfType(activity().getWindow().getDecorView(), DragSortListView.class);
                if (list == null || !list.isShown() || !list.isDragEnabled()) return "no list can be dragged now";
                list.moveItem(Integer.parseInt(rows[0]), Integer.parseInt(rows[1]));
                return "dragged row " + rows[0] + " to row " + rows[1];
            }
            case "drawer": {
                DrawerLayout drawer = (DrawerLayout) firstOfType(activity().getWindow().getDecorView(), DrawerLayout.class);
                if (!drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.openDrawer(GravityCompat.START); // as a swipe from the edge
                    settleDrawer();
                }
                if (rest.isEmpty()) return "opened the drawer";
                NavigationView nav = (NavigationView) firstOfType(drawer, NavigationView.class);
                MenuItem item = itemIn(nav.getMenu(), rest);
                nav.getMenu().performIdentifierAction(item.getItemId(), 0);
                return "chose " + item.getTitle();
            }
            case "server": // the app's server goes down or comes back
                HostRunner.server().setDown(rest.equals("down"));
                return "the server stand-in is " + (rest.equals("down") ? "down" : "up");
            case "allow":
            case "deny":
                return answerPermissions(words[0].equals("allow"));
            case "intent":
                return intent(rest);
            case "focus":
                return focus(rest);
            case "home": // the home button: the top activity hears the user leave, then is paused and stopped
                if (activities.isEmpty() || !activity().isResumed()) return "the app is not shown";
                hide(activities.peek().userLeaving());
                return "went to the home screen";
            case "launcher": // the app's icon: the launcher intent goes to the running MainActivity, else starts it
                open(HostRunner.launcherIntent());
                return "opened the app from the launcher";
            case "recents":
                return rest.equals("swipe") ? swipeFromRecents() : "unknown recents command";
            case "system-close": // the system closes the app's activities (as to free memory) without finishing them
                if (activities.isEmpty()) return "no activity is open";
                while (!activities.isEmpty()) hide(activities.pop()).destroy();
                return "the system closed the app's activities";
            case "notification":
                return notification(rest);
            case "push": { // a push message from Firebase Cloud Messaging, its data as key=value pairs
                Bundle data = new Bundle();
                for (String pair : rest.split("\\s+")) if (!pair.isEmpty()) data.putString(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
                RemoteMessage message = new RemoteMessage(data);
                toMessagingService(service -> service.onMessageReceived(message));
                return "delivered a push message with data " + message.getData();
            }
            case "push-token":
                toMessagingService(service -> service.onNewToken(rest));
                return "delivered the new push token " + rest;
            case "wait":
                return passTime(rest);
            case "browse":
                return browse(rest);
            case "screen":
                return screen();
            case "shot": {
                View decor = topWindow();
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(rest)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return "saved " + rest;
            }
            default:
                return "unknown command; " + HELP;
        }
    }

    // ---- what the host does between commands ----

    /** Lets the given time pass on the main looper and does what Android would do meanwhile. */
    private void step(Duration time) {
        HostRunner.letTimePass(time);
        drawFrames();
        HostRunner.startRequestedServices();
        fireDueAlarms();
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) open(started);
        ActivityController<?> top = activities.peek();
        if (top != null && top.get().isFinishing()) {
            hide(activities.pop()).destroy();
            say(top.get().getClass().getSimpleName() + " finished");
            if (activities.isEmpty()) say("no activity left: the app is closed");
            else activities.peek().restart().resume();
        }
        report();
    }

    /**
     * Draws each window that asked to be drawn again, as the display does every frame: views that
     * move by scrolling (the drawer's slide among them) take their next step while drawn, and
     * view animations at the frame's time, which each window is given as its drawing time.
     */
    private void drawFrames() {
        for (View root : windows()) {
            if (!root.isDirty() || root.getWidth() == 0 || root.getHeight() == 0) continue;
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(new Canvas(frame));
        }
    }

    /**
     * Lets the screen settle before the next command, as a person waits to see it: a few frames,
     * then while a window waits to be laid out, a dismissed popup is still closing or a loading
     * dialog shows, up to 20 s in real time.
     */
    private void settle() throws InterruptedException {
        live(Duration.ofMillis(50), () -> laidOutLater() || popupClosing() || loading(), Duration.ofSeconds(20));
    }

    /**
     * Lets at least {@code least} pass in real time, then on while {@code more} holds, up to
     * {@code most}: the looper follows real time, and a slow frame holds it back, not ahead.
     */
    private void live(Duration least, BooleanSupplier more, Duration most) throws InterruptedException {
        for (long start = System.nanoTime(), last = start, now; (now = System.nanoTime()) - start < least.toNanos()
                || more.getAsBoolean() && now - start < most.toNanos(); last = now) {
            step(Duration.ofNanos(Math.min(now - last, 50_000_000)));
            Thread.sleep(5);
        }
    }

    /** Whether a window waits for its next frame to be laid out. */
    private static boolean laidOutLater() {
        return windows().stream().anyMatch(View::isLayoutRequested);
    }

    /** Whether a popup that was dismissed is still on the screen: while it closes, it takes no touches. */
    private static boolean popupClosing() {
        return windows().stream().map(root -> (WindowManager.LayoutParams) root.getLayoutParams()).anyMatch(params -> subWindow(params)
                && (params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    }

    /** Whether a dialog shows that the app is loading: a progress bar spins in it. */
    private boolean loading() {
        View bar = topDialog() == null ? null : firstOfType(topDialog().getWindow().getDecorView(), android.widget.ProgressBar.class);
        return bar != null && bar.isShown();
    }

    /** Lets a drawer that is sliding finish its slide, a frame at a time. */
    private void settleDrawer() throws ReflectiveOperationException {
        if (activities.isEmpty()) return;
        DrawerLayout drawer = (DrawerLayout) firstOfType(activity().getWindow().getDecorView(), DrawerLayout.class);
        if (drawer == null) return;
        java.lang.reflect.Field dragger = DrawerLayout.class.getDeclaredField("mLeftDragger");
        dragger.setAccessible(true);
        for (int i = 0; i < 100 && ((ViewDragHelper) dragger.get(drawer)).getViewDragState() != ViewDragHelper.STATE_IDLE; i++)
            step(Duration.ofMillis(16));
    }

    /** The user's answer in the system's permission dialog, handed to the activity that asked, as Android does. */
    private String answerPermissions(boolean allow) {
        if (permissionAsker == null) return "no permission is asked for";
        ShadowActivity.PermissionsRequest request = shadowOf(permissionAsker).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(app).grantPermissions(request.requestedPermissions);
        else shadowOf(app).denyPermissions(request.requestedPermissions);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(permissionAsker).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, android.app.Activity.RESULT_OK, answer);
        permissionAsker = null;
        return (allow ? "allowed " : "denied ") + String.join(", ", request.requestedPermissions);
    }

    private void open(Intent intent) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            permissionAsker = activity();
            say("the system asks: allow " + String.join(", ", shadowOf(permissionAsker).getLastRequestedPermission().requestedPermissions) + "? (allow or deny)");
            return;
        }
        ComponentName component = intent.getComponent() != null ? intent.getComponent() : intent.resolveActivity(app.getPackageManager());
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            say("app asks another app to handle: " + intent);
            return;
        }
        for (ActivityController<?> controller : activities) {
            if (controller.get().getClass().getName().equals(component.getClassName())) {
                // MainActivity is singleTask: the running one gets the intent
                while (activities.peek() != controller) hide(activities.pop()).destroy();
                controller.newIntent(intent);
                if (!controller.get().isResumed()) controller.restart().resume(); // it comes back from the background
                say("delivered to " + component.getShortClassName() + ": " + intent);
                return;
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Activity> type = (Class<? extends android.app.Activity>) Class.forName(component.getClassName());
            if (!activities.isEmpty()) hide(activities.peek());
            if (taskIntent == null) taskIntent = intent;
            ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(type, intent);
            Context base = controller.get();
            while (base instanceof ContextWrapper) base = ((ContextWrapper) base).getBaseContext();
            // one alarm service for the whole device: Robolectric gives each activity context its own
            ((ShadowContextImpl) Shadow.extract(base)).setSystemService(Context.ALARM_SERVICE, app.getSystemService(AlarmManager.class));
            activities.push(controller.setup().visible());
            say("opened " + component.getShortClassName());
        } catch (ClassNotFoundException e) {
            say("no such activity: " + component);
        }
    }

    /** Takes an activity off the screen, as Android does before another covers it or it goes: paused and stopped, if shown. */
    private static ActivityController<?> hide(ActivityController<?> activity) {
        return activity.get().isResumed() ? activity.pause().stop() : activity;
    }

    /**
     * The user swipes the app's task away in the recent apps: opening them leaves the app, the
     * task's activities are finished and destroyed, and each running service gets onTaskRemoved
     * with the task's first intent.
     */
    private String swipeFromRecents() {
        if (taskIntent == null) return "the app has no task in the recent apps";
        if (!activities.isEmpty() && activity().isResumed()) hide(activities.peek().userLeaving());
        while (!activities.isEmpty()) {
            activity().finish();
            activities.pop().destroy();
        }
        for (android.app.Service service : HostRunner.runningServices()) service.onTaskRemoved(new Intent(taskIntent));
        taskIntent = null;
        return "swiped the app away from the recent apps";
    }

    /** Whether the app runs: an activity is open or a service is in the foreground. */
    private boolean running() {
        return !activities.isEmpty() || HostRunner.runningServices().stream().anyMatch(AppHost::inForeground);
    }

    /** Whether a service is in the foreground: Android keeps its notification on and the app's process alive. */
    private static boolean inForeground(android.app.Service service) {
        return shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped();
    }

    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean wallClock = alarm.getType() == AlarmManager.RTC_WAKEUP || alarm.getType() == AlarmManager.RTC;
            long now = wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() <= now) {
                say("alarm fires");
                alarms.fireAlarm(alarm);
            }
        }
    }

    /**
     * Up to a minute passes in real time, as while the phone is in use. A longer time jumps the
     * clocks (the main looper's, and the wall clock where Start could move it) to its last five
     * seconds, as a phone left lying does; those pass in real time, so the app's threads see it.
     */
    private String passTime(String amount) throws Exception {
        long seconds = Long.parseLong(amount.substring(0, amount.length() - 1));
        char unit = amount.charAt(amount.length() - 1);
        Duration total = Duration.ofSeconds(unit == 'h' ? seconds * 3600 : unit == 'm' ? seconds * 60 : seconds);
        Duration live = total.compareTo(Duration.ofMinutes(1)) <= 0 ? total : Duration.ofSeconds(5);
        if (total.compareTo(live) > 0) {
            String clock = System.getProperty("radyokulesi.clock");
            if (clock != null) {
                wallClockOffset = wallClockOffset.plus(total.minus(live));
                try (FileChannel file = FileChannel.open(Paths.get(clock), StandardOpenOption.WRITE)) {
                    file.write(ByteBuffer.allocate(Long.BYTES).order(ByteOrder.nativeOrder()).putLong(0, wallClockOffset.getSeconds()), 0);
                }
            }
            HostRunner.letTimePass(total.minus(live));
        }
        live(live, () -> false, live); // the screen settles after it, as after every command
        return amount + " passed";
    }

    /** Prints the toasts, dialogs and notifications the app has shown or posted, and what the server stand-in got, since the last look. */
    private void report() {
        List<String> answered = HostRunner.server().answered();
        for (; requestsSeen < answered.size(); requestsSeen++) say("server: " + answered.get(requestsSeen));
        List<String> refused = HostRunner.server().refused();
        for (; refusalsSeen < refused.size(); refusalsSeen++) say("server (down) refused: " + refused.get(refusalsSeen));
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            say("dialog (" + dialog.getClass().getSimpleName() + "): " + String.join(" | ", texts(dialog.getWindow().getDecorView(), new ArrayList<>())));
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Map<Integer, String> now = new HashMap<>();
        for (android.service.notification.StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            now.put(posted.getId(), n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        for (Map.Entry<Integer, String> e : now.entrySet())
            if (!e.getValue().equals(notifications.get(e.getKey()))) say("notification " + e.getKey() + ": " + e.getValue());
        for (Integer id : notifications.keySet()) if (!now.containsKey(id)) say("notification " + id + " removed");
        notifications.clear();
        notifications.putAll(now);
    }

    // ---- finding and touching views ----

    private android.app.Activity activity() {
        if (activities.isEmpty()) throw new IllegalStateException("no activity is open");
        return activities.peek().get();
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) return dialogs.get(i);
        return null;
    }

    /** The open popup (a popup menu or a spinner's list): the last shown panel window over the activity. */
    private View popup() {
        View found = null;
        for (View root : windows()) {
            if (root.isShown() && subWindow((WindowManager.LayoutParams) root.getLayoutParams())) found = root;
        }
        return found;
    }

    /** Whether a window is a panel over another, as popups are. */
    private static boolean subWindow(WindowManager.LayoutParams params) {
        return params.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && params.type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
    }

    /** The root view of each window on the screen, in the order they were added. */
    private static List<View> windows() {
        List<View> roots = new ArrayList<>();
        for (String window : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(window);
            if (root != null) roots.add(root);
        }
        return roots;
    }

    /** The window on top: an open popup, else the top dialog, else the activity. */
    private View topWindow() {
        View popup = popup();
        if (popup != null) return popup;
        return topDialog() != null ? topDialog().getWindow().getDecorView() : activity().getWindow().getDecorView();
    }

    /** A shown view by its id name or its text, in the open popup or the top dialog first, then in the activity. */
    private View find(String key) {
        List<View> roots = new ArrayList<>();
        roots.add(topWindow());
        roots.add(activity().getWindow().getDecorView());
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(key, "id", "android");
        for (View root : roots) {
            View found = id != 0 ? root.findViewById(id) : null;
            if (found == null || !found.isShown()) found = byText(root, key);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no shown view '" + key + "'");
    }

    private View byText(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) return view;
        if (text.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static View firstOfType(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstOfType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** A click, or for a list row the list's item click, as a finger on it would give. */
    private String tap(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            ViewParent parent = child.getParent();
            if (parent instanceof AdapterView && !child.hasOnClickListeners() && !child.isClickable()) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return "tapped row " + position + " of " + name(list);
            }
            if (child.hasOnClickListeners() || child.isClickable()) {
                child.performClick();
                return "tapped " + name(child);
            }
        }
        view.performClick();
        return "tapped " + name(view);
    }

    private EditText editTextIn(View view) {
        EditText edit = (EditText) firstOfType(view, EditText.class);
        if (edit == null) throw new IllegalArgumentException(name(view) + " has no text field");
        return edit;
    }

    private String menu(String key) {
        AdapterView<?> items = popup() == null ? null : (AdapterView<?>) firstOfType(popup(), AdapterView.class);
        if (items != null) { // an open popup menu: its item is tapped
            for (int i = 0; i < items.getCount(); i++) {
                if (!(items.getItemAtPosition(i) instanceof MenuItem)) continue;
                MenuItem item = (MenuItem) items.getItemAtPosition(i);
                if (key.equalsIgnoreCase(idName(item.getItemId())) || key.equalsIgnoreCase(String.valueOf(item.getTitle()))) {
                    View row = items.getChildAt(i - items.getFirstVisiblePosition());
                    items.performItemClick(row, i, items.getItemIdAtPosition(i));
                    return "chose " + item.getTitle();
                }
            }
            throw new IllegalArgumentException("no menu item '" + key + "'");
        }
        Toolbar toolbar = (Toolbar) firstOfType(activity().getWindow().getDecorView(), Toolbar.class);
        MenuItem item = itemIn(toolbar.getMenu(), key);
        toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
        return "chose " + item.getTitle();
    }

    private MenuItem itemIn(Menu menu, String key) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (key.equalsIgnoreCase(idName(item.getItemId())) || key.equalsIgnoreCase(String.valueOf(item.getTitle()))) return item;
            if (item.hasSubMenu()) {
                try {
                    return itemIn(item.getSubMenu(), key);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        throw new IllegalArgumentException("no menu item '" + key + "'");
    }

    /** An id's resource name, or "" for an id the code made (a menu item's added in code). */
    private String idName(int id) {
        return (id >>> 24) != 0 ? app.getResources().getResourceEntryName(id) : "";
    }

    private String name(View view) {
        return view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
    }

    private String screen() {
        View root = topWindow();
        return activity().getClass().getSimpleName() + (popup() != null ? " (popup)" : topDialog() != null ? " (dialog)" : "") + ": "
                + String.join(" | ", texts(root, new ArrayList<>()));
    }

    private List<String> texts(View view, List<String> out) {
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add((view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) + "=" : "") + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    // ---- what the system sends ----

    private String intent(String what) {
        String[] words = what.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "view":
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setPackage(app.getPackageName()));
                return "sent VIEW " + arg;
            case "search":
                open(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).putExtra(SearchManager.QUERY, arg).setPackage(app.getPackageName()));
                return "sent play-from-search " + arg;
            case "media-button": {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg.toUpperCase());
                Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, PlayerService.MediaButtonIntentReceiver.class);
                app.sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
                app.sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, code)));
                return "pressed media button " + arg;
            }
            case "boot":
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                return "sent BOOT_COMPLETED";
            case "noisy": // headphones unplugged
                app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
                return "sent AUDIO_BECOMING_NOISY";
            case "activity": // an explicit intent, as the system's activity manager starts it
                open(new Intent().setClassName(app, arg.startsWith(".") ? app.getPackageName() + arg : arg));
                return "started " + arg;
            default:
                return "unknown intent";
        }
    }

    /**
     * Another app takes the audio focus for a moment (loss-transient; loss-duck: others may play
     * lower), or for good (loss), or gives back what it took for a moment (gain): the system hands
     * the change to the listener of the app's focus request, as its focus stack does.
     */
    private String focus(String change) {
        FocusShadowAudioManager stack = Shadow.extract(app.getSystemService(AudioManager.class));
        AudioManager.OnAudioFocusChangeListener listener = stack.holder;
        int code;
        switch (change) {
            case "loss-transient": code = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT; break;
            case "loss-duck": code = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK; break;
            case "loss": code = AudioManager.AUDIOFOCUS_LOSS; if (listener == null) listener = stack.waiting; break;
            case "gain": code = AudioManager.AUDIOFOCUS_GAIN; listener = stack.waiting; break;
            default: return "unknown focus change";
        }
        if (listener == null) return code == AudioManager.AUDIOFOCUS_GAIN ? "no other app took the audio focus for a moment" : "the app does not hold the audio focus";
        stack.holder = code == AudioManager.AUDIOFOCUS_GAIN ? listener : null;
        stack.waiting = code == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || code == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? listener : null;
        listener.onAudioFocusChange(code);
        return "sent " + AudioManager.audioFocusToString(code);
    }

    /**
     * The user taps a posted notification or one of its actions (by title), or swipes it away: the
     * system sends its content intent (removing it first if it cancels itself on a tap), the
     * action's intent, or removes it and sends its delete intent. A service's notification can't
     * be swiped away while the service is in the foreground.
     */
    private String notification(String what) throws PendingIntent.CanceledException {
        String[] words = what.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (!String.valueOf(posted.getId()).equals(words[0])) continue;
            Notification n = posted.getNotification();
            if (arg.equals("dismiss")) {
                for (android.app.Service service : HostRunner.runningServices())
                    if (inForeground(service) && shadowOf(service).getLastForegroundNotificationId() == posted.getId())
                        return "notification " + words[0] + " can't be dismissed while its service is in the foreground";
                manager.cancel(posted.getTag(), posted.getId());
                if (n.deleteIntent != null) n.deleteIntent.send();
                return "dismissed notification " + words[0];
            }
            if (arg.isEmpty()) {
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(posted.getTag(), posted.getId());
                if (n.contentIntent != null) n.contentIntent.send();
                return "tapped notification " + words[0];
            }
            for (Notification.Action action : n.actions != null ? n.actions : new Notification.Action[0]) {
                if (arg.equalsIgnoreCase(String.valueOf(action.title))) {
                    action.actionIntent.send();
                    return "tapped " + action.title + " in notification " + words[0];
                }
            }
            return "notification " + words[0] + " has no action '" + arg + "'";
        }
        return "no notification " + words[0];
    }

    /**
     * Keeps the audio focus as the system's focus stack does: the app's listener that holds it (its
     * last request, until abandoned) and the one another app took it from for a moment.
     */
    @Implements(AudioManager.class)
    public static class FocusShadowAudioManager extends ShadowAudioManager {
        public AudioManager.OnAudioFocusChangeListener holder, waiting;

        @Implementation
        @Override
        protected int requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener, int streamType, int durationHint) {
            holder = listener;
            waiting = null;
            return super.requestAudioFocus(listener, streamType, durationHint);
        }

        @Implementation
        @Override
        protected int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
            if (listener == holder) holder = null;
            if (listener == waiting) waiting = null;
            return super.abandonAudioFocus(listener);
        }
    }

    /** Hands what FCM delivers to the app's messaging service, which Android creates for it and which stops when done. */
    private static void toMessagingService(java.util.function.Consumer<RKFirebaseMessagingService> delivery) {
        ServiceController<RKFirebaseMessagingService> service = Robolectric.buildService(RKFirebaseMessagingService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT")).create();
        delivery.accept(service.get());
        service.destroy();
    }

    /** Browses RKMediaBrowserService as a car's media browser would, through a bound connection. */
    private String browse(String what) throws Exception {
        if (browser == null) {
            ComponentName component = new ComponentName(app, RKMediaBrowserService.class);
            Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component);
            RKMediaBrowserService service = Robolectric.buildService(RKMediaBrowserService.class, bind).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(bind));
            browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
            browser.connect();
            step(Duration.ofMillis(100));
        }
        List<String> lines = new ArrayList<>();
        String[] words = what.split("\\s+", 2);
        if (words[0].equals("play")) {
            java.lang.reflect.Field shared = com.lorlalor.radyokulesi.manager.MediaSessionManager.class.getDeclaredField("mediaSession");
            shared.setAccessible(true); // the session the browser's token names
            HostRunner.sessionCommand((android.support.v4.media.session.MediaSessionCompat) shared.get(null), "onPlayFromMediaId", words[1], null);
            return "asked the media session to play " + words[1];
        } else if (words[0].equals("search")) {
            browser.search(words.length > 1 ? words[1] : "", null, new MediaBrowserCompat.SearchCallback() {
                @Override
                public void onSearchResult(String query, Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                    for (MediaBrowserCompat.MediaItem i : items) lines.add(describe(i));
                }
            });
        } else {
            String id = words[0].equals("root") ? browser.getRoot() : words[0];
            browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                    lines.clear();
                    for (MediaBrowserCompat.MediaItem i : children) lines.add(describe(i));
                }
            });
        }
        for (int i = 0; i < 100 && lines.isEmpty(); i++) step(Duration.ofMillis(10));
        return lines.isEmpty() ? "nothing" : "\n  " + String.join("\n  ", lines);
    }

    private static String describe(MediaBrowserCompat.MediaItem item) {
        return item.getMediaId() + (item.isBrowsable() ? " [list] " : " [play] ") + item.getDescription().getTitle()
                + (item.getDescription().getSubtitle() != null ? " - " + item.getDescription().getSubtitle() : "");
    }

    private static void say(String text) {
        System.out.println(text);
        System.out.flush();
    }
}
