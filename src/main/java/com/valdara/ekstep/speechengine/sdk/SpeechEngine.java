/*
 * Declares the engine lifecycle: init with a work directory, then initLesson to load lesson lines.
 * After that, a caller records audio and processes a recording against one line chosen by index. A
 * call made in the wrong order throws InvalidStateException, so callers must follow this sequence.
 */
package com.valdara.ekstep.speechengine.sdk;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;

public interface SpeechEngine {

    interface Progress {
        void onProgress(int progress);
    }

    void init(Context context, String workDirPath) throws SEException, InvalidStateException;

    void initLesson(String filePath) throws InvalidStateException, FileNotFoundException, IOException, InvalidOrCorruptMedatada;

    int getLessonLinesCount() throws InvalidStateException;

    void startRecording(String wavFile) throws SEException, InvalidStateException, FileNotFoundException, IOException;

    float getAudioLevel() throws SEException, InvalidStateException;

    void stopRecording(OnAudioRecordingCompleteListener onAudioRecordingCompleteListener) throws SEException, InvalidStateException;

    /**
     * @return the "message" object of the native engine's result
     */
    JSONObject processRecording(String wavFile, int lineIndex) throws SEException, InvalidStateException, FileNotFoundException, LineIndexOutOfBoundException;
}
