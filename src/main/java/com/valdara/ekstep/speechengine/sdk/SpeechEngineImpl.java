/*
 * Implements the engine as a state machine that checks state at the start of every public call.
 * initLesson reads an encrypted lesson file, decrypts it, saves it under the work directory and
 * splits it into one file per line. Recording runs through AudioRecorder. processRecording passes
 * one line file, the temp directory and a WAV file to the native engine and parses its JSON reply,
 * returning to LESSON_INITED whether it succeeds or fails.
 */
package com.valdara.ekstep.speechengine.sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

final class SpeechEngineImpl implements SpeechEngine {

    private static final String TAG = SpeechEngineImpl.class.getSimpleName();
    /**
     * Number of line files written by the last initLesson; it bounds processRecording's lineIndex.
     */
    private int lessonLineCount;
    private Context context;
    private String workDirPath;
    private AudioRecorder recorder;
    private EngineState state = EngineState.UNINITED;

    @Override
    public void init(Context context, String workDir) throws SEException, InvalidStateException {
        switch (state) {
            case UNINITED:
                break;
            // Re-init from INITIED only replaces context and work path.
            case INITIED:
                break;
            // A loaded lesson's temp and base directories are removed under the old work path
            // before the new path is taken.
            case LESSON_INITED:
                WorkFiles.deleteRecursively(WorkFiles.getTempDir(workDirPath));
                WorkFiles.deleteRecursively(WorkFiles.getBaseDir(workDirPath));
                break;
            default:
                throw new InvalidStateException("Invalid state. Current state = " + state);
        }
        this.context = context;
        this.workDirPath = workDir;
        state = EngineState.INITIED;
    }

    @Override
    public void initLesson(String fileName) throws InvalidStateException, FileNotFoundException, IOException, InvalidOrCorruptMedatada {
        switch (state) {
            case INITIED:
                break;
            // Drops the previous lesson's files first; if a later step throws, the engine stays in
            // INITIED.
            case LESSON_INITED:
                WorkFiles.deleteRecursively(WorkFiles.getTempDir(workDirPath));
                WorkFiles.deleteRecursively(WorkFiles.getBaseDir(workDirPath));
                state = EngineState.INITIED;
                break;
            default:
                throw new InvalidStateException("Invalid state. Current state = " + state);
        }
        FileInputStream inputStream = new FileInputStream(fileName);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int len;
        byte[] buffer = new byte[1024];
        // The whole file is read into memory; read returns -1 at end, which ends the loop.
        while (0 < (len = inputStream.read(buffer))) {
            outputStream.write(buffer, 0, len);
        }
        inputStream.close();
        byte[] decryptedBytes = null;
        try {
            decryptedBytes = AesCipher.decrypt(outputStream.toByteArray());
        } catch (Exception e) {
            throw new InvalidOrCorruptMedatada();
        }
        // The plaintext is saved as the lesson file so it can be read back line by line.
        FileOutputStream fileOutputStream = new FileOutputStream(WorkFiles.getLessonFile(workDirPath));
        fileOutputStream.write(decryptedBytes);
        fileOutputStream.close();
        BufferedReader reader = new BufferedReader(new FileReader(WorkFiles.getLessonFile(workDirPath)));
        int lineNum = 0;
        String line;
        // Each line goes to its own file indexed from 0: a three-line lesson gives files .0, .1
        // and .2 and a count of 3, and an empty lesson gives 0.
        while (null != (line = reader.readLine())) {
            BufferedWriter writer = new BufferedWriter(new FileWriter(WorkFiles.getLineFile(workDirPath, lineNum)));
            writer.write(line);
            writer.close();
            lineNum++;
        }
        lessonLineCount = lineNum;
        reader.close();
        state = EngineState.LESSON_INITED;
    }

    @Override
    public int getLessonLinesCount() throws InvalidStateException {
        switch (state) {
            case LESSON_INITED:
                return (lessonLineCount);
            default:
                throw new InvalidStateException("Invalid state. Current state = " + state);
        }
    }

    @Override
    public void startRecording(String wavFile) throws SEException, InvalidStateException, FileNotFoundException, IOException {
        switch (state) {
            case LESSON_INITED:
                break;
            default:
                throw new InvalidStateException("Invalid state. Current state = " + state);
        }
        // The constructor creates or opens the WAV file and writes its header before recording
        // starts.
        recorder = new AudioRecorder(new File(wavFile));
        recorder.start();
        // Set only after start succeeds, so a failed start leaves the engine in LESSON_INITED.
        state = EngineState.RECORDING;

    }

    @Override
    public float getAudioLevel() throws SEException, InvalidStateException {
        switch (state) {
            case RECORDING:
                break;
            default:
                throw new InvalidStateException("Invalid state. Current state = " + state);
        }
        // Scales the 16-bit level to roughly 0 to 1; for example, a level of 16384 gives 0.5.
        return (recorder.getLevel() / 32768.0f);
    }

    @Override
    public void stopRecording(OnAudioRecordingCompleteListener onAudioRecordingCompleteListener) throws SEException, InvalidStateException {
        switch (state) {
            case RECORDING:
                break;
            default:
                throw new InvalidStateException("Invalid state. Current state = " + state);
        }
        // stop returns at once, and the recording thread finishes the WAV and calls the listener
        // later, so state is LESSON_INITED before the file is complete.
        recorder.stop(onAudioRecordingCompleteListener);
        state = EngineState.LESSON_INITED;
    }

    @Override
    public JSONObject processRecording(String wavFile, int lineIndex) throws SEException, InvalidStateException, FileNotFoundException, LineIndexOutOfBoundException {
        switch (state) {
            case LESSON_INITED:
                break;
            default:
                throw new InvalidStateException("Invalid state. Current state = " + state);
        }
        File audioFile = new File(wavFile);
        if (!audioFile.exists()) {
            throw new FileNotFoundException("File " + wavFile + " does not exists.");
        }
        // Valid indexes run from 0 to lessonLineCount - 1; with 5 lines, index 5 is rejected and
        // the message gives the range [0, 4].
        if (0 > lineIndex || lessonLineCount <= lineIndex) {
            throw new LineIndexOutOfBoundException("Specified line index out of range. Valid range: [0, " + (lessonLineCount - 1) + "]");
        }
        // PROCESSING refuses other calls while the native call runs; every exit below restores
        // LESSON_INITED.
        state = EngineState.PROCESSING;
        // A one-element array through which the result string comes back in slot 0.
        String result[] = {""};
        int res = Native.sseProcess(WorkFiles.getLineFile(workDirPath, lineIndex).getAbsolutePath(), WorkFiles.getTempDir(workDirPath).getAbsolutePath(), wavFile, result);
        if (0 != res) {
            state = EngineState.LESSON_INITED;
            throw new SEException("Error occurred. Error code = " + res);
        }
        JSONObject object = null;
        try {
            JSONObject jsonObject = new JSONObject(result[0]);
            // The reply must be JSON with errorCode 200 and a message object; anything else,
            // including malformed JSON, becomes the same parse SEException.
            if (200 != (res = jsonObject.getInt("errorCode"))) {
                throw new Exception("ErrorCode received = " + res);
            }
            object = jsonObject.getJSONObject("message");
        } catch (Exception e) {
            state = EngineState.LESSON_INITED;
            throw new SEException("Error occurred. Error while parsing result.");
        }
        state = EngineState.LESSON_INITED;
        return object;
    }

    /**
     * init and initLesson move through the first three stages; recording goes from LESSON_INITED
     * to RECORDING and back, and processing goes to PROCESSING and back.
     */
    private enum EngineState {
        UNINITED,
        INITIED,
        LESSON_INITED,
        RECORDING,
        PROCESSING,
        MIXING
    }
}
