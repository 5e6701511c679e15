package com.ixmezo.rtu5024;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.ixmezo.rtu5024";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.3.2";
  public static final String CLOUD_BACKUP_URL = "https://service.example/apps/ixmezo/backup.php";
  public static final boolean MANUAL_SMS = false;
  public static final String OFFLINE_VARIANT_URL = "";
}
