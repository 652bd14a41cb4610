/*
 * Records 16-bit mono audio at 8000 Hz into a WAV file on a background thread. start builds the
 * AudioRecord and launches the thread. That thread reads 512-sample blocks, updates the level and
 * appends them through WavWriter until stop clears recordingThread. It then releases the recorder,
 * finishes the file and calls the listener stored by stop.
 */
package com.valdara.ekstep.speechengine.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

class AudioRecorder implements Runnable {

    /**
     * Volatile so the loop in run sees stop's null write; recording continues only while this
     * equals the running thread.
     */
    private volatile Thread recordingThread;
    private WavWriter wavWriter;
    private AudioRecord audioRecord;
    private short[] buffer;
    /**
     * Absolute value of the first sample of the latest block, read by getLevel from other threads.
     */
    private short level;
    private OnAudioRecordingCompleteListener completionListener = null;

    short getLevel() {
        return (level);
    }

    AudioRecorder(File destFile) throws FileNotFoundException, IOException {
        wavWriter = new WavWriter(destFile.getAbsolutePath(), 8000);
    }

    void start() throws SEException, IOException {
        int minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Holds 512 samples whatever minBufferSize is; minBufferSize only sizes the AudioRecord's
        // own buffer.
        buffer = new short[512];
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        if (AudioRecord.STATE_INITIALIZED != audioRecord.getState()) {
            audioRecord.release();
            // Finishing the writer closes the file the constructor opened, leaving a header with
            // zero data size.
            wavWriter.finish();
            throw new SEException("Error occurred. Audio recorder failed to initialize.");
        }
        recordingThread = new Thread(this, "PRD");
        recordingThread.start();
    }

    void stop(OnAudioRecordingCompleteListener listener) {
        // Set before the volatile write below, so run sees this listener once its loop exits.
        completionListener = listener;
        recordingThread = null;
    }

    @Override
    public void run() {
        try {
            // start already threw unless the state was initialized, so this normally passes at
            // once.
            while (AudioRecord.STATE_INITIALIZED != audioRecord.getState()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            audioRecord.startRecording();
            Thread currentThread = Thread.currentThread();
            while (recordingThread == currentThread) {
                try {
                    int readLen = audioRecord.read(buffer, 0, buffer.length);
                    // Only the first sample of each block sets the level.
                    level = (short) Math.abs(buffer[0]);
                    wavWriter.writeSamples(buffer, readLen);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
            // The recorder is released and the WAV finished before the listener fires, so the file
            // is complete when the callback runs.
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
            wavWriter.finish();
            if (null != completionListener) {
                completionListener.onAudioRecordingComplete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
