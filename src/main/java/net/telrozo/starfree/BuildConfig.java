package net.telrozo.starfree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
