/*
 * Builds a MultiInputFilter as one engine input whose sources come from a list of other builders,
 * and narrows the return type of the chained setters to this builder.
 */
package video.movieous.engine.multiinput;

import java.util.List;

import video.movieous.engine.EngineFactory;
import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.OffscreenRenderPipeline;
import video.movieous.engine.core.env.GLEnvironment;

public class FilterGroupBuilder extends EngineFactory.Builder {
    private MultiInputFilter group;
    private List<EngineFactory.Builder> builders;

    public FilterGroupBuilder(List<EngineFactory.Builder> builders, MultiInputFilter group) {
        this.builders = builders;
        this.group = group;
    }

    /**
     * Each call drops the group's earlier inputs, then creates every child input in the same
     * environment in list order and adds it; the first one becomes the group's main texture.
     */
    @Override
    public OffscreenRender createInput(GLEnvironment env) {
        group.clearInputs();
        for (EngineFactory.Builder builder : builders) {
            OffscreenRender filter = builder.createInput(env);
            group.addInputFilter(filter);
        }
        return group;
    }

    @Override
    public FilterGroupBuilder addFilter(OffscreenRenderPipeline filter) {
        return (FilterGroupBuilder) super.addFilter(filter);
    }

    @Override
    public FilterGroupBuilder setRecordConfig(String recordPath, boolean video, boolean audio) {
        return (FilterGroupBuilder) super.setRecordConfig(recordPath, video, audio);
    }
}
