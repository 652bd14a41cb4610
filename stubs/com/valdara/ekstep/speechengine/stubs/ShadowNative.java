// Stand-in for the native speech engine (JNI library valdara-ekstep-speechengine, not to be had here):
// a Robolectric shadow of Native that loads no library and recognises nothing. Its answer is computed
// from the line file and the recording: the line's text, its word count and the recording's length.
package com.valdara.ekstep.speechengine.stubs;

import com.valdara.ekstep.speechengine.sdk.Native;

import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Native.class)
public class ShadowNative {

    static final int UNREADABLE_RECORDING = 1;
    static final int NO_SPEECH = 422;

    /**
     * Robolectric runs this empty body in place of Native's static initializer, so nothing in that
     * initializer runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int sseProcess(String lineFilePath, String workDir, String recordingFile, String[] result) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(recordingFile))) {
            String text = new String(Files.readAllBytes(new File(lineFilePath).toPath())).trim();
            AudioFormat format = in.getFormat();
            long frames = in.readAllBytes().length / format.getFrameSize();
            JSONObject message = new JSONObject();
            message.put("text", text);
            message.put("words", text.isEmpty() ? 0 : text.split("\\s+").length);
            message.put("durationMs", (long) (frames * 1000 / format.getFrameRate()));
            result[0] = new JSONObject().put("errorCode", 0 == frames ? NO_SPEECH : 200).put("message", message).toString();
        } catch (Exception e) {
            return (UNREADABLE_RECORDING);
        }
        return (0);
    }
}
