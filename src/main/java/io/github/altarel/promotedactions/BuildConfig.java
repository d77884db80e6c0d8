package io.github.altarel.promotedactions;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "io.github.altarel.promotedactions";
  public static final String BUILD_TYPE = "debug";
}
