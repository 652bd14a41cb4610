/*
 * Callback run on the recording thread after the WAV file is finished.
 */
package com.valdara.ekstep.speechengine.sdk;

public interface OnAudioRecordingCompleteListener {
    void onAudioRecordingComplete();
}
