/*
 * Runs a media browser service that wraps the shared player from AppConfig in a
 * MediaSessionCompat, exposing it to media controllers and media-button intents. onCreate
 * configures the player, builds the session with sessionCallback and a media-button PendingIntent,
 * registers noisyReceiver and publishes metadata for the current lesson, and onStartCommand feeds
 * button intents into the session. The session callback publishes paused or playing states; play
 * first requests audio focus with this service as listener, and later focus changes start, pause,
 * stop or duck the player. Pausing and noisy-audio events stop playback through
 * MediaPlaybackHelper, and onDestroy gives up focus, unregisters the receiver and releases the
 * session.
 */
package com.solsanor.services;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.List;

import com.garvodex.base.utils.FileLogger;

import app.resources.DrawableIds;
import app.resources.StringIds;

import com.garvodex.base.utils.AppConfig;

import com.garvodex.base.utils.MediaPlaybackHelper;
import com.solsanor.utils.AppUtils;

/**
 * Exposes a media session for the shared AppConfig.mediaPlayer. The player is configured here but
 * never created.
 */
public class BackgroundAudioService extends MediaBrowserServiceCompat
        implements MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = "BackgroundAudioService";

    /**
     * Created in setupMediaSession during onCreate. Every other method here assumes it exists.
     */
    private MediaSessionCompat mediaSession;
    // Picasso holds a target only weakly, so the cover target is kept here until it loads.
    private Target coverTarget;

    /**
     * Asks for permanent focus on the music stream with this service as the focus listener. Only
     * AUDIOFOCUS_REQUEST_GRANTED counts, so a failed request returns false and onPlay then reports
     * nothing. After a grant, later focus changes arrive in onAudioFocusChange.
     */
    private boolean successfullyRetrievedAudioFocus() {

        Log.d(TAG, "audio_test_successfullyRetrievedAudioFocus:");

        int result = 0;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        Log.d(TAG, "audio_test_successfullyRetrievedAudioFocus:" + result);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        }

        return false;
    }

    /**
     * Configures only a player that already exists when onCreate runs. A partial wake lock keeps
     * the CPU on during playback, the music stream is selected, and both channels go to full
     * volume 1.0, which focus ducking later lowers and restores.
     */
    private void setupMediaPlayer() {
        if (AppConfig.Companion.getMediaPlayer() != null) {
            AppConfig.Companion.getMediaPlayer().setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            AppConfig.Companion.getMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
            AppConfig.Companion.getMediaPlayer().setVolume(1.0f, 1.0f);
        }
    }

    /**
     * The session is tied to MediaButtonReceiver both as a component and through a broadcast
     * PendingIntent. A mutability flag is required for PendingIntents on Android 12 and later, and
     * FLAG_UPDATE_CURRENT updates an existing intent with request code 0. setSessionToken is what
     * lets browser clients reach this session.
     */
    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mediaSession = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);
        mediaSession.setCallback(sessionCallback);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mediaSession.setMediaButtonReceiver(pendingIntent);
        setSessionToken(mediaSession.getSessionToken());
    }

    /**
     * Publishes title, subtitle and art for AppConfig's lesson, or a default cover and fixed title
     * when there is none. The track is reported as 1 of 1 in both cases.
     */
    private void updateMetadata() {
        MediaMetadataCompat.Builder mMetaDataBuilder = new MediaMetadataCompat.Builder();

        String subtitle = "";

        if (AppConfig.Companion.getLesson() != null) {

            // Art is looked up as <number>.jpg in the directory returned by getDir("images"), e.g.
            // lesson number 42 gives 42.jpg there. When found, the file is decoded once for each
            // of the three art keys.
            ContextWrapper cw = new ContextWrapper(AppUtils.getContext());
            File dir = cw.getDir("images", Context.MODE_PRIVATE);
            File path = new File(dir, AppConfig.Companion.getLesson().getNumber() + ".jpg");

            if (path.exists()) {
                mMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
                        BitmapFactory.decodeFile(path.getPath()));

                mMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                        BitmapFactory.decodeFile(path.getPath()));

                mMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                        BitmapFactory.decodeFile(path.getPath()));

            } else {
                // Without a local file, Picasso fetches the image. The callback adds art to the
                // same builder and publishes again, so whichever setMetadata call runs last
                // carries both art and text. A failed load leaves the metadata without art.
                try {
                    Picasso.get().load(AppConfig.Companion.getLesson().getImage()).into(coverTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                            mMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
                                    bitmap);

                            mMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                                    bitmap);

                            mMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                                    bitmap);

                            mediaSession.setMetadata(mMetaDataBuilder.build());
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                        }
                    });
                } catch (Exception ex) {
                    new FileLogger().logError(ex.getMessage(), "BackgroundAudioService", ex);
                }
            }

            // The subtitle comes from the lesson's description; with no lesson it stays empty.
            subtitle = AppConfig.Companion.getLesson().getDescription();
            mMetaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, AppConfig.Companion.getLesson().getTitle());
        } else {
            mMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,
                    BitmapFactory.decodeResource(this.getResources(), DrawableIds.defaultCover));

            mMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,
                    BitmapFactory.decodeResource(this.getResources(), DrawableIds.defaultCover));

            mMetaDataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART,
                    BitmapFactory.decodeResource(this.getResources(), DrawableIds.defaultCover));

            mMetaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, "GarvoDex");
        }

        mMetaDataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
        mMetaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1);
        mMetaDataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1);

        MediaMetadataCompat metaData = mMetaDataBuilder.build();
        mediaSession.setMetadata(metaData);
    }

    private void registerNoisyReceiver() {
        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, noisyFilter);
    }

    /**
     * Offers the action that changes the state: PLAYING allows PLAY_PAUSE and PAUSE, and any other
     * state allows PLAY_PAUSE and PLAY, so STATE_PAUSED offers play. Position is reported as
     * unknown with speed 0.
     */
    private void buildPlaybackState(int state) {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        long playbackActions = (state == PlaybackStateCompat.STATE_PLAYING)
                ? PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PAUSE
                : PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY;
        builder.setActions(playbackActions);
        builder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0);
        mediaSession.setPlaybackState(builder.build());
    }

    /**
     * Only this app's own package gets a root; returning null refuses any other client's
     * connection.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid,
                                 Bundle rootHints) {
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(this.getString(StringIds.mediaRootId), null);
        }
        return null;
    }

    /**
     * The browse tree is empty: every parent, including the root, gets a null result.
     */
    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(null);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * Setup runs in order inside one try. The session must exist before updateMetadata publishes
     * to it, and an exception at any step skips the steps after it; a failure in
     * setupMediaSession, for example, leaves mediaSession null and no receiver registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            setupMediaPlayer();
            setupMediaSession();
            registerNoisyReceiver();
            updateMetadata();
            Log.d(TAG, "audio_test_onc:done");
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "BackgroundAudioService", ex);
            Log.d(TAG, "audio_test_onc:" + ex.getMessage());
        }
    }

    private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            super.onCommand(command, extras, cb);
            if ("command_example".equalsIgnoreCase(command)) {
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.d(TAG, "audio_test_onPause:");
            try {
                if (AppConfig.Companion.getMediaPlayer() != null) {
                    // A playing player is paused through the app's own pause path, which calls
                    // back here once more with the player already paused.
                    if (AppConfig.Companion.getMediaPlayer().isPlaying()) {
                        new MediaPlaybackHelper().stopPlayback(BackgroundAudioService.this);
                    }
                    // Paused is published whenever a player exists, whether or not it was playing.
                    buildPlaybackState(PlaybackStateCompat.STATE_PAUSED);
                }
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "BackgroundAudioService", ex);
            }
        }

        @Override
        public void onPlay() {
            super.onPlay();
            Log.d(TAG, "audio_test_onPlay:");
            // Playback state is reported only after focus is granted. The player is not started
            // here.
            if (!successfullyRetrievedAudioFocus()) return;
            try {
                if (AppConfig.Companion.getMediaPlayer() != null) {
                    // The session is activated before PLAYING is published, which makes it
                    // eligible to receive media buttons.
                    mediaSession.setActive(true);
                    buildPlaybackState(PlaybackStateCompat.STATE_PLAYING);
                }
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "BackgroundAudioService", ex);
            }
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            Log.d(TAG, "audio_test_onPlayFromMediaId:" + mediaId);
        }
    };

    /**
     * AUDIO_BECOMING_NOISY is broadcast when output is about to move to the speaker, such as when
     * headphones are unplugged. Only a player that is playing is stopped.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.d(TAG, "audio_test_mNoisyReceiver:");
                if (AppConfig.Companion.getMediaPlayer() != null && AppConfig.Companion.getMediaPlayer().isPlaying()) {
                    new MediaPlaybackHelper().stopPlayback(context);
                }
            } catch (Exception ex) {
                new FileLogger().logError(ex.getMessage(), "BackgroundAudioService", ex);
                Log.d(TAG, "audio_test_mNoisyReceiver:" + ex.getMessage());
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Passes ACTION_MEDIA_BUTTON intents delivered to the service to the session, which turns
        // their key events into sessionCallback calls such as onPlay and onPause.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        try {
            Log.d(TAG, "audio_test_onAudioFocusChange");
            // GAIN starts the player if it is not playing and restores full volume. LOSS stops it,
            // after which MediaPlayer needs preparing again before it can play. LOSS_TRANSIENT
            // pauses it so a later GAIN can resume it. CAN_DUCK only scales both channels to 0.3
            // until GAIN sets 1.0 again.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (AppConfig.Companion.getMediaPlayer() != null) {
                        if (!AppConfig.Companion.getMediaPlayer().isPlaying()) {
                            AppConfig.Companion.getMediaPlayer().start();
                        }
                        AppConfig.Companion.getMediaPlayer().setVolume(1.0f, 1.0f);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (AppConfig.Companion.getMediaPlayer().isPlaying()) {
                        AppConfig.Companion.getMediaPlayer().stop();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    AppConfig.Companion.getMediaPlayer().pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (AppConfig.Companion.getMediaPlayer() != null) {
                        AppConfig.Companion.getMediaPlayer().setVolume(0.3f, 0.3f);
                    }
                    break;
            }
        } catch (Exception ex) {
            // Any exception is logged and playback is stopped through MediaPlaybackHelper. One
            // example is the IllegalStateException that MediaPlayer throws when called in a state
            // that does not allow the call.
            new FileLogger().logError(ex.getMessage(), "BackgroundAudioService", ex);
            Log.d(TAG, "audio_test_onAudioFocusChange:" + ex.getMessage());
            new MediaPlaybackHelper().stopPlayback(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Gives up focus with the same listener used in the request, unregisters noisyReceiver and
        // releases the session. All three share one try, so an exception in one step skips the
        // rest.
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.abandonAudioFocus(this);
            unregisterReceiver(noisyReceiver);
            mediaSession.release();
        } catch (Exception ex) {
            new FileLogger().logError(ex.getMessage(), "BackgroundAudioService", ex);
        }
    }
}
