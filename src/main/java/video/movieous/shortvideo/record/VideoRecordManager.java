/*
 * Runs an android.hardware.Camera preview through the render engine and records it, adding flash,
 * zoom, manual focus and camera switching. startPreview opens the camera on a background task
 * under this object's lock. openCamera configures orientation, preview size, flash and focus, then
 * builds the render manager on the first open or hands the new camera to the existing CameraInput
 * on later ones. stopPreview and release clear the previewing flag and release the camera through
 * the synchronized releaseCamera, so the background open and a release do not interleave. Focus
 * results from CameraFocus are forwarded to the listener set with setFocusListener.
 */
package video.movieous.shortvideo.record;

import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

import video.movieous.engine.EngineFactory;
import video.movieous.media.listener.UManualFocusListener;
import video.movieous.engine.camera.CameraInput;
import video.movieous.engine.camera2.CameraFocus;
import video.movieous.engine.camera2.CameraUtil;
import video.movieous.engine.view.UTextureView;
import video.movieous.media.ULog;
import video.movieous.media.base.thread.TaskScheduler;
import video.movieous.media.base.thread.TaskScheduler.BackgroundTask;
import video.movieous.media.base.util.ContextHolder;
import video.movieous.shortvideo.base.BaseRecordManager;

public class VideoRecordManager extends BaseRecordManager implements UManualFocusListener {
  private int cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
  protected Camera camera;
  private CameraInput cameraInput;

  private CameraFocus focusController;
  private UManualFocusListener focusListener;
  // Cleared by stopPreview and release, so an open task that runs after them opens nothing.
  private volatile boolean previewing;

  @Override
  public void initialize(UTextureView textureView) {
    TAG = "VideoRecordManager";
    super.initialize(textureView);
    musicMixEnabled = false;

    // The aspect ratio is width over height as a float, e.g. 720x1280 gives 0.5625.
    this.textureView.setAspectRatio(config.getVideoWidth() * 1.0f / config.getVideoHeight(), 0, 0);
  }

  @Override
  public void startPreview() {
    super.startPreview();
    // Set before the task is queued; if stopPreview or release runs first, the task sees false and
    // opens nothing.
    previewing = true;
    TaskScheduler.execute(new BackgroundTask(TAG, 0L, "") {
      @Override
      public void doWork() {
        try {
          synchronized (VideoRecordManager.this) {
            // The null check skips opening when a camera is already open, e.g. on a second
            // startPreview.
            if (previewing && camera == null) {
              openCamera(cameraId);
            }
          }
        } catch (Exception e1) {
          // Failures here, such as Camera.open throwing, are only logged; no listener is told.
          ULog.e(TAG, Log.getStackTraceString(e1));
        }
      }
    });
  }

  @Override
  public void stopPreview(boolean clearRenderView) {
    super.stopPreview(clearRenderView);
    // The camera is always released. The render manager resumes and a redraw is requested only
    // when clearRenderView is true.
    previewing = false;
    releaseCamera();
    if (!clearRenderView) {
      return;
    }
    if (renderManager != null) {
      renderManager.resume();
    }
    if (textureView != null) {
      textureView.requestRender();
    }
  }

  @Override
  public boolean startRecording() {
    // Audio playback starts before the base recording starts and stops before it stops.
    startAudioPlay();
    return super.startRecording();
  }

  @Override
  public void stopRecording() {
    stopAudioPlay();
    super.stopRecording();
  }

  @Override
  public void release() {
    ULog.i(TAG, "release");
    // Dropping cameraInput makes the next openCamera rebuild the render manager.
    cameraInput = null;
    super.release();
    previewing = false;
    releaseCamera();
  }

  @Override
  public boolean isPlaying() {
    return true;
  }

  public void setFocusListener(UManualFocusListener listener) {
    this.focusListener = listener;
  }

  public void switchCamera() {
    ULog.i(TAG, "switchCamera");
    // Cycles through camera ids: with two cameras, 1 becomes 0 and 0 becomes 1. The new camera is
    // opened on the calling thread.
    cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
    releaseCamera();
    openCamera(cameraId);
  }

  public void focusAt(float x, float y) {
    if (focusController == null) {
      // Built lazily with the current camera and preview size; releaseCamera drops it, so the
      // first focusAt after a reopen binds the new camera.
      focusController = new CameraFocus(camera, this);
      focusController.setViewSize(textureView.getPreviewWidth(), textureView.getPreviewHeight());
    }
    focusController.focusAt(x, y);
  }

  public boolean isFlashSupported() {
    if (camera == null) {
      ULog.e(TAG, "Error: camera is null");
      return false;
    }
    Camera.Parameters parameters = camera.getParameters();
    // Flash counts as supported only when the torch mode is listed, whatever other modes exist.
    if (parameters != null && parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
      return true;
    }
    return false;
  }

  public boolean setFlashMode(String mode) {
    if (!isFlashSupported()) {
      return false;
    }
    ULog.i(TAG, "setCameraFlashMode: " + mode);
    Camera.Parameters parameters = camera.getParameters();
    List<String> supportedFlashModes = parameters.getSupportedFlashModes();
    // Requesting the current mode returns true without touching the camera.
    boolean flashModeChanged = !parameters.getFlashMode().equals(mode);
    if (flashModeChanged) {
      if (!supportedFlashModes.contains(mode)) {
        ULog.e(TAG, "setCameraFlashMode: flash mode is not supported");
        return false;
      }
      parameters.setFlashMode(mode);
      camera.setParameters(parameters);
    }
    return true;
  }

  public boolean isZoomSupported() {
    return camera != null && camera.getParameters().isZoomSupported();
  }

  public void setZoom(int zoomPercent) {
    if (camera == null) {
      ULog.e(TAG, "setCameraZoom error, mCamera is null");
      return;
    }
    Camera.Parameters parameters = camera.getParameters();
    parameters.setZoom(scaleZoom(zoomPercent, parameters.getMaxZoom()));
    camera.setParameters(parameters);
  }

  // Maps a zoom value in 0..100 onto the camera's zoom range.
  private int scaleZoom(int zoomPercent, int maxZoomLevel) {
    if (zoomPercent < 0) {
      zoomPercent = 0;
    } else if (zoomPercent > 100) {
      zoomPercent = 100;
    }
    // Example: 50 with a max zoom of 60 gives 30; 150 is clamped to 100 and gives 60; negative
    // values give 0.
    return (int) (zoomPercent * 1f * maxZoomLevel / 100.0f);
  }

  @Override
  protected void initRenderManager() {
    // Reads the preview size that configureParameters just set, so this must follow it, as in
    // openCamera.
    renderManager = EngineFactory.fromCamera(camera, camera.getParameters().getPreviewSize())
        .setRecordConfig(createClipPath(), true, true)
        .attach(textureView)
        .setRenderListener(this);
    cameraInput = (CameraInput) renderManager.getInput();
    cameraInput.setFrameBuffer(frameBuffer);
    // The base initRenderManager runs only after the camera input has its frame buffer.
    super.initRenderManager();
  }

  private void configureParameters() {
    Camera.Parameters parameters = camera.getParameters();
    List<String> values;

    // Any orientation other than landscape, including undefined, is treated as portrait.
    boolean portrait = ContextHolder.getContext().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    if (portrait) {
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, info);

      parameters.set("orientation", "portrait");
      int degrees;
      // Non-front cameras use the sensor orientation as is; the front camera uses 360 minus it,
      // e.g. a sensor orientation of 270 gives 90.
      if (cameraId != Camera.CameraInfo.CAMERA_FACING_FRONT) {
        degrees = info.orientation;
        parameters.set("rotation", 90);
      } else {
        degrees = 360 - info.orientation;
        parameters.set("rotation", 270);
      }
      camera.setDisplayOrientation(degrees);
      textureView.setRotate90Degrees(0);
      ULog.i(TAG, "Camera: setDisplayOrientation: portrait");
    } else {
      parameters.set("orientation", "landscape");
      camera.setDisplayOrientation(0);
      textureView.setRotate90Degrees(1);
      ULog.i(TAG, "Camera: setDisplayOrientation: landscape");
    }

    List<Camera.Size> sizeList = CameraUtil.filterSizes(parameters.getSupportedPreviewSizes(), getEncodeWidth(), getEncodeHeight());
    sizeList = CameraUtil.sortByArea(sizeList);
    if (sizeList != null && !sizeList.isEmpty()) {
      // Starts from the middle of the sorted list, then takes the first size whose area reaches
      // the output area, so the middle size is used only when none does.
      Camera.Size previewSize = sizeList.get(sizeList.size() / 2);
      for (int i = 0; i < sizeList.size(); i++) {
        Camera.Size size = sizeList.get(i);
        if (size.width * size.height >= config.getVideoWidth() * config.getVideoHeight()) {
          previewSize = size;
          break;
        }
      }
      parameters.setPreviewSize(previewSize.width, previewSize.height);
      // Portrait swaps the preview dimensions, e.g. a 1280x720 preview gives videoWidth 720 and
      // videoHeight 1280.
      videoWidth = portrait ? previewSize.height : previewSize.width;
      videoHeight = portrait ? previewSize.width : previewSize.height;
      ULog.i(TAG, "set camera preview size: " + previewSize.width + "x" + previewSize.height);
    }

    // Auto flash and continuous video focus are set only when supported; all changes reach the
    // camera in the single setParameters call at the end.
    values = parameters.getSupportedFlashModes();
    if (values != null && values.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
    }

    values = parameters.getSupportedFocusModes();
    if (values != null && values.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    camera.setParameters(parameters);
  }

  private void openCamera(int cameraId) {
    ULog.i(TAG, "openCamera: id = " + cameraId + "+");
    camera = Camera.open(cameraId);
    configureParameters();
    // Builds the render manager when there is no prepared input yet; otherwise the existing input
    // just takes the new camera, as on a switch.
    if (cameraInput == null || !cameraInput.isPrepared()) {
      initRenderManager();
    } else {
      cameraInput.setCamera(camera);
    }
    // The recorder listener is set again on every open.
    recorder.setRecordListener(this);
    ULog.i(TAG, "openCamera - ");
  }

  private synchronized void releaseCamera() {
    ULog.i(TAG, "releaseCamera + ");
    if (camera != null) {
      // The preview is stopped before release; focusController is dropped because it holds the old
      // camera.
      camera.stopPreview();
      camera.release();
      camera = null;
      focusController = null;
    }
    ULog.i(TAG, "releaseCamera - ");
  }

  @Override
  public int getCurrentTime() {
    return 0;
  }

  @Override
  public void onManualFocusStart(boolean success) {
    if (focusListener != null) {
      focusListener.onManualFocusStart(success);
    }
  }

  @Override
  public void onManualFocusStop(boolean success) {
    if (focusListener != null) {
      focusListener.onManualFocusStop(success);
    }
  }
}
