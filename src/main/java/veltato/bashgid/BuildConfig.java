package veltato.bashgid;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
