package com.ObtaRel.DeAL;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
