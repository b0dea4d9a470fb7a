/*
 * A single-button screen opens the system document picker for an audio file and, on a background
 * thread, reads the picked file past a fixed 44-byte header. It feeds the rest to AudioEncoder in
 * chunks of up to 64 KiB, then writes the encoder's samples as one track of an MPEG-4 file in the
 * app's external files directory. ExportService is told of each stage: start before reading, a
 * progress update while reading, then finish and a closing announcement. The code calls
 * encoder.finish after the last feed and before reading format() and samples().
 */
package com.calvalio.presentationrender;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Button;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Pantalla de inicio: «Exportar» elige un WAV PCM16 estéreo a 44,1 kHz y lo exporta a .m4a. */
public class MainActivity extends Activity {
    private static final int PICK_AUDIO = 1;
    /**
     * Bytes skipped before the PCM data; the header is read and discarded, never parsed, so the
     * data must start right at byte 44.
     */
    private static final int WAV_HEADER = 44;
    /**
     * Upper bound on the bytes read and fed per step; only the last chunk is shorter.
     */
    private static final int CHUNK = 64 * 1024;
    /**
     * Shared by the start notification and every progress update, so both show the same text.
     */
    private static final String TEXT = "Codificando el audio…";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button export = new Button(this);
        export.setText("Exportar");
        // The picker's answer comes back to onActivityResult tagged with PICK_AUDIO.
        export.setOnClickListener(view -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*"),
                PICK_AUDIO));
        setContentView(export);
        // From Android 13 the notifications show only with this permission.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker starts nothing.
        if (requestCode != PICK_AUDIO || resultCode != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        // Encoding runs off the main thread; each accepted pick starts its own thread.
        new Thread(() -> export(uri)).start();
    }

    /** Exporta en segundo plano; el aviso final dice dónde quedó el archivo o por qué falló. */
    private void export(Uri uri) {
        ExportService.start(this, TEXT);
        String notice;
        try {
            // Both branches set notice, so finish and announce below run after success and after
            // an IOException alike.
            notice = "Audio exportado en " + encode(uri).getPath();
        } catch (IOException e) {
            notice = "La exportación falló: " + e.getMessage();
        }
        ExportService.finish(this);
        ExportService.announce(this, notice);
    }

    private File encode(Uri uri) throws IOException {
        AudioEncoder encoder;
        try (ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
             DataInputStream in = new DataInputStream(
                     new FileInputStream(fd.getFileDescriptor()))) {
            // The size includes the header, so progress counts from 44 and reaches exactly 100
            // when read equals size; if size is 44 or less, the loop body never runs and nothing
            // is fed.
            long size = fd.getStatSize();
            encoder = new AudioEncoder();
            // A file shorter than 44 bytes makes readFully throw EOFException, an IOException that
            // ends up in the failure notice.
            in.readFully(new byte[WAV_HEADER]);
            // No percent is -1, so the first chunk always sends an update.
            int shown = -1;
            for (long read = WAV_HEADER; read < size; ) {
                // For a 100_044-byte file the chunks are 65_536 then 34_464 bytes, read goes 44,
                // 65_580, 100_044, and percent goes 65 (6_558_000 / 100_044) then 100.
                byte[] chunk = new byte[(int) Math.min(CHUNK, size - read)];
                in.readFully(chunk);
                encoder.feed(chunk);
                read += chunk.length;
                // Multiplying the long before dividing keeps precision and avoids int overflow on
                // large files.
                int percent = (int) (read * 100 / size);
                // One notification a percent: a long WAV has thousands of chunks.
                if (percent != shown) {
                    shown = percent;
                    ExportService.update(this, TEXT, percent);
                }
            }
        }
        // Runs after the try block has closed the stream, once every chunk has been fed.
        encoder.finish();
        // The name is fixed, so each export replaces the previous export.m4a.
        File file = new File(getExternalFilesDir(null), "export.m4a");
        MediaMuxer muxer = new MediaMuxer(file.getPath(),
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int track = muxer.addTrack(encoder.format());
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (AudioEncoder.Sample sample : encoder.samples()) {
            // One BufferInfo is reused; offset 0 and the array's length make each write cover the
            // whole sample.
            info.set(0, sample.data.length, sample.presentationUs, sample.flags);
            muxer.writeSampleData(track, ByteBuffer.wrap(sample.data), info);
        }
        // The file path is returned only after stop and release have closed the muxer.
        muxer.stop();
        muxer.release();
        return file;
    }
}
