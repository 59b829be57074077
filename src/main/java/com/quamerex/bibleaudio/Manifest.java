/*
 * Exposes the package's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.quamerex.bibleaudio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.quamerex.bibleaudio.permission.C2D_MESSAGE";
    }
}
