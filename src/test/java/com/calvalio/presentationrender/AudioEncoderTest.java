/*
 * Under Robolectric, a shadow AAC codec that copies its input to its output lets the test check
 * AudioEncoder. The checks are that every stored sample holds whole 4-byte frames, that each
 * sample's timestamp is the time of its first frame at RATE, and that no stored sample carries the
 * end-of-stream flag. The samples joined back together must equal the input plus the codec's final
 * 4 bytes.
 */
package com.calvalio.presentationrender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {
    @Test
    public void queuesWholeFramesWithFrameTimestampsAndStoresNoEndOfStream() throws Exception {
        // 510-byte input buffers hold 127.5 frames; the codec passes its input through and
        // answers the end of stream with one last 4-byte frame.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(510, 510,
                        (in, out) -> out.put(in.hasRemaining() ? in : ByteBuffer.allocate(4))));
        // 4000 bytes are fed, that is 1000 frames; the last 4 bytes stay zero to match the zeroed
        // 4-byte buffer the codec returns at end of stream.
        byte[] pcm = new byte[4004];
        for (int i = 0; i < 4000; i++) pcm[i] = (byte) i;
        AudioEncoder encoder = new AudioEncoder();
        encoder.feed(Arrays.copyOf(pcm, 4000));
        encoder.finish();

        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        long frames = 0;
        for (AudioEncoder.Sample sample : encoder.samples()) {
            assertEquals(0, sample.data.length % 4);
            // The expected time comes from the frames already seen; with 508-byte samples the
            // second one starts at frame 127, so 127 * 1_000_000 / RATE.
            assertEquals(frames * 1_000_000L / AudioEncoder.RATE, sample.presentationUs);
            assertEquals(0, sample.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            frames += sample.data.length / 4;
            joined.write(sample.data);
        }
        // Equality proves no byte was dropped, repeated or reordered, including the half frame
        // left over from each 510-byte buffer.
        assertArrayEquals(pcm, joined.toByteArray());
    }
}
