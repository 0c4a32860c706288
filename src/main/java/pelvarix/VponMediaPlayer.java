/*
 * MediaPlayer subclass that tracks its own state in flags: surface attached, prepared, started and
 * completed. The listener setters wrap the caller's listeners, so these flags are set before the
 * caller is notified. The first start rewinds to the beginning. Completion is detected both by the
 * completion callback and by comparing position with duration on demand. releasePlayer clears all
 * flags and tears the player down, after which it cannot be reused.
 */
package pelvarix;

import android.media.MediaPlayer;
import android.view.Surface;

/**
 * 包装的MediaPlayer, 用来控制MediaPlayer的一些细节, 如:
 * 1.检查setSurface是否已经执行成功
 * 2.对媒体播放时间检测是否完成
 * 3.对媒体加载是否完成
 *
 */
public class VponMediaPlayer extends MediaPlayer {


    private boolean prepared = false;
    private boolean started = false;
    /**
     * Cleared by any seek to 0. Set by the completion callback or by isCompleted.
     */
    private boolean completed = false;
    /**
     * Starts true, but no volume is applied until setMuted runs, for example when a prepared
     * listener is registered.
     */
    private boolean muted = true;

    private boolean surfaceAttached = false;


    /**
     * Returns height divided by width, so 1920 wide by 1080 high gives 0.5625. It falls back to
     * 1.0 while either dimension is still 0.
     */
    public double getAspectRatio(){
        if(getVideoHeight() == 0 || getVideoWidth() == 0){
            return 1.0d;
        }
        return (double) getVideoHeight() / (double) getVideoWidth();
    }

    @Override
    public void setSurface(final Surface surface) {
        Logger.debug("VponMediaPlayer", "setSurface invoked(" + (surface != null) + ")!!");

        surfaceAttached = (surface != null);
        super.setSurface(surface);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {


        Logger.debug("VponMediaPlayer", "setOnCompletionListener(" + listener + ") invoked!!");

        if (listener != null) {
            super.setOnCompletionListener(new InnerOnCompletionListener(listener));
        } else {
            super.setOnCompletionListener(null);
        }


    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {

        Logger.debug("VponMediaPlayer", "setOnPreparedListener(" + listener + ") invoked!!");
        if (listener != null) {
            super.setOnPreparedListener(new InnerOnPreparedListener(listener));
        } else {
            super.setOnPreparedListener(null);
        }

    }


    @Override
    public void start() throws IllegalStateException {
        Logger.debug("VponMediaPlayer", "start invoked!!");
        Logger.verbose("VponMediaPlayer", "start.isStarted(before) ? " + started);
        // Only the first start rewinds, which also clears completed. Later starts resume from the
        // current position.
        if (started == false) {
            seekTo(0);
        }

        started = true;
        super.start();
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        Logger.debug("VponMediaPlayer", "seekTo(" + msec + ") invoked!!");
        // Only a seek to the very start resets the completion flag. Seeking anywhere else keeps
        // it.
        if (msec == 0) {
            completed = false;
        }
        super.seekTo(msec);
    }

    /**
     * After the pause and rewind, start sees started is already true and skips its own seek.
     */
    public void restart() {
        pause();
        seekTo(0);
        start();
    }


    public boolean isPrepared() {

        return prepared;
    }


    public boolean isCompleted() {

        Logger.debug("VponMediaPlayer", "isCompleted.isStarted ? " + started);
        if (started == false) {
            return false;
        }

        Logger.verbose("VponMediaPlayer", "getCurrentPosition() : " + getCurrentPosition());
        Logger.verbose("VponMediaPlayer", "getDuration() : " + getDuration());
        // Being at or past the duration counts as done, even before the completion callback fires.
        if (getCurrentPosition() >= getDuration()) {
            completed = true;
        }

        return completed;

    }

    public boolean isStarted() {
        return started;
    }


    public boolean isMuted() {
        return muted;
    }


    public void setMuted(boolean muted) {

        Logger.debug("VponMediaPlayer", "setMute(" + muted + ") invoked!!");

        this.muted = muted;
        // Sets per-channel volume to 0 or full. isMuted reports the flag, not the actual volume.
        if (muted) {
            setVolume(0, 0);
        } else {
            setVolume(1, 1);
        }

    }


    public boolean isSurfaceAttached() {
        return surfaceAttached;
    }


    class InnerOnCompletionListener implements OnCompletionListener {


        private OnCompletionListener listener;

        InnerOnCompletionListener(OnCompletionListener listener) {
            super();
            this.listener = listener;
        }


        @Override
        public void onCompletion(MediaPlayer mp) {
            Logger.debug("InnerOnCompletionListener", "onCompletion invoked!!");
            // Pinning the position at the end keeps isCompleted true until a seek to 0.
            completed = true;
            mp.seekTo(mp.getDuration());

            if (listener != null) {
                listener.onCompletion(mp);
            } else {
                Logger.warn("InnerOnCompletionListener", "listener is null");
            }
        }

    }

    class InnerOnPreparedListener implements OnPreparedListener {

        private OnPreparedListener listener;


        InnerOnPreparedListener(OnPreparedListener listener) {
            super();
            this.listener = listener;
            // Registering a non-null prepared listener mutes the player at once, overriding an
            // earlier setMuted(false).
            setMuted(true);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            Logger.debug("InnerOnPreparedListener", "onPrepared invoked!!");
            prepared = true;
            if (listener != null) {
                listener.onPrepared(mp);
            } else {
                Logger.warn("InnerOnPreparedListener", "listener is null");
            }
        }

    }


    /**
     * Flags are cleared first. Then the player is stopped, detached from its surface and
     * listeners, reset and released.
     */
    public void releasePlayer() {
        started = false;
        completed = false;
        prepared = false;
        surfaceAttached = false;
        muted = false;

        stop();
        setSurface(null);
        setOnPreparedListener(null);
        setOnCompletionListener(null);
        setOnErrorListener(null);
        setOnBufferingUpdateListener(null);
        reset();
        release();

    }
}
