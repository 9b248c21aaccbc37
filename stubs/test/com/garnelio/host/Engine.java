package com.garnelio.host;

/**
 * What the app told the engine stand-in (stubs/native/phone_jni.c): its signals by name and its
 * other calls (setNetworkReachable 0|1, restartPhoneService, setOutputGain mode gain).
 */
public final class Engine {

    private Engine() {
    }

    /** The calls since the last read, one a line, oldest first; reading clears them. */
    public static native String told();
}
