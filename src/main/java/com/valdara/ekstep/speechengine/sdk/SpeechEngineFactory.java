/*
 * Enum singleton holding one engine instance shared by all callers.
 */
package com.valdara.ekstep.speechengine.sdk;

public enum SpeechEngineFactory {

    INSTANCE;

    private SpeechEngine engine = new SpeechEngineImpl();

    private SpeechEngineFactory() {

    }

    public SpeechEngine getSpeechEngine() {
        return (engine);
    }
}
