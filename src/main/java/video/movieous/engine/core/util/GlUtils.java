/*
 * Shared GL helpers: program building whose failures are logged and returned as 0, texture and
 * framebuffer creation with linear filtering and edge clamping, and float buffers for vertex data.
 * genTexture leaves the new texture bound so an upload can follow, while the createTexture helpers
 * unbind when done. The constant arrays are shared, so callers that change one copy it first, as
 * OverlayFilter does with the identity matrix.
 */
package video.movieous.engine.core.util;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import video.movieous.media.ULog;

/**
 * Small GL helpers shared by the renders. All of them need a current GL context.
 */
public final class GlUtils {
    private static final String TAG = "GlUtils";

    /**
     * A full-screen quad as a triangle strip: left-bottom, right-bottom, left-top, right-top.
     */
    public static final float[] VERTEX_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * Texture coordinates that map the whole texture onto VERTEX_COORDS.
     */
    public static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    /**
     * Column-major 4x4 identity, the layout glUniformMatrix4fv reads when transpose is false.
     */
    public static final float[] IDENTITY_MATRIX = {1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f};

    private GlUtils() {
    }

    /**
     * Compiles and links the two shaders. Returns 0 when either shader or the link fails.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // loadShader has already logged whichever compile failed.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders it needs; the shader objects can go.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link deletes the program, so 0 is the only failure value callers need to check.
        if (status[0] != GLES20.GL_TRUE) {
            ULog.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // The log is read before deleting, since it belongs to the shader object.
        if (status[0] != GLES20.GL_TRUE) {
            ULog.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Returns true when GL reports no error; otherwise logs the error with op and returns false.
     */
    public static boolean checkGlError(String op) {
        // glGetError returns and clears one error flag; further errors can still be pending for
        // later calls.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            ULog.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
            return false;
        }
        return true;
    }

    /**
     * A linear, edge-clamped 2D texture of the given size and format. data may be null to only
     * allocate it.
     */
    public static int createTexture(Buffer data, int width, int height, int format) {
        int texture = genTexture();
        // Internal and pixel format are the same, with one byte per channel; with null data the
        // storage is allocated and its contents are undefined.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, data);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return texture;
    }

    /**
     * A new linear, edge-clamped 2D texture, left bound to GL_TEXTURE_2D for its image upload.
     */
    public static int genTexture() {
        return genTexture(GLES20.GL_TEXTURE_2D);
    }

    /**
     * A new linear, edge-clamped texture of the target (GL_TEXTURE_2D or the external OES target),
     * left bound to it.
     */
    public static int genTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // Parameters apply to the bound texture, so binding comes first; linear filtering without
        // mipmaps and edge clamping are also what external OES and non-power-of-two textures allow
        // in GLES 2.
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public static int createFramebuffer() {
        int[] framebuffers = new int[1];
        GLES20.glGenFramebuffers(1, framebuffers, 0);
        // Only generates the name; the caller binds it and attaches a texture.
        return framebuffers[0];
    }

    /**
     * Needs a GLES 3 context.
     */
    public static int createVertexArray() {
        int[] arrays = new int[1];
        GLES30.glGenVertexArrays(1, arrays, 0);
        return arrays[0];
    }

    public static void deleteTexture(int texture) {
        // 0 is skipped, so fields still at 0 can be passed without a check.
        if (texture != 0) {
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
    }

    /**
     * Binds a 2D texture to the given unit and points the sampler uniform at that unit.
     */
    public static void bindTexture(int location, int texture, int unit) {
        // E.g. unit 0 activates GL_TEXTURE0 and sets the sampler to 0; glUniform1i sets the
        // uniform of the program in use, so that program must be bound first.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(location, unit);
    }

    /**
     * Whether the current context is GLES 3 or later.
     */
    public static boolean isGles3Supported() {
        String version = GLES20.glGetString(GLES20.GL_VERSION);
        // The major number follows "OpenGL ES " at index 10, e.g. "OpenGL ES 3.2" gives '3' and
        // passes, while "OpenGL ES 2.0" fails.
        return version != null && version.startsWith("OpenGL ES ") && version.length() > 10
                && version.charAt(10) >= '3';
    }

    /**
     * A direct, native-order buffer holding the values, positioned at 0.
     */
    public static FloatBuffer createFloatBuffer(float[] values) {
        // Direct and native-order so GL can read it; Float.BYTES is 4, so the 8 quad values take
        // 32 bytes. put leaves the position at the end, and resetting it to 0 lets GL read from
        // the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
