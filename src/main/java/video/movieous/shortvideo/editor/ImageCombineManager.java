/*
 * Builds a slideshow movie from a list of image paths, plays it into a render view and can record
 * it to an MP4 file. init must run first: it checks the license, keeps the application context and
 * creates one player wired to a view renderer with auto-prepare on. setImages turns the paths into
 * an image sequence and builds the movie, and setTransitionType and setAudioPath rebuild or
 * retarget that same player. saveVideo pauses playback and records a separate movie built from the
 * current sequence and transition, reporting progress and the result through the caller's
 * listener.
 */
package video.movieous.shortvideo.editor;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.image.ImageMovie;
import video.movieous.engine.image.MovieFactory;
import video.movieous.engine.image.MoviePlayer;
import video.movieous.media.model.UTransitionType;
import video.movieous.engine.image.playback.PlaybackCallback;
import video.movieous.engine.image.record.MovieRecorder;
import video.movieous.engine.image.render.Renderer;
import video.movieous.engine.image.render.ViewRenderer;
import video.movieous.engine.image.source.ImageSequence;
import video.movieous.engine.image.loader.ResourceImageRequest;
import video.movieous.engine.view.UImageRenderView;
import video.movieous.media.ULog;
import video.movieous.media.base.auth.LicenseGrade;
import video.movieous.media.base.thread.DelayedPoster;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.media.core.LicensedComponent;

public class ImageCombineManager extends LicensedComponent implements PlaybackCallback.PlaybackListener {
    private Context context;
    private UImageRenderView renderView;
    private Renderer renderer;
    private ImageMovie movie;
    private MoviePlayer player;
    private String audioPath;
    /**
     * Used by the first movie that setImages builds, unless setTransitionType changes it before
     * then.
     */
    private UTransitionType transitionType = UTransitionType.SCALE_TRANS;

    //初始化
    public void init(Context context, UImageRenderView renderView) {
        // The license check runs before any state is set, so a failed check leaves the manager
        // without a player.
        checkLicense(LicenseGrade.pro);
        // Keeping the application context stops the manager from holding on to a caller's activity
        // context.
        this.context = context.getApplicationContext();
        this.renderView = renderView;
        initPlayer();
    }

    public void start() {
        // start and pause need init to have run, because both use the player and the render view
        // directly.
        player.start();
        renderView.onResume();
    }


    public void pause() {
        player.pause();
        renderView.onPause();
    }


    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
        // Besides applying the audio to the current player, the path is stored so that
        // prepareMovie and saveVideo can apply it again later.
        player.setDataSource(context, Uri.parse(audioPath));
    }

    public void setImages(List<String> images) {
        // An empty list returns early and leaves the current movie and playback unchanged.
        if (images.isEmpty()) {
            return;
        }
        List<ResourceImageRequest> requests = new ArrayList<>(images.size());
        for (String image : images) {
            requests.add(new ResourceImageRequest(context, image, 2));
        }
        ImageSequence sequence = new ImageSequence(requests);
        // After init the player is always set, so this check sends calls after init to
        // prepareMovie.
        if (player == null) {
            prepareDefaultMovie(sequence);
        } else {
            prepareMovie(sequence, transitionType);
        }
    }

    public void setTransitionType(UTransitionType transitionType) {
        // Before any images, the type is only kept for the movie that setImages builds.
        if (movie == null) {
            this.transitionType = transitionType;
            return;
        }
        prepareMovie(movie.getSequence(), transitionType);
    }

    private void prepareMovie(ImageSequence sequence, UTransitionType transitionType) {
        this.transitionType = transitionType;
        // The player is reset before the new movie is set, so the old movie is dropped and the
        // player is prepared again from the start.
        player.reset();
        movie = MovieFactory.createMovie(sequence, transitionType);
        player.setMovie(movie);
        // The stored audio path is applied again for every new movie, so audio chosen earlier
        // carries over to new images or a new transition type.
        if (audioPath != null) {
            player.setDataSource(context, Uri.parse(audioPath));
        }
        player.setPlayerListener(new MoviePlayer.PlayerListener() {
            @Override
            public void onProgress(MoviePlayer player, float current) {
            }

            @Override
            public void onPrepared(MoviePlayer player, int width, int height) {
                // Playback starts through a zero-delay post, not inside the prepared callback, so
                // start runs after this callback returns.
                DelayedPoster.postDelayed("", new Runnable() {
                    @Override
                    public void run() {
                        ImageCombineManager.this.player.start();
                    }
                }, 0L);
            }

            @Override
            public void onError(MoviePlayer player) {
                ULog.e("ImageCombineManager", "onPrepare error");
            }
        });
        // When preparation finishes, onPrepared starts playback automatically.
        player.prepare();
    }

    private void prepareDefaultMovie(ImageSequence sequence) {
        movie = MovieFactory.createMovie(sequence, transitionType);
        player.setMovie(movie);
        player.prepare();
    }

    private File createOutputFile() {
        // The output goes to the public Movies folder, which is created if it is missing; if it
        // still does not exist, the app cache directory is used.
        File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        if (!outputDir.exists()) {
            outputDir.mkdirs(); // 创建路径
        }
        if (!outputDir.exists()) {
            outputDir = context.getCacheDir();
        }
        // The name is photo_movie_ followed by a 14-digit year-to-second timestamp, so two saves
        // within the same second get the same file name.
        String fileName = String.format("photo_movie_%s.mp4", new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis()));
        return new File(outputDir, fileName);
    }

    private void initPlayer() {
        renderer = new ViewRenderer(renderView);
        player = new MoviePlayer(context);
        player.setRenderer(renderer);
        player.setPlaybackCallback(this);
        // Auto-prepare plus the onPrepared listener below make a newly set movie start playing
        // without the caller calling start.
        player.setAutoPrepare(true);
        player.setPlayerListener(new MoviePlayer.PlayerListener() {
            @Override
            public void onProgress(MoviePlayer player, float current) {
            }

            @Override
            public void onPrepared(MoviePlayer player, int width, int height) {
                DelayedPoster.postDelayed("", new Runnable() {
                    @Override
                    public void run() {
                        ImageCombineManager.this.player.start();
                    }
                }, 0L);
            }

            @Override
            public void onError(MoviePlayer player) {
                ULog.i("ImageCombineManager", "onPrepare error");
            }
        });
    }

    public void saveVideo(final UVideoSaveListener listener) {
        // Preview playback is paused so that it does not run while the recorder renders its own
        // copy of the movie.
        this.player.pause();
        final long startTime = System.currentTimeMillis();
        final MovieRecorder recorder = new MovieRecorder(context);

        //输出路径
        final File outputVideoFile = createOutputFile();
        // The video size is the render view's current size on screen, so the view must already be
        // laid out.
        int w = renderView.getWidth();
        int h = renderView.getHeight();

        int bps;
        // Bitrate steps up above 1.5 megapixels: 1080x1920 = 2,073,600 pixels gives 2,000,000 bps,
        // and 720x1280 = 921,600 pixels gives 1,000,000 bps.
        if (w * h > 1500000) {
            bps = 2000000;
        } else {
            bps = 1000000;
        }
        recorder.setVideoParams(w, h, bps, 20, 60, outputVideoFile.getAbsolutePath());
        // A new movie from the same sequence and transition is recorded, so the preview movie's
        // position is not used; setImages must have built a movie first.
        ImageMovie newMovie = MovieFactory.createMovie(movie.getSequence(), transitionType);
        Renderer recordRenderer = new Renderer(renderer);
        recordRenderer.setMovie(newMovie);
        if (!TextUtils.isEmpty(audioPath)) {
            // Audio mixing needs API 18; on older devices the video is still recorded, but without
            // the audio track.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ULog.e("ImageCombineManager", "Mix audio needs api18!");
            } else {
                recorder.setAudioFile(audioPath);
            }
        }
        recorder.setRenderer(recordRenderer);

        //生成视频过程回调监听，成功回调onVideoSaveSuccess
        recorder.setRecordCallback(new MovieRecorder.RecordCallback() {
            @Override
            public void onRecordComplete(boolean success) {
                long endTime = System.currentTimeMillis();
                ULog.i("ImageCombineManager", "record:" + (endTime - startTime));
                if (success) {
                    String outputPath = outputVideoFile.getAbsolutePath();
                    ULog.i("ImageCombineManager", "Video save to path:" + outputPath);
                    if (listener != null) {
                        listener.onVideoSaveSuccess(outputPath);
                    }
                } else {
                    ULog.e("ImageCombineManager", "record error!");
                    if (listener != null) {
                        // A failed recording is reported to the listener with error code 20101.
                        listener.onVideoSaveFail(20101);
                    }
                }
                // Audio errors are logged after the success or failure report, so a video can be
                // reported as saved even though its audio failed.
                if (recorder.getAudioError() != null) {
                    ULog.e("ImageCombineManager", "record audio failed:" + recorder.getAudioError().toString());
                }
            }

            @Override
            public void onRecordProgress(int progress, int totalDuration) {
                if (listener != null) {
                    // Progress is sent as a fraction, for example 1500 of 3000 gives 0.5.
                    listener.onVideoSaveProgress((float) progress / totalDuration);
                }
            }
        });
        recorder.start();
    }

    /**
     * These playback callbacks are registered in initPlayer but do nothing.
     */
    @Override
    public void onProgress(int timeMs) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onRelease() {

    }
}
