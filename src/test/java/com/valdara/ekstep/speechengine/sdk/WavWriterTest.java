/*
 * WavWriter is checked with more samples than its buffer holds: 10000, then 3 more, then
 * AudioRecord's negative error code, which must add nothing. After finish the file must be 44 + 2
 * × 10003 = 20050 bytes, with a RIFF size of 20042. The timeout fails the test if writing stalls.
 */
package com.valdara.ekstep.speechengine.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavWriterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 10000)
    public void writesMoreSamplesThanItsBufferHolds() throws Exception {
        short[] samples = new short[10000];
        for (int i = 0; i < samples.length; i++) {
            // i * 7 wraps once cast to short past i = 4681, so values vary across the whole range.
            samples[i] = (short) (i * 7);
        }
        File wav = tmp.newFile("long.wav");
        WavWriter writer = new WavWriter(wav.getPath(), 8000);
        writer.writeSamples(samples, samples.length);
        writer.writeSamples(samples, 3);
        writer.writeSamples(samples, AudioRecord.ERROR_INVALID_OPERATION);
        writer.finish();

        assertEquals(44 + 2 * 10003, wav.length());
        short[] written = SpeechEngineTest.samples(wav);
        assertEquals(36 + 2 * 10003, ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
        assertArrayEquals(samples, Arrays.copyOf(written, 10000));
        // The three extra samples are samples[0..2], so the last one written is samples[2], which
        // is 14.
        assertEquals(samples[2], written[10002]);
    }
}
