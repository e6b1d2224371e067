/*
 * Declares the app's custom permission name as a string constant.
 */
package com.landavia.westerndoctorservice;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.landavia.westerndoctorservice.permission.JPUSH_MESSAGE";
  }
}
