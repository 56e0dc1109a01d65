/*
 * Records the camera side by side with a looping video from a Uri, combining both as inputs of one
 * SplitFilter whose output feeds the recorder. setUri, setLayout and setSplitScaleType must come
 * before the first initRenderManager, since createRenderGroup reads them once to fix the input
 * order, split direction, ratio and texture mode. Later calls to initRenderManager, such as after
 * a camera reopen, keep the group and only swap the camera input at cameraIndex. updateLayout runs
 * after setup and again when the video player reports it is prepared.
 */
package video.movieous.shortvideo.record;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import video.movieous.engine.EngineFactory;
import video.movieous.engine.core.OffscreenRender;
import video.movieous.engine.core.RenderEngine;
import video.movieous.engine.split.HorizontalSplitFilter;
import video.movieous.engine.split.SplitFilter;
import video.movieous.engine.split.VerticalSplitFilter;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.ULog;
import video.movieous.media.base.auth.LicenseGrade;
import video.movieous.shortvideo.UMultiVideoRecordManager.VideoLayout;

public class MultiVideoRecordManager extends VideoRecordManager {
  private VideoLayout layout = VideoLayout.LEFT;
  private float layoutRatio = 0.5f;

  private int splitScaleType = 1002;

  private EngineFactory.Builder videoBuilder;
  private EngineFactory.Builder cameraBuilder;
  private SplitFilter renderGroup;
  // Position of the camera input inside the split render group.
  private int cameraIndex = 1;

  @Override
  public void initialize(UTextureView textureView) {
    checkLicense(LicenseGrade.pro);
    super.initialize(textureView);
    // Set after super.initialize, because the parent's initialize assigns its own TAG.
    TAG = "MultiVideoRecordManager";
  }

  /**
   * Must be called before the render group is created, because createRenderGroup adds videoBuilder
   * to it. The group is laid out again once the file is prepared.
   */
  public void setUri(Uri uri) {
    this.videoBuilder = EngineFactory.fromUri(uri)
        .setLooping(true)
        .setOnPreparedListener(player -> updateLayout());
  }

  public void setLayout(VideoLayout layout, float ratio) {
    this.layout = layout;
    this.layoutRatio = ratio;
  }

  public void setSplitScaleType(int scaleType) {
    this.splitScaleType = scaleType;
  }

  @Override
  protected void initRenderManager() {
    ULog.i(TAG, "createRenderManager");
    this.cameraBuilder = EngineFactory.fromCamera(camera, camera.getParameters().getPreviewSize());
    if (renderGroup == null) {
      renderGroup = createRenderGroup();
      bindRecorder();
      // The camera's offscreen render gets this manager as a target, at the index
      // createRenderGroup chose.
      OffscreenRender offscreenRender = (OffscreenRender) renderGroup.getInputFilters().get(cameraIndex);
      offscreenRender.addTarget(this);
    } else {
      RenderEngine renderItem = (RenderEngine) renderGroup.getRenderers().get(cameraIndex);
      // Reuses the existing group: only the camera renderer gets a new input built from the new
      // camera.
      renderItem.setInput(cameraBuilder.createInput(textureView));
    }
    updateLayout();
  }

  private void updateLayout() {
    ULog.i(TAG, "update layout");
    renderGroup.layoutFirstInput();
    renderGroup.layoutSecondInput();
  }

  private boolean isHorizontalLayout() {
    return layout == VideoLayout.LEFT || layout == VideoLayout.RIGHT;
  }

  private SplitFilter createRenderGroup() {
    List<EngineFactory.Builder> inputBuilders = new ArrayList<>();
    // LEFT and BOTTOM put the video first and the camera second; RIGHT and TOP reverse the order,
    // and cameraIndex records where the camera ended up.
    if (layout == VideoLayout.LEFT || layout == VideoLayout.BOTTOM) {
      inputBuilders.add(videoBuilder);
      inputBuilders.add(cameraBuilder);
      cameraIndex = 1;
    } else {
      inputBuilders.add(cameraBuilder);
      inputBuilders.add(videoBuilder);
      cameraIndex = 0;
    }

    SplitFilter splitFilter;
    if (isHorizontalLayout()) {
      splitFilter = new HorizontalSplitFilter();
      // The ratio is flipped for RIGHT and BOTTOM: RIGHT with a ratio of 0.3 sets a split ratio of
      // 0.7.
      splitFilter.setSplitRatio(layout == VideoLayout.LEFT ? layoutRatio : 1 - layoutRatio);
    } else {
      splitFilter = new VerticalSplitFilter();
      splitFilter.setSplitRatio(layout == VideoLayout.TOP ? layoutRatio : 1 - layoutRatio);
    }

    ULog.i(TAG, "out size: " + config.getVideoWidth() + "*" + config.getVideoHeight());
    splitFilter.setRenderSize(config.getVideoWidth(), config.getVideoHeight());
    splitFilter.setTextureMode(splitScaleType);

    // Assigns the inherited renderManager as a side effect, recording to a new clip path and
    // attached to the texture view.
    renderManager = EngineFactory.create(inputBuilders, splitFilter)
        .setRecordConfig(createClipPath(), true, true)
        .attach(textureView);
    return splitFilter;
  }
}
