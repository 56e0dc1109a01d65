/*
 * Binds recording to a GL surface host: attachView stores the host and posts render setup to the
 * view's queue, where an engine for that host is configured with the output path, attached to the
 * texture view, given this object as render listener and then bound to the recorder.
 */
package video.movieous.shortvideo.record.preview;

import android.text.TextUtils;
import android.view.View;

import video.movieous.engine.EngineFactory;
import video.movieous.engine.view.glview.GLSurfaceHost;
import video.movieous.media.base.util.StoragePaths;
import video.movieous.shortvideo.base.BaseRecordManager;

/**
 * 绑定 GL 视图的录制管理类，与短视频录制管理类接口保持一致
 */
public class PreviewRecorder extends BaseRecordManager {
    private GLSurfaceHost glView;

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void attachView(GLSurfaceHost view) {
        this.glView = view;
        ((View) view).post(this::initRenderManager);
    }

    @Override
    protected void initRenderManager() {
        // A null or empty outputPath falls back to a generated record path, so setOutputPath only
        // takes effect if called before the posted setup runs.
        this.renderManager = EngineFactory.create(glView)
                .setRecordConfig(TextUtils.isEmpty(this.outputPath) ? StoragePaths.createRecordPath() : this.outputPath, true, true)
                .attach(textureView)
                .setRenderListener(this);
        bindRecorder();
    }

    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public int getCurrentTime() {
        return 0;
    }
}
