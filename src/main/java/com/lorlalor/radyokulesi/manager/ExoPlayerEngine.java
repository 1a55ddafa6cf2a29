/*
 * Plays a stream URL through an ExoPlayer instance and reports back to the PlaybackListener held
 * by the base class. The player and its event listener are built in initialize, which the base
 * constructor calls, and are torn down in destroy. Between those two calls the engine counts as
 * both initialized and prepared, because both states just mean the player exists. beginPlaying
 * hands the parsed URI to the player, and the start, title and error events arrive later through
 * the Player.Listener, which forwards them to the playback listener. The player uses a custom
 * renderer set of one audio renderer and one metadata renderer.
 */
package com.lorlalor.radyokulesi.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorlalor.radyokulesi.AppUtils;

import java.util.List;

class ExoPlayerEngine extends PlaybackEngine {

    /**
     * Non-null from initialize until destroy; whether it is null is the engine's whole state, read
     * by both isInitialized and isPrepared.
     */
    private ExoPlayer player;
    /**
     * Kept so destroy can remove the same listener instance it added before releasing the player.
     */
    private Player.Listener playerListener;

    /**
     * The base constructor calls initialize(context) first, so the player already exists when this
     * constructor returns.
     */
    ExoPlayerEngine(Context context, PlaybackListener listener){
        super(context, listener);
    }

    /**
     * Requires a live player, or an AssertionError is thrown. Any exception from parsing is
     * rethrown as IllegalArgumentException with the same message. setMediaItem replaces whatever
     * was queued, prepare starts loading and play sets play-when-ready, so the call returns before
     * any audio starts; the start is reported later through onIsPlayingChanged. It always returns
     * false.
     */
    @Override
    boolean beginPlaying(String url) throws IllegalArgumentException {
        AppUtils.logVerbose("[SM][EXOPLYR] beginPlaying...");
        assertPrepared(true, "beginPlaying");
        final Uri uri;
        try{
            uri = PlaybackEngine.parseUri(url);
        }catch(Exception ex){
            throw new IllegalArgumentException(ex.getMessage());
        }
        final MediaItem mediaItem = MediaItem.fromUri(uri);
        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
        return false;
    }

    /**
     * No setup is needed here because the player is built in initialize; only the initialized
     * check is made.
     */
    @Override
    void prepareForPlayback() {
        assertInitialized(true, "prepareForPlayback");
        AppUtils.logVerbose("[SM][EXOPLYR] prepareForPlayback: (Doing nothing)");
    }

    /**
     * Releases nothing: the player is reused across streams and only released in destroy, which
     * calls this first.
     */
    @Override
    void cleanupAfterPlayback() {
        AppUtils.logVerbose("[SM][EXOPLYR] cleanupAfterPlayback...");
        assertPrepared(true, "cleanupAfterPlayback");
    }

    /**
     * Maps a 0–100 percentage to ExoPlayer's 0.0–1.0 gain, e.g. 50 becomes 0.5f and 100 becomes
     * 1.0f.
     */
    @Override
    void setVolume(int value) {
        assertPrepared(true, "setVolume");
        player.setVolume(value / 100f);
    }

    @Override
    void stopPlaying() {
        AppUtils.logVerbose("[SM][EXOPLYR] stopPlaying...");
        assertPrepared(true, "stopPlaying");
        // stop halts playback and clearMediaItems empties the playlist, so a later beginPlaying
        // starts from its own fresh item instead of the old one.
        player.stop();
        player.clearMediaItems();
    }

    /**
     * Runs from the PlaybackEngine constructor before the listener field is assigned, so nothing
     * in this method may call listener; the callbacks below read it only when events arrive later.
     */
    @Override
    void initialize(Context context) {
        AppUtils.logVerbose("[SM][EXOPLYR] initializing...");
        playerListener = new Player.Listener() {
            // This callback and the other empty overrides below do nothing; only metadata,
            // is-playing and error events are acted on.
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, @Player.DiscontinuityReason int reason) {

            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {

            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
                AppUtils.logDebug("[SM][EXOPLYR][EVENT_META] Got metadata: "+mediaMetadata + " title:"+mediaMetadata.title+ " artist:"+mediaMetadata.artist+ " displayTitle:"+mediaMetadata.displayTitle);
                CharSequence title = mediaMetadata.title;
                // A title is forwarded only when it is non-null and PlayingManager reports
                // playback, so metadata that arrives after a stop leaves the title alone.
                if (title != null && PlayingManager.isPlaying())
                    listener.onTitleChanged(((String)title));
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Only the change to playing is forwarded, as onPlaybackStarted; a change to not
                // playing is only logged.
                if (isPlaying)
                {
                    AppUtils.logError("[SM][EXOPLYR] onIsPlayingChanged:true");
                    listener.onPlaybackStarted();
                }
                else
                    AppUtils.logError("[SM][EXOPLYR] onIsPlayingChanged isPlaying:false, guess the music is stopped?");
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                AppUtils.logError("[SM][EXOPLYR] onPlayerError: "+error.getMessage()+" cause: "+error.getCause());
                // Errors default to recoverable. An AudioSink.InitializationException cause is
                // marked not recoverable whatever its own isRecoverable field says, and it is
                // recorded to Crashlytics with the error attached. The flag is passed to
                // onPlaybackError in every case.
                boolean isRecoverable = true;
                if(error.getCause() instanceof AudioSink.InitializationException){
                    final AudioSink.InitializationException realCause = (AudioSink.InitializationException) error.getCause();
                    AppUtils.logError("[SM][EXOPLYR] onPlayerError DETECTED UNRECOVERABLE EXOPLAYER ERROR! not trying again. (For research: isRecoverable: "+realCause.isRecoverable+")");
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Exoplayer nightmare (isRecoverable:"+realCause.isRecoverable+")", error));
                    isRecoverable = false;
                }
                listener.onPlaybackError(isRecoverable);

            }

            /* Other listener methods that we don't need left here for easy look */

            @Override
            public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
            }

            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands availableCommands) {
            }

            @Override
            public void onCues(CueGroup cueGroup) {
            }

            @Override
            public void onCues(List<Cue> cues) {
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
            }

            @Override
            public void onDeviceVolumeChanged(int volume, boolean muted) {
            }

            @Override
            public void onEvents(Player player, Player.Events events) {
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            }

            @Override
            public void onMetadata(Metadata metadata) {
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            }

            @Override
            public void onPlayerErrorChanged(@Nullable PlaybackException error) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onRenderedFirstFrame() {
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
            }

            @Override
            public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
            }

            @Override
            public void onVolumeChanged(float volume) {
            }
        };

        // The factory bypasses ExoPlayer's default renderers and always supplies createRenderers'
        // set, capturing the context given to initialize.
        final RenderersFactory renderersFactory = (eventHandler, videoRendererEventListener, audioRendererEventListener, textRendererOutput, metadataRendererOutput) -> createRenderers(context, eventHandler, videoRendererEventListener, audioRendererEventListener, textRendererOutput, metadataRendererOutput);

        player = new ExoPlayer.Builder(context, renderersFactory).build();
        // The listener is attached before any media is set, so events from the first beginPlaying
        // reach it.
        player.addListener(playerListener);
    }

    @Override
    void destroy() {
        // Requires a live player. Because isPrepared equals isInitialized, cleanupAfterPlayback
        // always runs here. After release both fields are null, so any later call fails its
        // assertion and the engine cannot be used again.
        AppUtils.logVerbose("[SM][EXOPLYR] Destroying.");
        assertInitialized(true, "destroy");
        if (isPrepared()) cleanupAfterPlayback();
        player.removeListener(playerListener);
        player.release();
        player = null;
        playerListener = null;
    }

    @Override
    boolean isPrepared() {
        // For this engine, prepared and initialized are the same state: the player exists.
        return isInitialized();
    }

    @Override
    boolean isInitialized() {
        return player != null;
    }

    /**
     * Returns exactly two renderers: audio decoded through the device's MediaCodec decoders, and
     * stream metadata. There is no video or text renderer, so such tracks are not rendered.
     * Metadata output is delivered on the event handler's Looper, the same thread the audio events
     * use.
     */
    private static Renderer[] createRenderers(
            Context context,
            Handler eventHandler,
            VideoRendererEventListener videoRendererEventListener,
            AudioRendererEventListener audioRendererEventListener,
            TextOutput textRendererOutput,
            MetadataOutput metadataRendererOutput) {
        return new Renderer[] {
                new MediaCodecAudioRenderer(
                        context,
                        MediaCodecSelector.DEFAULT,
                        eventHandler,
                        audioRendererEventListener),
                new MetadataRenderer(metadataRendererOutput, eventHandler.getLooper())
        };
    }
}
