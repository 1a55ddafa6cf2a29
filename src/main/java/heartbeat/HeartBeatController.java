/*
 * Records and reports heartbeats. sendHeartBeats stores the current time and user agent on the
 * blocking executor, and getHeartBeatsHeader reads and clears the stored heartbeats and encodes
 * them as gzipped, Base64 JSON. While the device user is locked, both return an already finished
 * task, with an empty string or null, and never touch storage. Every storage access is
 * synchronized on this instance, so recording, draining and status checks never interleave.
 * Instances come from component() through the dependency container.
 */
package heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.annotations.concurrent.Blocking;
import com.google.firebase.inject.Provider;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;
import com.google.firebase.heartbeatinfo.HeartBeatResult;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class HeartBeatController implements com.google.firebase.heartbeatinfo.HeartBeatController, HeartBeatInfo {
    private final Context context;
    private final Executor executor;
    /**
     * Only the size of this set is read: when it is empty, sendHeartBeats records nothing.
     */
    private final Set<HeartBeatConsumer> listeners;
    /**
     * When this object is built through the private constructor, each get() calls createStorage
     * for the app name.
     */
    private final Provider<HeartBeatStorage> storage;
    private final Provider<UserAgentPublisher> userAgentProvider;

    private HeartBeatController(Context context, String appName, Set<HeartBeatConsumer> listeners, Provider<UserAgentPublisher> userAgentProvider, Executor executor) {
        // Storage is built only when the provider's get() is called, using the FirebaseApp name
        // that create passes in as appName.
        this(() -> createStorage(context, appName), listeners, executor, userAgentProvider, context);
    }

    public static Component<HeartBeatController> component() {
        // Qualifier that picks the executor annotated @Blocking; the same value is declared as a
        // dependency and looked up in create.
        final Qualified blockingExecutor = Qualified.qualified(Blocking.class, Executor.class);
        // One instance serves all three interfaces. The listener set may be empty, and
        // UserAgentPublisher is declared optional.
        return Component.builder(HeartBeatController.class, com.google.firebase.heartbeatinfo.HeartBeatController.class, HeartBeatInfo.class).add(Dependency.required(Context.class)).add(Dependency.required(FirebaseApp.class)).add(Dependency.setOf(HeartBeatConsumer.class)).add(Dependency.optional(UserAgentPublisher.class)).add(Dependency.required(blockingExecutor)).factory(componentContainer -> create(blockingExecutor, componentContainer)).build();
    }

    private static HeartBeatController create(Qualified blockingExecutor, ComponentContainer container) {
        // Only the app's name is taken from FirebaseApp, and it keys the storage.
        return new HeartBeatController(container.get(Context.class), container.get(FirebaseApp.class).getName(), container.setOf(HeartBeatConsumer.class), container.getProvider(UserAgentPublisher.class), (Executor) container.get(blockingExecutor));
    }

    /**
     * Example: a single stored record becomes
     * {"heartbeats":[{"agent":…,"dates":[…]}],"version":"2"}, which is then gzipped and
     * Base64-encoded.
     */
    private String buildHeartBeatPayload() throws Exception {
        String utf8;
        synchronized (this) {
            HeartBeatStorage heartBeatStorage = this.storage.get();
            List<HeartBeatResult> heartBeats = heartBeatStorage.getHeartBeats();
            // Storage is emptied as soon as its records are read, so each record goes into at most
            // one header.
            heartBeatStorage.clear();
            JSONObject payload = new JSONObject();
            JSONArray heartBeatArray = new JSONArray();
            for (int i = 0; i < heartBeats.size(); i++) {
                HeartBeatResult heartBeatRecord = heartBeats.get(i);
                JSONObject heartBeatJson = new JSONObject();
                heartBeatJson.put("agent", heartBeatRecord.getUserAgent());
                heartBeatJson.put("dates", new JSONArray(heartBeatRecord.getUsedDates()));
                heartBeatArray.put(heartBeatJson);
            }
            payload.put("heartbeats", heartBeatArray);
            payload.put("version", "2");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Gzipped payload, encoded as URL-safe Base64 without padding or line wraps
            Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            try {
                // Gzip writes into the Base64 stream, so the JSON bytes are compressed first and
                // then encoded.
                GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(base64OutputStream);
                try {
                    gZIPOutputStream.write(payload.toString().getBytes("UTF-8"));
                } catch (Throwable th) {
                    try {
                        gZIPOutputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
                // Closing gzip writes its trailer into the Base64 stream.
                gZIPOutputStream.close();
            } catch (Throwable th3) {
                try {
                    base64OutputStream.close();
                } catch (Throwable th4) {
                    th3.addSuppressed(th4);
                }
                throw th3;
            }
            // Closing flushes the last partial Base64 group, so the buffer can only be read after
            // this line.
            base64OutputStream.close();
            // Base64 output is plain ASCII, so decoding it as UTF-8 gives the exact text.
            utf8 = byteArrayOutputStream.toString("UTF-8");
        }
        return utf8;
    }

    private static HeartBeatStorage createStorage(Context context, String appName) {
        return new HeartBeatStorage(context, appName);
    }

    /**
     * Returns Void so that it fits the Callable passed to Tasks.call.
     */
    private Void recordHeartBeat() throws Exception {
        synchronized (this) {
            this.storage.get().storeHeartBeat(System.currentTimeMillis(), this.userAgentProvider.get().getUserAgent());
        }
        return null;
    }

    @Override
    public Task<String> getHeartBeatsHeader() {
        // While the user is locked, the task finishes at once with an empty header.
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            return Tasks.forResult("");
        }
        return Tasks.call(this.executor, () -> buildHeartBeatPayload());
    }

    @Override
    public synchronized HeartBeatInfo.HeartBeatStatus getHeartBeatStatus(String heartBeatTag) {
        long currentTimeMillis = System.currentTimeMillis();
        HeartBeatStorage heartBeatStorage = this.storage.get();
        if (heartBeatStorage.shouldSendGlobal(currentTimeMillis)) {
            heartBeatStorage.markSentGlobal();
            return HeartBeatInfo.HeartBeatStatus.GLOBAL;
        }
        return HeartBeatInfo.HeartBeatStatus.NONE;
    }

    public Task<Void> sendHeartBeats() {
        if (this.listeners.size() <= 0) {
            return Tasks.forResult(null);
        }
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(this.executor, () -> recordHeartBeat());
    }

    /**
     * Takes the storage provider directly; the private constructor supplies one that builds
     * storage from the app name.
     */
    HeartBeatController(Provider<HeartBeatStorage> storage, Set<HeartBeatConsumer> listeners, Executor executor, Provider<UserAgentPublisher> userAgentProvider, Context context) {
        this.storage = storage;
        this.listeners = listeners;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.context = context;
    }
}
