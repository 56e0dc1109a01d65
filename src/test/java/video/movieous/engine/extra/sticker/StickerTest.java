package video.movieous.engine.extra.sticker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import video.movieous.engine.extra.sticker.model.StickerAnchors;
import video.movieous.engine.extra.sticker.model.StickerComponent;
import video.movieous.engine.resource.StickerLoader;

@RunWith(RobolectricTestRunner.class)
public class StickerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loaderSortsFramesByTheirNumberAndSkipsSystemFiles() throws Exception {
        File dir = Files.createTempDirectory("frames").toFile();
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
        StickerElement element = new StickerElement(context, model) {
            @Override
            protected void updateTexture() {
            }
        };
        StickerAnchors position = new StickerAnchors(10, 200, 11, 200);
        // a rotation of 180 turns by 0: right-bottom, left-bottom, right-top, left-top in clip space
        position.rotation = 180;
        element.setPosition(position);
        element.updateVertices(400, 400);
        assertArrayEquals(new float[]{-0.45f, -0.25f, -0.95f, -0.25f, -0.45f, 0f, -0.95f, 0f}, vertices(element), 1e-3f);
        // 90 turns the quad counter-clockwise about its left-top corner
        position.rotation = 90;
        element.updateVertices(400, 400);
        assertArrayEquals(new float[]{-0.7f, 0.5f, -0.7f, 0f, -0.95f, 0.5f, -0.95f, 0f}, vertices(element), 1e-3f);
    }

    private static float[] vertices(StickerElement element) throws Exception {
        Field field = StickerElement.class.getDeclaredField("vertexBuffer");
        field.setAccessible(true);
        FloatBuffer buffer = (FloatBuffer) field.get(element);
        float[] out = new float[8];
        buffer.position(0);
        buffer.get(out);
        return out;
    }
}
