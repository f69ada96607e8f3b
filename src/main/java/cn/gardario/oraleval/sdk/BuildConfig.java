package cn.gardario.oraleval.sdk;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
