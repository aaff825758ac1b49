/* STAND-IN for the licensing library's AESObfuscator: built by IntroActivity, used by nothing here. */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
