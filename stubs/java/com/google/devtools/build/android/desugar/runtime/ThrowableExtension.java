/*
 * Stand-in for the desugar runtime's ThrowableExtension (emitted by the Android build for old
 * minSdk levels, not served by any registry): on the JVM it prints the stack trace as Throwable does.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
