package com.landavia.westerndoctorservice;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
