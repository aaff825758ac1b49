/* STAND-IN for the licensing library's Policy: the reason constants IntroActivity reads. */
package com.google.android.vending.licensing;

public interface Policy {
    int LICENSED = 0;
    int NOT_LICENSED = 1;
    int RETRY = 2;
}
