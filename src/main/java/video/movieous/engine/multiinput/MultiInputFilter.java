/*
 * Draws several offscreen sources into one shader pass. Each added input gets its own RenderEngine
 * that renders it into a proxy OffscreenRender whose target is this filter. Textures reported by
 * the proxies fill the inherited main texture for the first input and the extra slots for the
 * rest. render draws every input through its engine before this filter's own pass, and onPreDraw
 * binds the extra textures to texture units 1 and up.
 */
package video.movieous.engine.multiinput;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.core.BaseRender;
import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.RenderEngine;

public class MultiInputFilter extends OffscreenRender {

    protected static String name = "MultiInput";

    protected List<RenderEngine> renderers;
    protected List<OffscreenRender> inputFilters;
    protected List<OffscreenRender> proxyFilters;

    /**
     * The slot arrays hold inputCount - 1 entries because the first input uses the inherited
     * texture.
     */
    protected int inputCount;
    protected int[] inputTextures;
    protected int[] inputTextureLocations;

    public MultiInputFilter(int inputCount) {
        this.inputCount = inputCount;
        this.inputTextureLocations = new int[inputCount - 1];
        this.inputTextures = new int[inputCount - 1];
        inputFilters = new ArrayList<>(inputCount);
        proxyFilters = new ArrayList<>(inputCount);
        renderers = new ArrayList<>(inputCount);
    }

    // the first proxy (or an unknown source) feeds the main texture, the others the extra inputs
    @Override
    public synchronized void onTextureReady(int texture, BaseRender source) {
        // Index i above 0 fills slot i - 1, so with three proxies the third one fills
        // inputTextures[1].
        int index = proxyFilters.lastIndexOf(source);
        if (index <= 0) {
            this.inputTexture = texture;
        } else {
            inputTextures[index - 1] = texture;
        }
    }


    @Override
    protected void onInit() {
        super.onInit();
        for (int i = 0; i < inputCount - 1; ++i) {
            // Uniform names start at 2: with inputCount 3 they are inputImageTexture2 and
            // inputImageTexture3.
            inputTextureLocations[i] = GLES20.glGetUniformLocation(programHandle, "inputImageTexture" + (i + 2));
        }
    }

    @Override
    protected void onPreDraw() {
        super.onPreDraw();

        for (int i = 0; i < inputCount - 1; ++i) {
            // Slots still 0 have no texture yet and are left unbound; slot i goes to texture unit
            // i + 1, and unit 0 is not touched here.
            if (inputTextures[i] != 0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextures[i]);
                GLES20.glUniform1i(inputTextureLocations[i], i + 1);
            }
        }
    }

    public void clearInputs() {
        // Detaches this filter from every proxy before the lists are emptied, so the old proxies
        // no longer list it as a target.
        for (OffscreenRender filter : proxyFilters) {
            filter.removeTarget(this);
        }

        inputFilters.clear();
        proxyFilters.clear();
        renderers.clear();
    }

    // each input is rendered offscreen and handed to this filter through a proxy
    public void addInputFilter(OffscreenRender inputFilter) {
        // An input already added is skipped, which keeps the three lists the same length and in
        // the same order.
        if (!inputFilters.contains(inputFilter)) {
            OffscreenRender proxyFilter = new OffscreenRender();
            proxyFilter.addTarget(this);
            inputFilters.add(inputFilter);
            proxyFilters.add(proxyFilter);

            RenderEngine renderer = new RenderEngine();
            // The engine is sized from the input's width and height at this moment, so the input's
            // size has to be set before it is added.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null,
                    inputFilter.getWidth(),
                    inputFilter.getHeight());
            renderer.setInput(inputFilter);
            renderer.setOutput(proxyFilter);
            renderer.prepare();
            renderers.add(renderer);
        }
    }

    public List<OffscreenRender> getInputFilters() {
        return inputFilters;
    }

    public List<RenderEngine> getRenderers() {
        return renderers;
    }

    @Override
    public void render() {
        // Each input is rendered into its proxy before this filter's own pass runs.
        for (RenderEngine renderer : renderers) {
            renderer.onDrawFrame(null);
        }

        super.render();
    }

    @Override
    public void destroy() {
        // After the inherited teardown, the engine of each input is released too.
        super.destroy();

        for (RenderEngine renderer : renderers) {
            renderer.release();
        }
    }
}
