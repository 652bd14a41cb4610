// Stand-in for the microphone (a device): under Robolectric it plays a WAV file's 16-bit mono samples
// into AudioRecord at 8000 samples a second, then silence. Install it with ShadowAudioRecord.setSource(...).
package com.valdara.ekstep.speechengine.stubs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.ShadowAudioRecord;

public final class WavFileSource implements ShadowAudioRecord.AudioRecordSource {

    private static final int SAMPLE_RATE = 8000;
    private final short[] samples;
    private long startNanos;
    private int played;

    public WavFileSource(File wavFile) throws Exception {
        byte[] bytes = AudioSystem.getAudioInputStream(wavFile).readAllBytes();
        samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        if (0 == played) {
            startNanos = System.nanoTime();
        }
        long dueNanos = startNanos + (played + sizeInShorts) * 1_000_000_000L / SAMPLE_RATE;
        // isBlocking is ignored: this source always sleeps until the samples are due and returns
        // the full size, whereas AudioRecord in non-blocking mode returns at once with what is
        // available.
        try {
            Thread.sleep(Math.max(0, (dueNanos - System.nanoTime()) / 1_000_000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
        int fromFile = Math.max(0, Math.min(sizeInShorts, samples.length - played));
        System.arraycopy(samples, Math.min(played, samples.length), audioData, offsetInShorts, fromFile);
        played += sizeInShorts;
        return (sizeInShorts);
    }
}
