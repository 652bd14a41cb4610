// The SDK's one short example: what an app does, from start to result, on a lesson and a reading that a user
// gives, in Robolectric as the Android host, with the microphone stand-in playing the reading. README.md runs it.
package com.valdara.ekstep.speechengine.example;

import com.valdara.ekstep.speechengine.sdk.SpeechEngine;
import com.valdara.ekstep.speechengine.sdk.SpeechEngineFactory;
import com.valdara.ekstep.speechengine.stubs.WavFileSource;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Robolectric supplies the Android classes, the application context given to init and the
 * ShadowAudioRecord the WAV source is installed in.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechEngineExample {

    @Test
    public void run() throws Exception {
        // Without -Dreading, new File(null) throws NullPointerException before the engine is
        // touched.
        File reading = new File(System.getProperty("reading"));
        // With no -Dline the first lesson line, index 0, is scored.
        int line = Integer.parseInt(System.getProperty("line", "0"));
        File workDir = new File("target", "example");
        workDir.mkdirs();

        SpeechEngine engine = SpeechEngineFactory.INSTANCE.getSpeechEngine();
        engine.init(RuntimeEnvironment.getApplication(), workDir.getPath());
        engine.initLesson(System.getProperty("lesson"));
        System.out.println("Lesson lines: " + engine.getLessonLinesCount());

        ShadowAudioRecord.setSource(new WavFileSource(reading));
        AudioInputStream in = AudioSystem.getAudioInputStream(reading);
        // Frames times 1000 over the frame rate: 16000 frames at 8000 a second give 2000 ms.
        long readingMs = (long) (in.getFrameLength() * 1000 / in.getFormat().getFrameRate());
        File recording = new File(workDir, "recording.wav");
        engine.startRecording(recording.getPath());
        for (int i = 0; i < 5; i++) {
            // Five waits of a fifth of the reading plus 20 ms (420 ms each for 2000 ms, 2100 in
            // all) outlast the reading, so all of it is played before stopping.
            Thread.sleep(readingMs / 5 + 20);
            System.out.println("Audio level: " + engine.getAudioLevel());
        }
        CountDownLatch complete = new CountDownLatch(1);
        // Stopping completes through the callback; waiting on the latch makes sure the WAV is
        // finished before its size is printed and it is processed.
        engine.stopRecording(complete::countDown);
        complete.await();
        System.out.println("Recorded " + recording + ": " + recording.length() + " bytes");
        System.out.println("Message for line " + line + ": " + engine.processRecording(recording.getPath(), line).toString(2));
    }
}
