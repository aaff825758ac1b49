/* STAND-IN for the licensing library's ServerManagedPolicy: holds nothing, since no server answers. */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
