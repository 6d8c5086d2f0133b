package ru.dorvivia.t_muzh_na_chas;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.dorvivia.t_muzh_na_chas";
  public static final String BUILD_TYPE = "release";
  // Fields from default config.
  public static final int VERSION_CODE = 161;
  public static final String VERSION_NAME = "3.3.2";
}
