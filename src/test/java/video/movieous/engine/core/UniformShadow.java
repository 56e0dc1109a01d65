/*
 * Extends Robolectric's GLES20 shadow so tests can read back the last value given to each uniform.
 * A location lookup hands out a fresh number tied to the name, and the float setters store their
 * arguments under that name.
 */
package video.movieous.engine.core;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's GLES20 shadow plus a record of the uniform values set, by uniform name.
 */
@Implements(GLES20.class)
public class UniformShadow extends ShadowGLES20 {
    /**
     * Static, so it outlives each test; callers clear it themselves, as FilterRulesTest does
     * before each test.
     */
    public static final Map<String, float[]> VALUES = new HashMap<>();
    private static final Map<Integer, String> NAMES = new HashMap<>();

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        // Every lookup, even of a name already seen, gets the next number from 1 up, so a returned
        // location is never 0. NAMES is never cleared, so numbers keep rising across tests.
        NAMES.put(NAMES.size() + 1, name);
        return NAMES.size();
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        VALUES.put(NAMES.get(location), new float[]{x});
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
        VALUES.put(NAMES.get(location), new float[]{x, y});
    }
}
