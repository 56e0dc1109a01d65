// Stand-in for the codec hardware behind MediaCodec's surfaces, which Robolectric lacks:
// - the video encoder's input surface: createInputSurface() gives a Surface; each frame posted to
//   it (see feed) becomes one made-up output sample (a few bytes, no real compression), queued as
//   input of ShadowMediaCodec's passthrough codec; signalEndOfInputStream() queues the
//   end-of-stream buffer the same way.
// - the decoder's output surface: releaseOutputBuffer(index, true) on a codec configured with a
//   Surface made from a SurfaceTexture makes that SurfaceTexture report a frame.
// Register with @Config(shadows = ShadowCodecSurfaces.class). No project logic here.
package standin;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(MediaCodec.class)
public class ShadowCodecSurfaces extends ShadowMediaCodec {
    private static final byte[] SAMPLE = {0, 0, 0, 1, 0x65};
    // MediaCodec's event constants (MediaCodec.EVENT_CALLBACK and its CB_* kinds).
    private static final int EVENT_CALLBACK = 1, CB_INPUT_AVAILABLE = 1, CB_OUTPUT_AVAILABLE = 2;
    private static final Map<Surface, MediaCodec> INPUT_SURFACES =
            Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject private MediaCodec codec;
    private boolean async, inputSurface;
    private Surface outputSurface;
    private long lastPtsUs;
    private final ArrayDeque<long[]> pending = new ArrayDeque<>(); // {ptsUs, flags}
    private final ArrayDeque<Integer> freeInputs = new ArrayDeque<>(); // async mode
    private final long[] outputPtsUs = new long[64];

    /** Posts one frame to a codec input surface; false if the surface is no codec's. */
    public static boolean feed(Surface surface, long ptsUs) {
        // Every fed frame is flagged a key frame, unlike a real encoder, which marks only some
        // frames key.
        MediaCodec codec = INPUT_SURFACES.get(surface);
        if (codec == null) {
            return false;
        }
        ((ShadowCodecSurfaces) Shadow.extract(codec)).queueSample(ptsUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        return true;
    }

    @Implementation
    protected Surface createInputSurface() {
        // No state check: a real codec allows this only after configure() and before start(), and
        // otherwise throws IllegalStateException.
        Surface surface = new Surface(new SurfaceTexture(false));
        inputSurface = true;
        INPUT_SURFACES.put(surface, codec);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // Not tied to createInputSurface(): without an input surface the end-of-stream entry just
        // stays pending, because pump() then queues nothing.
        queueSample(lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Override
    @Implementation
    protected void native_setCallback(MediaCodec.Callback callback) {
        async = callback != null;
        super.native_setCallback(callback);
    }

    @Override
    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descramblerBinder, int flags) {
        outputSurface = surface;
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags);
    }

    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        if (index >= 0) {
            outputPtsUs[index] = info.presentationTimeUs;
        }
        return index;
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        SurfaceTexture texture = outputSurface == null ? null
                : ((ShadowSurface) Shadow.extract(outputSurface)).getSurfaceTexture();
        if (render && texture != null) {
            ShadowFrameSurfaceTexture.report(texture, outputPtsUs[index] * 1000);
        }
        pump();
    }

    /** MediaCodec's native event path: keeps an input-surface codec's input buffers to itself. */
    @Implementation
    protected void postEventFromNative(int what, int arg1, int arg2, Object obj) {
        if (what == EVENT_CALLBACK && arg1 == CB_OUTPUT_AVAILABLE) {
            outputPtsUs[arg2] = ((MediaCodec.BufferInfo) obj).presentationTimeUs;
        }
        if (what == EVENT_CALLBACK && arg1 == CB_INPUT_AVAILABLE && inputSurface) {
            synchronized (this) {
                freeInputs.add(arg2);
            }
            pump();
            return;
        }
        reflector(CodecReflector.class, codec).postEventFromNative(what, arg1, arg2, obj);
    }

    private synchronized void queueSample(long ptsUs, int flags) {
        lastPtsUs = ptsUs;
        pending.add(new long[] {ptsUs, flags});
        pump();
    }

    // Queues pending samples into whatever input buffers the codec has free.
    private synchronized void pump() {
        while (inputSurface && !pending.isEmpty()) {
            int index = async ? (freeInputs.isEmpty() ? -1 : freeInputs.poll()) : codec.dequeueInputBuffer(0);
            if (index < 0) {
                return;
            }
            long[] sample = pending.poll();
            boolean eos = (sample[1] & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            ByteBuffer buffer = codec.getInputBuffer(index);
            if (!eos) {
                buffer.put(SAMPLE);
            }
            codec.queueInputBuffer(index, 0, eos ? 0 : SAMPLE.length, sample[0], (int) sample[1]);
        }
    }

    @ForType(MediaCodec.class)
    interface CodecReflector {
        @Direct
        void postEventFromNative(int what, int arg1, int arg2, Object obj);
    }
}
