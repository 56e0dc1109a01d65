package video.movieous.media.gl;

import android.opengl.GLES20;

public class GlUniforms {

    public static void setUniform1f(int varLoc, float v1) {
        GLES20.glUniform1f(varLoc, v1);
    }
}
