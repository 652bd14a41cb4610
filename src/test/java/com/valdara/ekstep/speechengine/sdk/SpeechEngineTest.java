/*
 * Tests drive one SpeechEngine through the order its calls need: init with a work folder,
 * initLesson with an AES-encrypted lesson, then recording or processRecording. The helpers build
 * the inputs: initLesson encrypts LINES, tone writes 8 kHz 16-bit mono WAVs, and samples reads
 * them back after checking that format. Recording tests feed the microphone through WavFileSource
 * in ShadowAudioRecord, and one test swaps in ShadowBusyAudioRecord so the microphone never opens.
 * The expected messages (text, word count, durationMs) match what ShadowNative computes from the
 * line file and the recording.
 */
package com.valdara.ekstep.speechengine.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Parcel;

import com.valdara.ekstep.speechengine.stubs.WavFileSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class SpeechEngineTest {

    static final String[] LINES = {"the cat sat", "on the mat", "and slept"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * init runs before every test, and init drops any loaded lesson (see
     * initAgainRemovesTheLessonsWorkFiles), so each test begins with no lesson.
     */
    final SpeechEngine engine = SpeechEngineFactory.INSTANCE.getSpeechEngine();
    String workDir;

    @Before
    public void init() throws Exception {
        workDir = tmp.newFolder("work").getPath();
        engine.init(RuntimeEnvironment.getApplication(), workDir);
    }

    void initLesson() throws Exception {
        // In the standard JDK providers, plain "AES" means ECB with PKCS5 padding, so the engine
        // must decrypt with that mode and the same 16-byte key; a file that is not encrypted this
        // way is refused.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"));
        File lesson = tmp.newFile("lesson.enc");
        Files.write(lesson.toPath(), cipher.doFinal(String.join("\n", LINES).getBytes()));
        engine.initLesson(lesson.getPath());
    }

    /** A 16-bit mono 8 kHz WAV of a 440 Hz tone, {@code count} samples long. */
    File tone(String name, int count) throws Exception {
        // Two little-endian bytes per sample; the 12000 amplitude stays inside the short range,
        // and 440 Hz at 8000 samples a second repeats about every 18 samples.
        byte[] bytes = new byte[count * 2];
        ByteBuffer samples = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            samples.putShort((short) (12000 * Math.sin(2 * Math.PI * 440 * i / 8000)));
        }
        File wav = tmp.newFile(name);
        // The frame length is the sample count, so count 0 gives a WAV with a header and no
        // samples, as used for empty.wav.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), new AudioFormat(8000, 16, 1, true, false), count),
                AudioFileFormat.Type.WAVE, wav);
        return (wav);
    }

    static short[] samples(File wav) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(wav);
        // The format is checked first, so a recording written in any other format fails here
        // rather than being misread; a 16-bit mono frame is exactly one short.
        assertEquals(new AudioFormat(8000, 16, 1, true, false).toString(), in.getFormat().toString());
        short[] samples = new short[(int) in.getFrameLength()];
        ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return (samples);
    }

    @Test
    public void initLessonWritesOneWorkFileALine() throws Exception {
        initLesson();
        assertEquals(LINES.length, engine.getLessonLinesCount());
        for (int i = 0; i < LINES.length; i++) {
            // Each line lands in its own work file holding the line exactly, with no trailing
            // newline.
            assertEquals(LINES[i], Files.readString(WorkFiles.getLineFile(workDir, i).toPath()));
        }
    }

    @Test
    public void refusesCallsOutOfOrderAndLessonsNotEncrypted() throws Exception {
        assertThrows(InvalidStateException.class, engine::getLessonLinesCount);
        File plain = tmp.newFile("plain.txt");
        Files.writeString(plain.toPath(), LINES[0]);
        // A plain text file fails decryption and is reported as InvalidOrCorruptMedatada.
        assertThrows(InvalidOrCorruptMedatada.class, () -> engine.initLesson(plain.getPath()));
        initLesson();
        // A failed initLesson after a good one leaves no lesson loaded, which is why the count
        // then throws again.
        assertThrows(InvalidOrCorruptMedatada.class, () -> engine.initLesson(plain.getPath()));
        assertThrows(InvalidStateException.class, engine::getLessonLinesCount);
    }

    @Test
    public void initAgainRemovesTheLessonsWorkFiles() throws Exception {
        initLesson();
        engine.init(RuntimeEnvironment.getApplication(), workDir);
        assertFalse(WorkFiles.getLessonFile(workDir).exists());
        assertFalse(WorkFiles.getLineFile(workDir, 0).exists());
        assertThrows(InvalidStateException.class, engine::getLessonLinesCount);
    }

    @Test
    public void recordsTheMicrophoneIntoAWav() throws Exception {
        initLesson();
        File tone = tone("tone.wav", 2000);
        ShadowAudioRecord.setSource(new WavFileSource(tone));
        File wav = new File(workDir, "reading.wav");
        CountDownLatch complete = new CountDownLatch(1);
        float level = 0;
        engine.startRecording(wav.getPath());
        try {
            // Polls up to 20 times 50 ms for a non-zero level; the 2000-sample tone lasts 250 ms,
            // so the extra 400 ms lets all of it and some silence be read.
            for (int i = 0; i < 20 && 0 == level; i++) {
                Thread.sleep(50);
                level = engine.getAudioLevel();
            }
            Thread.sleep(400);
        } finally {
            // Stopping in finally ends the recording even if a sleep is interrupted.
            engine.stopRecording(complete::countDown);
        }
        assertTrue(0 < level);
        assertTrue(complete.await(5, TimeUnit.SECONDS));
        // After stop no recording is in progress, so asking for the level is an invalid state.
        assertThrows(InvalidStateException.class, engine::getAudioLevel);

        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size at offset 4 must be the file length minus 8, and the data size at offset
        // 40 the length minus 44, so stop has to rewrite the 44-byte header with the final sizes.
        assertEquals(wav.length() - 8, header.getInt(4));
        assertEquals(wav.length() - 44, header.getInt(40));
        short[] recorded = samples(wav);
        assertTrue(recorded.length >= 2000);
        // The recording must begin with the tone sample for sample; anything after is the silence
        // WavFileSource plays once the file runs out.
        assertTrue(Arrays.equals(samples(tone), Arrays.copyOf(recorded, 2000)));
    }

    /** A microphone that is busy or not permitted: the AudioRecord never initializes. */
    @Implements(AudioRecord.class)
    public static class ShadowBusyAudioRecord {
        /**
         * A positive minimum buffer size lets the AudioRecord pass its size check, so the failure
         * comes only from native_setup below.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return (640);
        }

        /**
         * Returning ERROR from setup leaves the AudioRecord uninitialized; the parameter list has
         * to match AudioRecord's native_setup for the SDK Robolectric runs, or the method is not
         * shadowed.
         */
        @Implementation
        protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
                int format, int bufferSize, int[] session, Parcel source, long nativeRecord, int historyMs, int halFlags) {
            return (AudioRecord.ERROR);
        }
    }

    @Test
    @Config(shadows = ShadowBusyAudioRecord.class)
    public void startRecordingFailsWhenTheMicrophoneDoesNotOpen() throws Exception {
        initLesson();
        File wav = new File(workDir, "reading.wav");
        assertThrows(SEException.class, () -> engine.startRecording(wav.getPath()));
        assertThrows(InvalidStateException.class, engine::getAudioLevel);
        // The output file already holds a 44-byte header and no samples when the microphone fails
        // to open.
        assertEquals(44, wav.length());
    }

    @Test
    public void processRecordingReturnsTheEnginesMessageForTheLine() throws Exception {
        initLesson();
        JSONObject message = engine.processRecording(tone("said.wav", 4000).getPath(), 1);
        assertEquals(LINES[1], message.getString("text"));
        assertEquals(3, message.getInt("words"));
        assertEquals(500, message.getLong("durationMs"));
    }

    @Test
    public void processRecordingErrorsLeaveTheEngineReady() throws Exception {
        initLesson();
        String said = tone("said.wav", 800).getPath();
        // Valid indexes are 0 to 2, so LINES.length is the first one out of range.
        assertThrows(LineIndexOutOfBoundException.class, () -> engine.processRecording(said, LINES.length));
        assertThrows(FileNotFoundException.class, () -> engine.processRecording(workDir + "/none.wav", 0));
        File text = tmp.newFile("text.wav");
        Files.writeString(text.toPath(), LINES[0]);
        // A text file is not readable audio, so the engine reports an error code rather than a
        // message.
        String notAudio = assertThrows(SEException.class, () -> engine.processRecording(text.getPath(), 0)).getMessage();
        assertTrue(notAudio, notAudio.contains("Error code = "));
        // A WAV with no samples is readable but yields no usable result, which the engine reports
        // as an error in parsing the result.
        String noSamples = assertThrows(SEException.class, () -> engine.processRecording(tone("empty.wav", 0).getPath(), 0)).getMessage();
        assertTrue(noSamples, noSamples.contains("parsing result"));
        // After all these failures the same engine still processes a good recording, so no error
        // leaves it in a broken state.
        assertEquals(LINES[2], engine.processRecording(said, 2).getString("text"));
    }
}
