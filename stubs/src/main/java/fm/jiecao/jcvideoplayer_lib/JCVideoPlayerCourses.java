package fm.jiecao.jcvideoplayer_lib;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.WindowManager;

/**
 * Stand-in for the course player of a customised JiecaoVideoPlayer, which no registry serves:
 * the served JCVideoPlayerStandard that tells the course page of its state changes, of a class
 * played to the end, of a pause or stop and of the fullscreen player it opens.
 */
public class JCVideoPlayerCourses extends JCVideoPlayerStandard {

    public interface ChangePlayImgListener {
        /** The state changed: match the play button to it. */
        void changePlayImg();

        /** A class played to the end: go on to the next one. */
        void playNext();

        /** The fullscreen player now plays the video. */
        void onFullscreen(JCVideoPlayer player);

        /** Record the learning progress of the class just finished. */
        void saveProgress();

        /** Playback paused or stopped: show the play icon. */
        void showPlayImg();
    }

    static {
        // The course page is no AppCompatActivity: it has no support action bar or toolbar to hide and show again.
        ACTION_BAR_EXIST = false;
        TOOL_BAR_EXIST = false;
    }

    /** True while the fullscreen player opened by this one is shown. */
    public boolean isFullscreen;
    private ChangePlayImgListener listener;

    public JCVideoPlayerCourses(Context context) {
        super(context);
    }

    public JCVideoPlayerCourses(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChangePlayImg(ChangePlayImgListener listener) {
        this.listener = listener;
    }

    /** What a tap on the start button does: start, pause or resume. */
    public void togglePlay() {
        // The course page asks about mobile data itself before it plays.
        WIFI_TIP_DIALOG_SHOWED = true;
        onClick(startButton);
    }

    @Override
    public void setUiWitStateAndScreen(int state) {
        super.setUiWitStateAndScreen(state);
        if (listener != null) {
            if (state == CURRENT_STATE_PAUSE || state == CURRENT_STATE_NORMAL) {
                listener.showPlayImg();
            } else {
                listener.changePlayImg();
            }
        }
    }

    @Override
    public void onAutoCompletion() {
        if (listener != null) {
            listener.saveProgress();
        }
        super.onAutoCompletion();
        if (listener != null) {
            listener.playNext();
        }
    }

    /**
     * The served one turns an AppCompatActivity back to NORMAL_ORIENTATION; the course page is a plain
     * FragmentActivity, so this one does the same work on the activity it finds.
     */
    @Override
    public void onCompletion() {
        if (currentState == CURRENT_STATE_PLAYING || currentState == CURRENT_STATE_PAUSE) {
            JCUtils.saveProgress(getContext(), url, getCurrentPositionWhenPlaying());
        }
        cancelProgressTimer();
        setUiWitStateAndScreen(CURRENT_STATE_NORMAL);
        textureViewContainer.removeView(JCMediaManager.textureView);
        JCMediaManager.instance().currentVideoWidth = 0;
        JCMediaManager.instance().currentVideoHeight = 0;
        ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(onAudioFocusChangeListener);
        Activity activity = JCUtils.scanForActivity(getContext());
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        clearFullscreenLayout();
        activity.setRequestedOrientation(NORMAL_ORIENTATION);
        JCMediaManager.savedSurfaceTexture = null;
        cancelDismissControlViewTimer();
    }

    @Override
    public void startWindowFullscreen() {
        super.startWindowFullscreen();
        JCVideoPlayer fullscreen = JCVideoPlayerManager.getSecondFloor();
        if (fullscreen instanceof JCVideoPlayerCourses && fullscreen != this) {
            isFullscreen = true;
            ((JCVideoPlayerCourses) fullscreen).listener = listener;
            if (listener != null) {
                listener.onFullscreen(fullscreen);
            }
        }
    }

    @Override
    public void playOnThisJcvd() {
        super.playOnThisJcvd();
        isFullscreen = false;
    }
}
