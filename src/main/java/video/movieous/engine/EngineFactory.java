/*
 * Entry points that pair each input kind with a builder: videos, bitmaps and filter groups get
 * their own builder classes, while camera and layout inputs are anonymous Builders whose
 * createInput makes the input only when attach runs. A Builder collects filters and record
 * settings first; attach then creates the optional recorder and the input for the view, and hands
 * both, plus every filter in order, to a RenderManager. Both inputs made here wire their
 * SurfaceTexture's frame callback to requestRender, so the chain draws once per incoming frame.
 */
package video.movieous.engine;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.Surface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.camera.CameraInput;
import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.OffscreenRenderPipeline;
import video.movieous.engine.core.RenderManager;
import video.movieous.engine.core.env.GLEnvironment;
import video.movieous.engine.image.ImageEngine;
import video.movieous.engine.media.recorder.Recorder;
import video.movieous.engine.media.transcode.SurfaceInput;
import video.movieous.engine.multiinput.FilterGroupBuilder;
import video.movieous.engine.split.SplitFilter;
import video.movieous.engine.video.VideoBuilder;
import video.movieous.engine.view.UTextureView;
import video.movieous.engine.view.glview.GLSurfaceHost;

/**
 * Makes the builders of render chains, one per kind of input.
 */
public class EngineFactory {

    public static VideoBuilder fromUri(Uri uri) {
        return new VideoBuilder(uri);
    }

    /**
     * The camera's preview at the given size; the camera is started when the chain is built.
     */
    public static Builder fromCamera(Camera camera, Camera.Size previewSize) {
        return new Builder() {
            @Override
            public OffscreenRender createInput(GLEnvironment env) {
                // Any orientation other than landscape, including undefined, counts as portrait,
                // which swaps the input's width and height.
                boolean portrait = env.getContext().getResources().getConfiguration().orientation
                        != Configuration.ORIENTATION_LANDSCAPE;
                CameraInput input = new CameraInput(previewSize, portrait);
                // Each camera frame asks the GL environment to draw, so drawing follows the
                // camera's frame rate.
                input.getSurfaceTexture().setOnFrameAvailableListener(texture -> env.requestRender());
                // The camera is attached after the frame listener is set, so no preview frame
                // arrives before someone asks for a render.
                input.setCamera(camera);
                return input;
            }
        };
    }

    public static ImageEngine fromBitmap(Bitmap bitmap) {
        return new ImageEngine(bitmap);
    }

    /**
     * The host layout's content at the layout's size: its children are drawn into the input's
     * surface.
     */
    public static Builder create(GLSurfaceHost host) {
        return new Builder() {
            @Override
            public OffscreenRender createInput(GLEnvironment env) {
                // The host must be a View; its current size is used, so a host that has not been
                // laid out yet yields a 0x0 input.
                View view = (View) host;
                SurfaceInput input = new SurfaceInput();
                input.setSize(view.getWidth(), view.getHeight());
                input.getSurfaceTexture().setOnFrameAvailableListener(texture -> env.requestRender());
                // The host draws into a Surface over the input's texture, and each of those draws
                // triggers a render through the listener above.
                host.setSurface(new Surface(input.getSurfaceTexture()));
                return input;
            }
        };
    }

    /**
     * One split filter fed by each builder's input, in list order.
     */
    public static FilterGroupBuilder create(List<Builder> builders, SplitFilter splitFilter) {
        return new FilterGroupBuilder(builders, splitFilter);
    }

    /**
     * Collects an input, filters and recording settings; attach builds the chain on a view.
     */
    public abstract static class Builder {
        /**
         * Filled by addFilter in call order; attach passes them to the manager in that same order.
         */
        protected final List<OffscreenRenderPipeline> filters = new ArrayList<>();
        private String recordPath;
        private boolean videoEnabled;
        private boolean audioEnabled;

        public abstract OffscreenRender createInput(GLEnvironment env);

        public Builder addFilter(OffscreenRenderPipeline filter) {
            filters.add(filter);
            return this;
        }

        /**
         * With a path the chain ends in a recorder writing there, with video and/or audio.
         */
        public Builder setRecordConfig(String recordPath, boolean video, boolean audio) {
            this.recordPath = recordPath;
            this.videoEnabled = video;
            this.audioEnabled = audio;
            return this;
        }

        /**
         * Builds the input for the view and draws the chain on the view's GL thread.
         */
        public RenderManager attach(UTextureView view) {
            // Without a record path no recorder is made, and the video and audio flags go unused.
            Recorder recorder = recordPath == null ? null : new Recorder(recordPath, videoEnabled, audioEnabled);
            // createInput runs here on the calling thread, with the view as its GL environment;
            // each attach makes a new input.
            RenderManager manager = new RenderManager(view, createInput(view), recorder);
            for (OffscreenRenderPipeline filter : filters) {
                manager.addRender(filter);
            }
            return manager;
        }
    }
}
