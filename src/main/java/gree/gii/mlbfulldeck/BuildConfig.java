package gree.gii.mlbfulldeck;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
