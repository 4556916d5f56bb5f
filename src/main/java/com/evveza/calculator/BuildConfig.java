package com.evveza.calculator;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
