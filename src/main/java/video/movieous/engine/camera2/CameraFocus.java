/*
 * Turns a point in view pixels into camera focus and metering areas, runs one auto-focus pass on
 * them, then returns the camera to the focus mode it had before. The constructor reads once
 * whether areas and auto mode are supported and which mode was set. focusAt builds the areas,
 * pushes them with auto mode through applyParameters and starts autoFocus with this object as the
 * callback. onAutoFocus reports the result to the listener, and resetFocus clears the areas and
 * pushes parameters again, so chooseFocusMode falls back to the saved mode.
 */
package video.movieous.engine.camera2;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import video.movieous.media.listener.UManualFocusListener;
import video.movieous.media.ULog;

public class CameraFocus implements Camera.AutoFocusCallback, Camera.AutoFocusMoveCallback {

    private static final String logTag = CameraFocus.class.getSimpleName();

    /**
     * FOCUSING is set when a pass starts and SUCCESS or FAIL when it ends, but resetFocus sets
     * IDLE right after, so between passes the state reads IDLE.
     */
    private enum FocusState {
        IDLE,
        FOCUSING,
        SUCCESS,
        FAIL
    }

    private Camera camera;
    private UManualFocusListener focusListener;

    /**
     * Both flags stay false if the camera or its parameters were null at construction, and focusAt
     * then only reports a failed start to the listener.
     */
    private boolean focusSupported = false;
    private boolean meteringSupported = false;
    private FocusState focusState = FocusState.IDLE;

    /**
     * chooseFocusMode restores this mode whenever no focus areas are set.
     */
    private String originalFocusMode; // read when init
    /**
     * Null whenever no manual focus is running; the two lists are created and cleared together.
     */
    private List<Camera.Area> focusAreas;
    private List<Camera.Area> meteringAreas;

    /**
     * Zero until setViewSize is called.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    public CameraFocus(Camera camera, UManualFocusListener listener) {
        this.camera = camera;
        this.focusListener = listener;
        initCapabilities();
    }

    /**
     * The focus area is sized, clamped and mapped by this size, so set it before focusAt.
     */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * x and y are in view pixels, the same space as the size given to setViewSize.
     */
    public void focusAt(float x, float y) {
        if (!focusSupported) {
            ULog.w(logTag, "focus not supported on this camera.");
            if (focusListener != null) {
                focusListener.onManualFocusStart(false);
            }
            return;
        }

        if (camera == null) {
            return;
        }

        // cancelFocus tells the listener the old pass stopped and sets the areas to null, so fresh
        // ones are built below for the new point.
        if (focusAreas != null && focusState != FocusState.IDLE) { // a previous manual focus is still active
            cancelFocus();
        }

        camera.cancelAutoFocus();
        Rect focusRect = computeFocusRect(x, y, 1.0f);
        // The metering square has the same centre as the focus square but 1.5 times its side.
        Rect meteringRect = computeFocusRect(x, y, 1.5f);
        if (focusAreas == null) {
            focusAreas = new ArrayList<>();
            focusAreas.add(new Camera.Area(focusRect, 1));

            meteringAreas = new ArrayList<>();
            meteringAreas.add(new Camera.Area(meteringRect, 1));
        }

        // Parameters go in before autoFocus so that the pass runs in auto mode on the new areas.
        applyParameters();

        focusState = FocusState.FOCUSING;
        camera.autoFocus(this);

        if (focusListener != null) {
            focusListener.onManualFocusStart(true);
        }
    }

    /**
     * Stops a pass still running, clears its areas and reports it to the listener as a successful
     * stop.
     */
    private void cancelFocus() {
        if (camera == null) {
            return;
        }

        focusState = FocusState.IDLE;
        camera.cancelAutoFocus();
        resetFocus();

        if (focusListener != null) {
            focusListener.onManualFocusStop(true);
        }
    }

    /**
     * With the lists null, chooseFocusMode goes back to the saved mode and the camera is given
     * null areas, which lets it pick its own areas again.
     */
    private void resetFocus() {
        focusAreas = null;
        meteringAreas = null;
        focusState = FocusState.IDLE;
        applyParameters();
    }

    /**
     * Sets only the kinds of area the camera supports; a failing setParameters is logged and
     * swallowed, so focusAt still goes on to call autoFocus.
     */
    private void applyParameters() {
        Camera.Parameters params = camera.getParameters();
        if (params == null) {
            ULog.e(logTag, "camera params can not be null!");
            return;
        }

        if (focusSupported) {
            params.setFocusAreas(focusAreas);
        }

        if (meteringSupported) {
            params.setMeteringAreas(meteringAreas);
        }

        params.setFocusMode(chooseFocusMode(params));

        try {
            camera.setParameters(params);
        } catch (Exception e) {
            ULog.e(logTag, Log.getStackTraceString(e));
        }
    }

    // if Camera supports custom focus areas, it should use auto focus mode
    private String chooseFocusMode(Camera.Parameters params) {
        String mode = (focusSupported && focusAreas != null) ? Camera.Parameters.FOCUS_MODE_AUTO : originalFocusMode;

        // A mode the camera does not list is replaced by auto, or failing that by the camera's
        // current mode; a null list of supported modes also ends in the current mode.
        if (!CameraUtil.isInList(mode, params.getSupportedFocusModes())) {
            if (CameraUtil.isInList(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes())) {
                mode = Camera.Parameters.FOCUS_MODE_AUTO;
            } else {
                mode = params.getFocusMode();
            }
        }
        ULog.i(logTag, "selected focus mode:" + mode);
        return mode;
    }

    private void initCapabilities() {
        if (camera == null) {
            return;
        }

        Camera.Parameters params = camera.getParameters();
        if (params == null) {
            ULog.w(logTag, "camera params can not be null!");
            return;
        }

        // Focus areas count as supported only when auto mode is also available, because
        // chooseFocusMode uses the areas only in auto mode.
        focusSupported = params.getMaxNumFocusAreas() > 0
                && CameraUtil.isInList(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes());
        meteringSupported = params.getMaxNumMeteringAreas() > 0;
        originalFocusMode = params.getFocusMode();
    }

    private Rect computeFocusRect(float x, float y, float coef) {
        // Side in view pixels: a tenth of the view's shorter side times coef, truncated. For
        // example a 720x1280 view gives 72, and 108 with coef 1.5.
        int width = (int) (Math.min(viewWidth, viewHeight) / 10f * coef);
        int height = width;

        // Clamping keeps the square inside the view. E.g. a tap at (10, 600) on a 720x1280 view
        // with side 72 gives left -26, clamped to 0, and top 564; the mapping then turns the
        // square into left -1000, right -800, top -119 and bottom -6 after rounding.
        int left = clamp((int) x - width / 2, 0, viewWidth - width);
        int top = clamp((int) y - height / 2, 0, viewHeight - height);

        RectF rect = new RectF(left, top, left + width, top + height);
        // The camera takes areas in -1000..1000 on both axes, from the top-left corner.
        Matrix matrix = new Matrix();
        matrix.setScale(2000f / viewWidth, 2000f / viewHeight);
        matrix.postTranslate(-1000f, -1000f);
        matrix.mapRect(rect);

        return new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom));
    }


    private int clamp(int x, int minValue, int maxValue) {
        if (x > maxValue) {
            return maxValue;
        } else if (x < minValue) {
            return minValue;
        }

        return x;
    }

    /**
     * Reports the outcome, then clears the areas and restores the saved mode, so focusState is
     * IDLE again by the time this returns.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        ULog.i(logTag, "onAutoFocus: " + success);
        focusState = success ? FocusState.SUCCESS : FocusState.FAIL;
        if (focusListener != null) {
            focusListener.onManualFocusStop(success);
        }
        resetFocus();
    }

    /**
     * Only logged; focus movement is not passed on to the listener.
     */
    @Override
    public void onAutoFocusMoving(boolean start, Camera camera) {
        ULog.i(logTag, "onAutoFocusMoving: " + start);
    }
}
