package heartbeat;

import com.google.android.gms.tasks.Task;

/**
 * Hands out the heartbeats recorded so far as one payload.
 */
public interface HeartBeatPublisher {
    Task<String> getHeartBeatsPayload();
}
