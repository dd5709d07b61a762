package jp.co.belviren.WebAccessBiz;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
