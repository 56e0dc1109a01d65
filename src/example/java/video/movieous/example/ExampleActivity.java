/*
 * Drives the library end to end from one activity: onCreate sets up the SDK, shows a generated
 * 320x240 picture in a texture preview, and asks the image editor to save the edited frame. The
 * save callback cuts four frames from that result and hands them to the GIF generator, whose
 * callback reports the file. A video path passed in the intent is probed for metadata
 * synchronously. Every step appends a line through report, and getResults hands out a copy, so a
 * caller on another thread can poll how far the example has got.
 */
package video.movieous.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.media.util.MediaUtil;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.listener.UVideoSaveListener;
import video.movieous.shortvideo.UGifGenerator;
import video.movieous.shortvideo.UImageEditManager;
import video.movieous.shortvideo.UMediaUtil;
import video.movieous.shortvideo.UShortVideoEnv;

/**
 * Uses the library the way an app does: initialises the SDK, edits an image and saves it, makes a
 * GIF of frames cut from the edited image and probes a video's metadata. Licensed features stop at
 * their licence check, so none is used here.
 */
public class ExampleActivity extends Activity {
    /** The video to probe, given as a file path. */
    public static final String EXTRA_VIDEO = "video";
    /** The key an app gets with its licence; without one the unlicensed features still work. */
    private static final String APP_KEY = "put-your-app-key-here";

    /**
     * Filled by report from onCreate and from the save and GIF callbacks, and read through
     * getResults; both hold this activity's lock, so the list is only touched under it.
     */
    private final List<String> results = new ArrayList<>();
    private UImageEditManager imageEditor;
    private File outputDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is set up before any of its classes is used below.
        UShortVideoEnv.init(this, APP_KEY);
        // May be null when shared storage is unavailable; both output files are written under it.
        outputDir = getExternalFilesDir(null);

        UTextureView preview = new UTextureView(this);
        setContentView(preview);

        // The editor is bound to the preview before the picture and background are set, and is
        // kept in a field so onDestroy can release it.
        imageEditor = new UImageEditManager()
                .init(preview)
                .setBitmap(makePhoto(320, 240))
                .setBackgroundColor(Color.BLACK);
        String imagePath = new File(outputDir, "edited.png").getPath();
        // The frame is captured as soon as the view has its surface and draws.
        imageEditor.save(imagePath, edited -> {
            report("edited image: " + imagePath + " (" + edited.getWidth() + "x" + edited.getHeight() + ")");
            // The GIF is only started once the edited image exists, so its frames always come from
            // the saved result.
            makeGif(edited);
        });

        String video = getIntent().getStringExtra(EXTRA_VIDEO);
        // Without the extra no metadata line is reported, so a caller waiting for three lines
        // would wait out its limit.
        if (video != null) {
            MediaUtil.Metadata metadata = UMediaUtil.getMetadata(video);
            report("video " + video + ": " + metadata.width + "x" + metadata.height + ", "
                    + metadata.duration + " ms, rotation " + metadata.rotation + ", " + metadata.tracks + " tracks");
        }
    }

    private void makeGif(Bitmap edited) {
        // Four frames panning across the edited image.
        List<Bitmap> frames = new ArrayList<>();
        // Each frame is half the image on each side, and the four origins step by a third of that:
        // for 320x240 the frames are 160x120 at x 0, 53, 106, 160 and y 0, 40, 80, 120, so the
        // last one ends exactly at the image's corner and createBitmap stays in bounds.
        int width = edited.getWidth() / 2;
        int height = edited.getHeight() / 2;
        for (int i = 0; i < 4; i++) {
            frames.add(Bitmap.createBitmap(edited, i * width / 3, i * height / 3, width, height));
        }
        String gifPath = new File(outputDir, "edited.gif").getPath();
        // The callbacks report either the file with its frame count, frame size and byte length,
        // or the error code.
        new UGifGenerator().start(frames, 200, gifPath, new UVideoSaveListener() {
            @Override
            public void onVideoSaveSuccess(String dstPath) {
                report("gif: " + dstPath + " (" + frames.size() + " frames of " + width + "x" + height
                        + ", " + new File(dstPath).length() + " bytes)");
            }

            @Override
            public void onVideoSaveFail(int errorCode) {
                report("gif failed: " + errorCode);
            }
        });
    }

    /**
     * Draws a blue background, a yellow circle and a green strip so the output has visible
     * content: at 320x240 the circle sits at (224, 72) with radius 48 and the strip covers rows
     * 168 to 240.
     */
    private static Bitmap makePhoto(int width, int height) {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(30, 90, 160));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        canvas.drawCircle(width * 0.7f, height * 0.3f, height * 0.2f, paint);
        paint.setColor(Color.rgb(40, 140, 60));
        canvas.drawRect(0, height * 0.7f, width, height, paint);
        return photo;
    }

    /**
     * Synchronized because the save and GIF callbacks may run on threads other than the one
     * calling getResults.
     */
    private synchronized void report(String line) {
        results.add(line);
    }

    /** What the example has produced so far, one line each. */
    public synchronized List<String> getResults() {
        // A copy, so callers can iterate it without holding the lock while reports keep arriving.
        return new ArrayList<>(results);
    }

    @Override
    protected void onDestroy() {
        // The editor is released before the activity finishes tearing down.
        imageEditor.release();
        super.onDestroy();
    }
}
