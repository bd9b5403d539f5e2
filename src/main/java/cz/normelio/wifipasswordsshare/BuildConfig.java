package cz.normelio.wifipasswordsshare;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
