/*
 * Control runs from onStartCommand through play and playIndex, which build a fresh MediaPlayer and
 * prepare it asynchronously. onPrepared then starts the track, and onCompletion asks the playlist
 * for the next index, playing it or stopping. Any failure goes through fail, which stops and
 * broadcasts ERROR. Every state change goes through setState, which mirrors the state into the
 * playlist's playerState and broadcasts it. A playlist must be set through the bound service
 * before play, next or previous intents do anything.
 */
package com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Activities bind to it for its state and send it
 * play, pause, stop, next and previous intents; it tells them what happens by broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru";
    static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";

    // Failed tracks since the activity last started playback
    int errorCount;
    private MediaPlayer player;
    private boolean prepared;
    /**
     * Set only by pause and cleared by stop and playIndex, so only a track paused in place can
     * resume instead of restarting.
     */
    private boolean resumePending;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Kept from the last play intent and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
                // A play intent without an index passes -1, which play turns into the current
                // track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // Next and previous bypass play's resume check; playIndex ignores an invalid
                // index, so a -1 from the playlist leaves playback as it is.
                if (playlist != null) playIndex(playlist.next(Playlist.AdvanceReason.MANUAL));
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) playIndex(playlist.previous());
            }
        }
        // A killed service is not restarted, so null intents are rare, but they are still checked
        // above.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    final String getPlayAction() {
        return ACTION_PLAY;
    }

    final String getPauseAction() {
        return ACTION_PAUSE;
    }

    final String getStopAction() {
        return ACTION_STOP;
    }

    final String getNextAction() {
        return ACTION_NEXT;
    }

    final String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    final Playlist getPlaylist() {
        return playlist;
    }

    final void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Copies the current state at once, so the playlist does not wait for the next setState to
        // show it.
        if (playlist != null) playlist.playerState = state;
    }

    final AudioItem getCurrentItem() {
        return currentItem;
    }

    final String getNowPlayingText() {
        return nowPlayingText;
    }

    final PlaybackState getState() {
        return state;
    }

    final boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    final boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    final boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    final boolean isPrepared() {
        return prepared;
    }

    // True while the current track comes over the network rather than from the app's assets
    final boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    // In milliseconds, or -1 while no track is prepared
    final int getDuration() {
        // prepared is false whenever player is released or still preparing, so this guard also
        // keeps player from being used while null.
        return prepared ? player.getDuration() : -1;
    }

    final int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    final void seekTo(final int position) {
        if (prepared) {
            player.seekTo(position);
            // Listeners learn of the seek by broadcast.
            final Intent intent = broadcastIntent("POSITION_CHANGED");
            intent.putExtra(PREFIX + ".extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    /**
     * A paused track resumes on the next play of its index while this is set; cleared, the next
     * play starts the track from its beginning.
     */
    final void setResumePending(final boolean resumePending) {
        this.resumePending = resumePending;
    }

    final Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    final void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    final Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays a track of the playlist; an index that is not valid plays the current track, or the
     * first one.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) return;
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with a valid current index 3 plays track 3; with no valid
            // current index it plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resumes only when a pause armed resumePending and the request is for the paused track;
        // anything else restarts from scratch through playIndex.
        if (resumePending && state == PlaybackState.Paused && playlist.isCurrentIndex(index)) {
            resumePending = false;
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playIndex(index);
        }
    }

    private void playIndex(final int index) {
        if (!playlist.isValidIndex(index)) return;
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        // Drops the old player before creating the new one, so two tracks never play together and
        // prepared goes back to false.
        releasePlayer();
        resumePending = false;
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        final Intent textIntent = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(PREFIX + ".extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(textIntent);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset tracks are looked up inside the playlist's folder: folder "tracks" with
                // uri "a.mp3" opens "tracks/a.mp3"; an empty folder uses the uri alone.
                final String path = playlist.folder == null || playlist.folder.length() == 0 ?
                        item.uri : playlist.folder + "/" + item.uri;
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
                // try-with-resources closes it here.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync; onPrepared later moves the state to
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            // Marks the paused track so the next play of its index resumes it.
            resumePending = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        resumePending = false;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // The current track could not be played: stop, count it and tell why
    private void fail() {
        // The count survives the stop below; nothing in this class resets it.
        errorCount++;
        stop();
        final Intent intent = broadcastIntent("ERROR");
        intent.putExtra(PREFIX + ".extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, nowPlayingText));
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
        sendBroadcast(broadcastIntent("TRACK_CHANGED"));
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // Here -1 means the playlist has no further track, so playback stops.
        final int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next != -1) {
            playIndex(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, which keeps MediaPlayer from calling
        // onCompletion as well.
        return true;
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        // The playlist keeps its own copy of the state, so both must change together.
        if (playlist != null) playlist.playerState = newState;
        final Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(PREFIX + ".extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private static Intent broadcastIntent(final String name) {
        // Action names follow PREFIX + ".broadcast." + name, e.g. the prefix followed by
        // ".broadcast.STATE_CHANGED".
        final Intent intent = new Intent(PREFIX + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
