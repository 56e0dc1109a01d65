/*
 * Wraps a single MediaPlayer and keeps the looping flag and volume in fields, so they survive
 * reset and are applied to every new source before it is prepared. Each playback call first checks
 * prepared, which only a successful synchronous prepare sets. After release the player is null,
 * and every call returns early.
 */
package video.movieous.engine.media.audio.player;

import android.media.MediaPlayer;

import video.movieous.media.ULog;

/**
 * Plays one audio file through MediaPlayer. A file that cannot be opened is logged and leaves the
 * player without a source: start, seekTo and the other calls then do nothing.
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";

    /**
     * Becomes null only in release, and nothing creates a new one, so a released AudioPlayer stays
     * inert.
     */
    private MediaPlayer player = new MediaPlayer();
    private boolean prepared;
    private boolean looping;
    private float volume = 1.f;

    public synchronized void setDataSource(String path) {
        if (player == null) {
            return;
        }
        // reset returns a used player to its idle state so a new source can be set. prepared is
        // cleared before the attempt, so a failed open leaves start, seekTo and pause disabled
        // rather than acting on the old file.
        player.reset();
        prepared = false;
        try {
            player.setDataSource(path);
            player.setLooping(looping);
            player.setVolume(volume, volume);
            // prepare is synchronous and blocks the caller until the file is ready or has failed.
            player.prepare();
            prepared = true;
        } catch (Exception e) {
            ULog.e(TAG, "setDataSource failed: " + path + ", " + e);
        }
    }

    public synchronized void setLooping(boolean looping) {
        // The value is stored even when the player is gone, so the next setDataSource applies it.
        this.looping = looping;
        if (player != null) {
            player.setLooping(looping);
        }
    }

    public synchronized void setVolume(float volume) {
        // The same gain is used for both left and right, and it is stored so later sources get it
        // too.
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public synchronized void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public synchronized void start() {
        if (prepared) {
            player.start();
        }
    }

    public synchronized void pause() {
        // Checking isPlaying keeps pause from being called on a prepared player that never started
        // or has already finished.
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Stops playback and rewinds, so a later start plays from the beginning.
     */
    public synchronized void stop() {
        // The synchronized methods called here re-enter the same monitor, so the pause and the
        // rewind happen together.
        pause();
        seekTo(0);
    }

    public synchronized boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public synchronized void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }
}
