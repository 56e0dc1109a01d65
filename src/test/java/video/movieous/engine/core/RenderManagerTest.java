/*
 * Robolectric tests of RenderManager driving a UTextureView. They cover the filter order, a frame
 * capture at the input's 64x32 size, aspect-ratio measuring with and without a 90-degree turn, and
 * how setScale fits a frame into the output render.
 */
package video.movieous.engine.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import video.movieous.engine.view.UTextureView;
import video.movieous.media.listener.UVideoFrameListener;

@RunWith(RobolectricTestRunner.class)
public class RenderManagerTest {
    private UTextureView view;
    private RenderManager manager;

    @Before
    public void setUp() {
        view = new UTextureView(RuntimeEnvironment.getApplication());
        OffscreenRender input = new OffscreenRender();
        // This size, not the 100x100 surface, is what the captured bitmap is expected to have.
        input.setRenderSize(64, 32);
        manager = new RenderManager(view, input, null);
    }

    @After
    public void tearDown() {
        // Each test ends by reporting the surface destroyed, the counterpart of the
        // onSurfaceTextureAvailable call in the capture test.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(null);
    }

    @Test
    public void filtersKeepTheirOrderOnAddAndRemove() {
        OffscreenRender a = new OffscreenRender(), b = new OffscreenRender(), c = new OffscreenRender();
        manager.addRender(a);
        manager.addRender(b);
        manager.addRender(c);
        // Adding a render already listed leaves it in place; re-adding one after removal appends
        // it at the end.
        manager.addRender(a);
        assertEquals(Arrays.asList(a, b, c), manager.getFilters());
        manager.removeRender(b);
        manager.addRender(b);
        assertEquals(Arrays.asList(a, c, b), manager.getFilters());
    }

    @Test
    public void captureFrameDeliversOneBitmapAtTheFrameSize() throws Exception {
        Semaphore frames = new Semaphore(0);
        manager.setRenderListener(new UVideoFrameListener() {
            @Override
            public int onDrawFrame(int texture, int width, int height) {
                frames.release();
                return texture;
            }
        });
        List<Bitmap> bitmaps = new CopyOnWriteArrayList<>();
        // Two frames are awaited, the first once the surface is available and the second after
        // requestRender. Only one bitmap is expected across both, so the capture does not repeat
        // per frame.
        manager.captureFrame(bitmaps::add, true);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 100, 100);
        // tryAcquire waits up to five seconds for onDrawFrame to release a permit, so a frame that
        // is never drawn fails the test instead of hanging it.
        assertEquals(true, frames.tryAcquire(5, TimeUnit.SECONDS));
        view.requestRender();
        assertEquals(true, frames.tryAcquire(5, TimeUnit.SECONDS));
        assertEquals(1, bitmaps.size());
        assertEquals(64, bitmaps.get(0).getWidth());
        assertEquals(32, bitmaps.get(0).getHeight());
    }

    @Test
    public void viewKeepsItsAspectRatioInsideTheOfferedSpace() {
        int exactly400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        // A ratio of 0.5 in an exact 400x400 space gives 200x400, so the ratio here is width over
        // height.
        view.setAspectRatio(0.5f, 0, 0);
        view.measure(exactly400, exactly400);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(400, view.getMeasuredHeight());
        // With setRotate90Degrees(1), the preview dimensions come out swapped as 400 by 200.
        view.setRotate90Degrees(1);
        view.measure(exactly400, exactly400);
        assertEquals(400, view.getPreviewWidth());
        assertEquals(200, view.getPreviewHeight());
    }

    @Test
    public void setScaleFitsTheFrameIntoTheTargetArea() {
        // 1280x720 inside 720x720 keeps the full width and 405 rows
        manager.setScale(1280, 720, 720f, 720f, 1003);
        OutputRender output = manager.getOutputRender();
        assertEquals(720, output.getHeight());
        // Vertex coordinate 7 holds the vertical reach, 405 / 720 = 0.5625, while the output keeps
        // the full 720 height.
        assertEquals(405f / 720, output.vertexBuffer.get(7), 1e-6);
    }
}
