/*
 * Drives USticker and its renders against a 320x240 source under a clock the test moves by hand.
 * The tests cover drawing only inside a time window, freeing textures when frames are replaced,
 * the window set by start and pause, copying, frame ordering in a folder, and the quad vertices
 * placed from an anchor and rotation.
 */
package video.movieous.engine.extra.sticker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import video.movieous.engine.core.BaseRender;
import video.movieous.engine.core.processor.LruBitmapCache;
import video.movieous.engine.core.util.BitmapDecoder;
import video.movieous.engine.extra.FilterGroup;
import video.movieous.engine.extra.sticker.model.StickerAnchors;
import video.movieous.engine.extra.sticker.model.StickerComponent;
import video.movieous.engine.resource.StickerLoader;
import video.movieous.engine.sticker.render.BaseStickerRender;
import video.movieous.media.base.util.ContextHolder;
import video.movieous.shortvideo.USticker;

@RunWith(RobolectricTestRunner.class)
public class StickerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The clock read by every sticker's time controller; tests change now[0] to move time.
     */
    private final long[] now = {500};
    private final BaseRender source = new BaseRender();

    private USticker sticker(USticker.StickerType type, int width, int height) {
        // Each sticker needs ContextHolder set up before USticker is built.
        ContextHolder.init(context);
        source.setRenderSize(320, 240);
        // Placed at (20, 30) with the size given; the clock is wired in afterwards.
        USticker sticker = new USticker().init(type, width, height).setPosition(20, 30);
        sticker.setTimeController(() -> now[0], 0);
        return sticker;
    }

    @Test
    public void stickersDrawOverFramesOnlyInsideTheirWindow() throws Exception {
        // A manager's addSticker stops at the licence check, so the renders go into a group.
        USticker text = sticker(USticker.StickerType.TEXT, 200, 100).setAngle(15)
                .setDuration(1000, 2000).setText("abcd", Color.RED);
        File dir = Files.createTempDirectory("anim").toFile();
        // Frames are written out of order, a_2 before a_1, so the file order on disk is not the
        // frame order.
        for (String name : new String[]{"a_2.png", "a_1.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        USticker anim = sticker(USticker.StickerType.FILE, 16, 16).setStickerFolder(dir.getPath());
        FilterGroup group = new FilterGroup();
        group.addFilter(text.getStickerRender());
        group.addFilter(anim.getStickerRender());
        // At 500 ms the text is still before its window.
        group.onTextureReady(1, source);
        // before its window the text is not drawn, so its height is still the one given
        assertEquals(100, text.getHeight());
        // The folder sticker has no duration set, so its first frame is decoded and cached on this
        // first draw.
        assertNotNull(LruBitmapCache.getInstance().get(dir + "/a_1.png"));
        now[0] = 1500;
        group.onTextureReady(1, source);
        // drawn: the height follows the text bitmap's aspect at the sticker's width
        Bitmap bitmap = BitmapDecoder.createTextBitmap("abcd", 2 * 200 / 4, Color.RED);
        // The expected height is 200 times the bitmap's height-to-width ratio, truncated to int.
        assertEquals((int) (200 * bitmap.getHeight() * 1.0f / bitmap.getWidth()), text.getHeight());
    }

    @Test
    public void emptyTextDrawsAndANewFolderFreesTheOldFramesTexture() throws Exception {
        BaseStickerRender text = sticker(USticker.StickerType.TEXT, 20, 10).setText("", Color.RED).getStickerRender();
        // Even empty text must produce a texture.
        text.onTextureReady(1, source);
        assertTrue(text.elements.get(0).textureId != 0);
        File dir = Files.createTempDirectory("frames").toFile();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "f_1.png"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        USticker anim = sticker(USticker.StickerType.FILE, 16, 16).setStickerFolder(dir.getPath());
        anim.getStickerRender().onTextureReady(1, source);
        StickerElement old = anim.getStickerRender().elements.get(0);
        assertTrue(old.textureId != 0);
        // Setting the same folder again still replaces the elements and releases the old element's
        // texture, which sets its textureId to 0.
        anim.setStickerFolder(dir.getPath());
        anim.getStickerRender().onTextureReady(1, source);
        assertEquals(0, old.textureId);
    }

    @Test
    public void startAndPauseSetAWindowThatExcludesItsEnd() {
        now[0] = 1000;
        USticker sticker = sticker(USticker.StickerType.IMAGE, 40, 40)
                .setImage(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        // Start at 1000 ms and pause at 3000 ms set the window; 3000 itself lies outside it.
        sticker.start();
        now[0] = 3000;
        sticker.pause();
        BaseStickerRender render = sticker.getStickerRender();
        render.onTextureReady(1, source);
        // The first draw at 3000 ms marks the component changed; the later draw at 2999 ms, inside
        // the window, must not.
        assertTrue(render.getComponent().changed);
        now[0] = 2999;
        render.onTextureReady(1, source);
        assertFalse(render.getComponent().changed);
    }

    @Test
    public void cloneCopiesPointsAndWindow() {
        // setDuration(2000, 3000) is a start and a length, so the copy's end is 2000 + 3000 =
        // 5000.
        USticker sticker = sticker(USticker.StickerType.IMAGE, 40, 30).setDuration(2000, 3000);
        BaseStickerRender copy = sticker.cloneSticker(USticker.StickerType.IMAGE).getStickerRender();
        assertEquals(sticker.getStickerRender().getPoints(), copy.getPoints());
        assertEquals(2000, copy.getStartTime());
        assertEquals(5000, copy.getEndTime());
        assertEquals(30, copy.getComponent().height);
    }

    @Test
    public void loaderSortsFramesByTheirNumberAndSkipsSystemFiles() throws Exception {
        File dir = Files.createTempDirectory("frames").toFile();
        // The names sort by number as 1, 9, 12; plain string order would give 1, 12, 9. The
        // .DS_Store file is left out of the count.
        for (String name : new String[]{"s_12.png", "s_9.png", "s_1.png", ".DS_Store"}) {
            new File(dir, name).createNewFile();
        }
        StickerComponent component = new StickerComponent();
        component.path = dir.getPath();
        StickerLoader.listFrames(context, component, "");
        assertEquals(3, component.frameCount);
        assertEquals(Arrays.asList(dir + "/s_1.png", dir + "/s_9.png", dir + "/s_12.png"), component.framePaths);
    }

    @Test
    public void updateVerticesPlacesTheQuadAtTheAnchorAndTurnsIt() throws Exception {
        StickerComponent model = new StickerComponent();
        model.width = 100;
        model.height = 50;
        model.anchor = new StickerAnchors(0, 0, 1, 0);
        // updateTexture is emptied so that no bitmap or GL work runs and only the vertex math is
        // tested.
        StickerElement element = new StickerElement(context, model) {
            @Override
            protected void updateTexture() {
            }
        };
        // Anchored at pixel (10, 200). On a 400x400 canvas, x becomes 10/200 - 1 = -0.95 and y
        // becomes 1 - 200/200 = 0; the 100x50 size spans 0.5 by 0.25 in clip space.
        StickerAnchors position = new StickerAnchors(10, 200, 11, 200);
        // a rotation of 180 turns by 0: right-bottom, left-bottom, right-top, left-top in clip space
        position.rotation = 180;
        element.setPosition(position);
        element.updateVertices(400, 400);
        assertArrayEquals(new float[]{-0.45f, -0.25f, -0.95f, -0.25f, -0.45f, 0f, -0.95f, 0f}, vertices(element), 1e-3f);
        // 90 turns the quad counter-clockwise about its left-top corner
        position.rotation = 90;
        element.updateVertices(400, 400);
        // At 90 the 100 px width runs upward, +0.5 in y, and the 50 px height runs to the right,
        // +0.25 to -0.7, from the left-top at (-0.95, 0).
        assertArrayEquals(new float[]{-0.7f, 0.5f, -0.7f, 0f, -0.95f, 0.5f, -0.95f, 0f}, vertices(element), 1e-3f);
    }

    private static float[] vertices(StickerElement element) throws Exception {
        // vertexBuffer is private, so it is read by reflection.
        Field field = StickerElement.class.getDeclaredField("vertexBuffer");
        field.setAccessible(true);
        FloatBuffer buffer = (FloatBuffer) field.get(element);
        float[] out = new float[8];
        // Rewinds to 0 first, since the buffer's position may have been left elsewhere; the 8
        // floats are the four x, y corners.
        buffer.position(0);
        buffer.get(out);
        return out;
    }
}
