package com.example.myplayer;

/**
 * Auto-generated file. Do not modify!
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "org.miplayer.pro";
  public static final String BUILD_TYPE = "debug";
  public static final String TMDB_API_KEY = "";
  public static final String API_BASE = "https://media-app.example/";
  public static final String SITE_URL = "https://media-app.example";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "3.0";
}
