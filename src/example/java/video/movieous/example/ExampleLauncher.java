/*
 * Runs the example activity under Robolectric against a video that exists only on paper. It
 * creates an empty file and registers two tracks and four metadata keys for its path with the
 * extractor and retriever shadows, then launches the activity with that path. Since the host
 * creates no real surface, it fires the preview's surface callback itself, then alternates idling
 * the main looper and sleeping until three result lines exist or twenty seconds pass. The lines
 * are printed, and the surface and activity are torn down in the order the system would use.
 */
package video.movieous.example;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleActivity on Robolectric, the Android host here, and prints what it produced. The
 * launcher plays the system's part: it hands the preview its SurfaceTexture and stands in for a
 * video file on the device by registering its metadata with the host. It checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() throws IOException, InterruptedException {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sample.mp4");
        // An empty file is enough: the shadows answer from what is registered for its path, not
        // from the file's content.
        video.createNewFile();
        String path = video.getPath();
        // One 1280x720 AVC video track and one 44.1 kHz stereo AAC track, each with a 16-byte
        // sample, so the path reads as a two-track video.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720), new byte[16]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[16]);
        // The retriever gets matching values: 1280x720, 15000 ms and 2 tracks; no rotation is
        // registered.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "15000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS, "2");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_VIDEO, path);
        // setup runs the activity through create, start and resume, so onCreate has already queued
        // the save and probed the video when this returns.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ExampleActivity activity = controller.get();
        // The preview is the content view's only child, since the activity sets it with
        // setContentView.
        TextureView preview = (TextureView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The host gives the view no surface, so the listener is called by hand with a 320x240
        // texture, the size of the generated picture; this lets the pending save draw.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);

        // Three lines are expected: edited image, GIF and video metadata. Idling the main looper
        // runs posted callbacks and the sleep gives background work time; after 20 s whatever
        // exists is printed.
        long deadline = System.currentTimeMillis() + 20000;
        while (activity.getResults().size() < 3 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (String line : activity.getResults()) {
            System.out.println("example: " + line);
        }
        // Surface first, then the lifecycle, so the activity's onDestroy releases the editor after
        // its surface is gone.
        preview.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        controller.pause().stop().destroy();
    }
}
