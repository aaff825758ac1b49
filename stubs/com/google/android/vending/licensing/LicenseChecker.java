/*
 * STAND-IN for the licensing library's LicenseChecker (not served by any registry). Its licence
 * server always refuses: every check answers dontAllow(Policy.NOT_LICENSED). No key is read.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(Policy.NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
