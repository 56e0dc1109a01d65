/*
 * Tests UImageEditManager.save on a UTextureView inside a real activity. With no bitmap, save
 * writes nothing and calls nothing. Adding a paint view is refused, and so is saving while a
 * laid-out text overlay is present. Once a 64 by 48 bitmap is set and the view has a surface, save
 * returns a bitmap of that input size and writes a PNG of the same size, even though the view is
 * 100 by 100.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import video.movieous.engine.view.UPaintView;
import video.movieous.engine.view.UTextView;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.base.util.ContextHolder;

@RunWith(RobolectricTestRunner.class)
public class UImageEditManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void saveWritesTheEditedBitmapAtItsInputSize() throws Exception {
        // A set-up activity gives the view a window, so it and the overlays can be laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ContextHolder.init(activity.getApplicationContext());
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        UTextureView view = new UTextureView(activity);
        root.addView(view, 100, 100);
        UImageEditManager editor = new UImageEditManager().init(view);
        File out = new File(folder.getRoot(), "edited.png");
        List<Bitmap> saved = new CopyOnWriteArrayList<>();
        // No bitmap is set yet, so the callback is not called and no file appears.
        editor.save(out.getPath(), saved::add);
        assertTrue(saved.isEmpty());
        assertFalse(out.exists());

        // The setters return the editor, which allows chaining.
        editor.setBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
                .setBackgroundColor(Color.WHITE)
                .setEdgeBlurEnabled(true, 50);
        assertThrows(IllegalStateException.class, () -> editor.addPaintView(new UPaintView(activity)));
        UTextView text = new UTextView(activity);
        text.setText("hello");
        editor.addTextView(text);
        shadowOf(Looper.getMainLooper()).idle();
        // a laid-out text overlay becomes a sticker when saving, which the licence refuses
        assertThrows(IllegalStateException.class, () -> editor.save(out.getPath(), saved::add));
        // Removing the overlay lets the final save go ahead without a sticker.
        editor.removeTextView(text);

        // The test fires the surface listener itself with a new SurfaceTexture, giving the view a
        // 100 by 100 surface to render into.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 100, 100);
        CountDownLatch done = new CountDownLatch(1);
        editor.save(out.getPath(), bitmap -> {
            saved.add(bitmap);
            done.countDown();
        });
        // The callback comes from another thread, hence the latch and the copy-on-write list.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Tears down the surface that the test created.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
        assertEquals(1, saved.size());
        assertEquals(64, saved.get(0).getWidth());
        assertEquals(48, saved.get(0).getHeight());
        // inJustDecodeBounds reads only the PNG's dimensions and builds no bitmap.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.getPath(), bounds);
        assertEquals(64, bounds.outWidth);
        assertEquals(48, bounds.outHeight);
    }
}
