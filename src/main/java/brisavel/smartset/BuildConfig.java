package brisavel.smartset;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
