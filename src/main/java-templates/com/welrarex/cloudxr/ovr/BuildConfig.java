package com.welrarex.cloudxr.ovr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.welrarex.cloudxr.quest";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "QUEST_SELF_PUBLIC_CLOUD_all_21100_26";

  public static final String FLAVOR_app = "QUEST_SELF_PUBLIC_CLOUD";

  public static final String FLAVOR_manufacturer = "_all";

  public static final String FLAVOR_version = "_21100_26";

  public static final int VERSION_CODE = 1105;

  public static final String VERSION_NAME = "v1.1.5";

  public static final String CustomUrl = "https://portal.example";

  public static final String CustomUrl_Test = "https://portal.example";

  public static final int customType = 6;

  public static final String baseUrl = "${baseUrl}";

  public static final String reportUrl = "${reportUrl}";
}
