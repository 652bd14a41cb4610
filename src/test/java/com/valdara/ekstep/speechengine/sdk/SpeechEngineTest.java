package com.valdara.ekstep.speechengine.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechEngineTest {

    static final String[] LINES = {"the cat sat", "on the mat", "and slept"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final SpeechEngine engine = SpeechEngineFactory.INSTANCE.getSpeechEngine();
    String workDir;

    @Before
    public void init() throws Exception {
        workDir = tmp.newFolder("work").getPath();
        engine.init(RuntimeEnvironment.getApplication(), workDir);
    }

    void initLesson() throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"));
        File lesson = tmp.newFile("lesson.enc");
        Files.write(lesson.toPath(), cipher.doFinal(String.join("\n", LINES).getBytes()));
        engine.initLesson(lesson.getPath());
    }

    @Test
    public void initLessonWritesOneWorkFileALine() throws Exception {
        initLesson();
        assertEquals(LINES.length, engine.getLessonLinesCount());
        for (int i = 0; i < LINES.length; i++) {
            assertEquals(LINES[i], Files.readString(WorkFiles.getLineFile(workDir, i).toPath()));
        }
    }

    @Test
    public void refusesCallsOutOfOrderAndLessonsNotEncrypted() throws Exception {
        assertThrows(InvalidStateException.class, engine::getLessonLinesCount);
        File plain = tmp.newFile("plain.txt");
        Files.writeString(plain.toPath(), LINES[0]);
        assertThrows(InvalidOrCorruptMedatada.class, () -> engine.initLesson(plain.getPath()));
    }

    @Test
    public void initAgainRemovesTheLessonsWorkFiles() throws Exception {
        initLesson();
        engine.init(RuntimeEnvironment.getApplication(), workDir);
        assertFalse(WorkFiles.getLessonFile(workDir).exists());
        assertFalse(WorkFiles.getLineFile(workDir, 0).exists());
        assertThrows(InvalidStateException.class, engine::getLessonLinesCount);
    }
}
