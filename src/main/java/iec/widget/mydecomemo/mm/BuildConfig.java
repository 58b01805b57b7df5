package iec.widget.mydecomemo.mm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
