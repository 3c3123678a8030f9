package com.lannora.watersporter;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
