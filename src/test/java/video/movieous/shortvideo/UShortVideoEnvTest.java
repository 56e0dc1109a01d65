package video.movieous.shortvideo;

import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UShortVideoEnvTest {
    @Test
    public void initWithKeyPassesTheCheckAndANullKeyDoesNot() {
        Context context = RuntimeEnvironment.getApplication();
        UShortVideoEnv.init(context, null);
        assertThrows(IllegalStateException.class, UShortVideoEnv::checkInitialized);
        UShortVideoEnv.init(context, "test-key");
        UShortVideoEnv.checkInitialized();
    }
}
