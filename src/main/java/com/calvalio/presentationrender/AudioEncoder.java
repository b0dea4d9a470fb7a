/*
 * Encodes interleaved 16-bit stereo PCM at 44.1 kHz into AAC-LC with a MediaCodec encoder and
 * keeps every encoded frame in an in-memory list. The constructor starts the codec. feed() is
 * called any number of times, then finish() once, which signals end of stream, drains what is left
 * and releases the codec. Both call drain() whenever input is unavailable and after each queued
 * buffer, so the codec never stalls on full output. Timestamps come from a running frame count,
 * and the output format captured during draining is exposed through format() alongside samples().
 */
package com.calvalio.presentationrender;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Audio PCM16 estéreo de la presentación → AAC; feed() alterna con drain() y las
 *  muestras codificadas quedan en memoria. */
final class AudioEncoder {
    static final int RATE = 44_100;
    private static final int CHANNELS = 2;
    private static final int BITRATE = 192_000;
    /**
     * 4 bytes per frame: 2 bytes per sample times 2 channels.
     */
    private static final int BYTES_PER_FRAME = 2 * CHANNELS; // PCM16 estéreo
    private static final long TIMEOUT_US = 10_000;

    private final MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final List<Sample> samples = new ArrayList<>();
    /**
     * Running count of PCM frames queued; each buffer's presentation time is derived from it.
     */
    private long framesQueued;
    /**
     * Null until drain() sees INFO_OUTPUT_FORMAT_CHANGED, so format() returns null before that.
     */
    private MediaFormat outputFormat;

    AudioEncoder() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, RATE, CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /**
     * Returns only once all of pcm is queued, copying it in chunks no larger than one input
     * buffer; when no input buffer frees up within the timeout it drains output and retries.
     */
    void feed(byte[] pcm) {
        int written = 0;
        while (written < pcm.length) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                drain(false);
                continue;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            // Rounds the buffer space down to whole frames, e.g. 65,535 free bytes gives 16,383
            // frames = 65,532 bytes, so a chunk only ends mid-frame at the end of pcm.
            int chunk = Math.min(input.remaining() / BYTES_PER_FRAME * BYTES_PER_FRAME,
                    pcm.length - written);
            input.put(pcm, written, chunk);
            // Multiplying before dividing keeps precision in long arithmetic: after 44,100 frames
            // the pts is exactly 1,000,000 µs.
            long pts = framesQueued * 1_000_000L / RATE;
            codec.queueInputBuffer(index, 0, chunk, pts, 0);
            framesQueued += chunk / BYTES_PER_FRAME;
            written += chunk;
            drain(false);
        }
    }

    /**
     * Call once, after the last feed(); the codec is released at the end, so no further feed() is
     * possible.
     */
    void finish() {
        int index;
        while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) drain(false);
        // Empty end-of-stream buffer, stamped with the time just past the last queued frame.
        codec.queueInputBuffer(index, 0, 0,
                framesQueued * 1_000_000L / RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        codec.stop();
        codec.release();
    }

    /**
     * With untilEnd false it returns as soon as no output is ready; with true it keeps polling
     * through INFO_TRY_AGAIN_LATER until the end-of-stream buffer arrives. Other negative codes
     * just loop.
     */
    private void drain(boolean untilEnd) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outputFormat = codec.getOutputFormat();
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!untilEnd) return;
            } else if (index >= 0) {
                boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Codec-config and empty buffers are not stored, so samples holds only encoded
                // audio.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer out = codec.getOutputBuffer(index);
                    byte[] data = new byte[info.size];
                    out.position(info.offset);
                    out.get(data);
                    // The end-of-stream bit is masked out of the stored flags; the other flags are
                    // kept.
                    samples.add(new Sample(data, info.presentationTimeUs,
                            info.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM));
                }
                // Every dequeued buffer is returned, stored or not, or the codec would run out of
                // output buffers.
                codec.releaseOutputBuffer(index, false);
                if (eos) return;
            }
        }
    }

    static final class Sample {
        final byte[] data;
        final long presentationUs;
        final int flags;
        Sample(byte[] data, long presentationUs, int flags) {
            this.data = data;
            this.presentationUs = presentationUs;
            this.flags = flags;
        }
    }

    MediaFormat format() { return outputFormat; }
    /**
     * Returns the live list, not a copy.
     */
    List<Sample> samples() { return samples; }
}
