/*
 * Checks that UShortVideoEnv.checkInitialized passes only after an init with a non-null key, while
 * a null key leaves it throwing IllegalStateException.
 */
package video.movieous.shortvideo;

import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UShortVideoEnvTest {
    @Before
    public void forgetEarlierInit() {
        // the flag is static and the sandbox is shared: other test classes may have set it
        ReflectionHelpers.setStaticField(UShortVideoEnv.class, "initialized", false);
    }

    @Test
    public void initWithKeyPassesTheCheckAndANullKeyDoesNot() {
        Context context = RuntimeEnvironment.getApplication();
        // The null-key init must leave the environment unmarked, or the assertion below would not
        // throw.
        UShortVideoEnv.init(context, null);
        assertThrows(IllegalStateException.class, UShortVideoEnv::checkInitialized);
        // A second init on the same context still takes effect after the failed one.
        UShortVideoEnv.init(context, "test-key");
        UShortVideoEnv.checkInitialized();
    }
}
