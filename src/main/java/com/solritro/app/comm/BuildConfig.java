package com.solritro.app.comm;

/** Compile-time constants for Comm edition. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
