/*
 * Wraps screen capture into a file. init() prepares the recorder with the activity, save path and
 * options. requestScreenRecord() starts a request whose answer comes back to the host activity.
 * That activity must pass its onActivityResult arguments here so the answer reaches the recorder
 * before startRecord() is used.
 */
package video.movieous.shortvideo;

import android.app.Activity;
import android.content.Intent;

import video.movieous.engine.UAVOptions;
import video.movieous.media.listener.URecordListener;
import video.movieous.shortvideo.record.screen.ScreenRecordManager;

public final class UScreenRecordManager {
    private ScreenRecordManager mScreenRecordManager = new ScreenRecordManager();

    public void init(Activity activity, String savePath, UAVOptions options) {
        mScreenRecordManager.prepare(activity, savePath, options);
    }

    public void setRecordStateListener(URecordListener listener) {
        mScreenRecordManager.setRecordListener(listener);
    }

    public void requestScreenRecord() {
        mScreenRecordManager.requestScreenRecord();
    }

    /**
     * Returns the inner manager's boolean, so the activity can tell whether this result was
     * handled here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return mScreenRecordManager.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns the inner manager's result, so a false value tells the caller that recording did not
     * start.
     */
    public boolean startRecord() {
        return mScreenRecordManager.startRecord();
    }

    public void stopRecord() {
        mScreenRecordManager.stopRecord();
    }
}
