/*
 * Sets a float uniform at a given location in the GLES 2.0 program that is currently in use.
 */
package video.movieous.media.gl;

import android.opengl.GLES20;

public class GlUniforms {

    public static void setUniform1f(int location, float value) {
        GLES20.glUniform1f(location, value);
    }
}
