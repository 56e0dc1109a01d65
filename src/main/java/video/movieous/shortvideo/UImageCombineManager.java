/*
 * Builds a video from still images with a transition type and optional music, drawing into a given
 * render view and saving through a listener. init() checks that UShortVideoEnv has been set up and
 * throws IllegalStateException if not. Every other call passes straight to the same held manager.
 */
package video.movieous.shortvideo;

import android.content.Context;

import java.util.List;

import video.movieous.media.model.UTransitionType;
import video.movieous.engine.view.UImageRenderView;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.shortvideo.editor.ImageCombineManager;

public class UImageCombineManager {
    private ImageCombineManager mImageCombineManager = new ImageCombineManager();

    public void init(Context context, UImageRenderView renderView) {
        UShortVideoEnv.checkInitialized();
        mImageCombineManager.init(context, renderView);
    }

    public void resume() {
        // resume() maps to the inner start() call, while pause() maps to its pause().
        mImageCombineManager.start();
    }

    public void pause() {
        mImageCombineManager.pause();
    }

    public void setImageList(List<String> images) {
        mImageCombineManager.setImages(images);
    }

    public void setMusic(String musicPath) {
        mImageCombineManager.setAudioPath(musicPath);
    }

    public void changeTransfer(UTransitionType type) {
        mImageCombineManager.setTransitionType(type);
    }

    /**
     * Returns nothing, so the outcome of the save reaches the caller only through the listener.
     */
    public void saveVideo(final UVideoSaveListener listener) {
        mImageCombineManager.saveVideo(listener);
    }
}
