package com.lorlalor.radyokulesi.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.PlayingManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubserver.StubServer;

/**
 * Robolectric as the app's host, for the launcher and the tests that run the app as a whole: it
 * starts the server stand-in and points the app at it, sends every other connection to a closed
 * local port, and creates the manifest's content providers before the Application, as Android does.
 */
public class HostRunner extends RobolectricTestRunner {
    private static StubServer server;
    private static final Map<JobInfo, Long> jobsDue = new HashMap<>();
    private static final Map<String, ServiceController<?>> services = new LinkedHashMap<>();
    private static int startId;

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server();
    }

    /** The server stand-in, started once per JVM, before any app class reads its address. */
    public static synchronized StubServer server() {
        if (server == null) // the tests' copy of this class (in the sandbox) takes the runner's server
            server = (StubServer) System.getProperties().get("radyokulesi.stubserver");
        if (server == null) {
            System.setProperty("robolectric.createActivityContexts", "true"); // activities get a display, as on a device
            for (String scheme : new String[]{"http", "https"}) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", "9");
            }
            try {
                server = StubServer.start();
            } catch (Exception e) {
                throw new IllegalStateException("server stand-in did not start", e);
            }
            System.setProperty("radyokulesi.server", server.baseUrl());
            System.getProperties().put("radyokulesi.stubserver", server);
        }
        return server;
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return HostLifecycle.class;
    }

    /** Before each run: this host has no Google Play, so binding its integrity service fails at once, as on such a device. */
    public static class HostLifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            shadowOf(RuntimeEnvironment.getApplication())
                    .declareActionUnbindable("com.google.android.play.core.expressintegrityservice.BIND_EXPRESS_INTEGRITY_SERVICE");
            // The app runs in its default process, named after its package, as on a device (WorkManager schedules only there).
            ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
            info.processName = info.packageName;
            ShadowApplication.setProcessName(info.packageName);
            services.clear();
        }
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** The intent the home screen starts the app with. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "com.lorlalor.radyokulesi.activity.MainActivity");
    }

    /** MainActivity opened from the launcher and shown, once the server stand-in's stations have arrived. */
    public static ActivityController<MainActivity> launchMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().visible();
        if (!runUntil(DataManager::hasStations, 20000)) throw new AssertionError("no stations from the server stand-in");
        return main;
    }

    /** After a test: the player service quits and the MainActivity, if still open, is closed. */
    public static void closeMain(ActivityController<MainActivity> main) {
        PlayingManager.quitActivePlayerService();
        if (main != null && !main.get().isDestroyed()) main.pause().stop().destroy();
    }

    /**
     * Lets the app run as on a device: the main looper's clock moves with real time while other
     * threads (network, player) work, and services the app starts are created and started, until
     * {@code done} holds or {@code timeoutMs} of real time has passed.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            startRequestedServices();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > deadline) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * Starts each service the app asked for since the last call, as Android would: a service that
     * runs gets the new start command, one that is not running is created first, and one that
     * stopped itself is destroyed.
     */
    @SuppressWarnings("unchecked")
    public static void startRequestedServices() {
        for (ServiceController<?> service : new ArrayList<>(services.values()))
            if (shadowOf(service.get()).isStoppedBySelf()) services.values().remove(service.destroy());
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), intent).create());
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The started services that run now. */
    public static List<android.app.Service> runningServices() {
        List<android.app.Service> running = new ArrayList<>();
        for (ServiceController<?> service : services.values()) running.add(service.get());
        return running;
    }

    /** The server stand-in's classes are loaded once, outside the sandbox, so that the tests see what it received. */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("stubserver.").build();
    }

    /** Each run's shadows and the relaunch below (Robolectric sets its global config before a runner could add to it). */
    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        List<Class<?>> shadows = new ArrayList<>(List.of(super.getExtraShadows(method)));
        shadows.add(RelaunchOnceShadowActivity.class);
        return shadows.toArray(new Class<?>[0]);
    }

    /**
     * Android folds repeated recreate() calls on one activity into one relaunch (the pending
     * relaunch is replaced); Robolectric relaunches once per call, the second inside the first.
     */
    @Implements(Activity.class)
    public static class RelaunchOnceShadowActivity extends ShadowActivity {
        private static boolean relaunching; // asked for and not yet shown
        private boolean relaunchRequested;

        @Implementation
        @Override
        protected void recreate() {
            if (!relaunchRequested) {
                relaunchRequested = relaunching = true;
                super.recreate();
            }
        }

        /**
         * While frames come at the display's pace (the start pauses them), a relaunched activity's
         * window is laid out at the next frame: that frame passes here, so the window is there when
         * the activity takes the focus, as on a device.
         */
        @Implementation
        protected void makeVisible() {
            reflector(DirectActivityReflector.class, realActivity).makeVisible();
            if (relaunching && ShadowChoreographer.isPaused()) ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
            relaunching = false;
        }
    }

    @ForType(Activity.class)
    interface DirectActivityReflector {
        @Direct
        void makeVisible();
    }

    /**
     * Lets clients bind to an app service as Android would: the service is created, and a bind with
     * {@code intent} (action and component) hands its onBind binder to the client's connection.
     */
    public static <T extends android.app.Service> ServiceController<T> bindable(Class<T> type, Intent intent) {
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), type), service.get().onBind(intent));
        return service;
    }

    /**
     * Hands a controller's command (e.g. "onPlayFromMediaId", mediaId, extras) to a media session,
     * as the system's session service does for a car; Robolectric's own service drops them.
     */
    public static void sessionCommand(android.support.v4.media.session.MediaSessionCompat session, String command, Object... args) {
        try {
            java.lang.reflect.Field stub = android.media.session.MediaSession.class.getDeclaredField("mCbStub");
            stub.setAccessible(true);
            Object callback = stub.get(session.getMediaSession());
            Object[] all = new Object[args.length + 3];
            all[0] = "com.google.android.projection.gearhead";
            all[1] = 4242;
            all[2] = 10042;
            System.arraycopy(args, 0, all, 3, args.length);
            for (Method m : callback.getClass().getMethods()) {
                if (m.getName().equals(command) && m.getParameterCount() == all.length) {
                    m.invoke(callback, all);
                    return;
                }
            }
            throw new IllegalArgumentException("no session command " + command);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets {@code time} pass on the main looper, then runs the scheduled jobs that have come due
     * (WorkManager's delayed work among them) as JobScheduler does: their JobService gets onStartJob.
     * A job is due its delay after this first saw it pending, so one delay may span several calls.
     * The wall clock does not move here, so nothing else would start them.
     */
    @SuppressWarnings("unchecked")
    public static void letTimePass(Duration time) {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        List<JobInfo> pending = scheduler.getAllPendingJobs();
        jobsDue.keySet().retainAll(pending);
        for (JobInfo job : pending) jobsDue.putIfAbsent(job, SystemClock.elapsedRealtime() + job.getMinLatencyMillis());
        shadowOf(Looper.getMainLooper()).idleFor(time);
        for (JobInfo job : new ArrayList<>(scheduler.getAllPendingJobs())) {
            if (!jobsDue.containsKey(job) || jobsDue.get(job) > SystemClock.elapsedRealtime()) continue;
            jobsDue.remove(job);
            scheduler.cancel(job.getId());
            try {
                JobService service = Robolectric.buildService((Class<? extends JobService>) Class.forName(job.getService().getClassName())).create().get();
                service.onBind(new Intent()); // the engine it reports the finished job through
                service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0,
                        false, false, false, null, null, null));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
