package com.obnezo.uncharted;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
