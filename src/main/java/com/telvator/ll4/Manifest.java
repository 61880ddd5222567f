package com.telvator.ll4;

/* Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  /**
   * Generated holder; the permission name uses the application ID, not this Java package.
   */
  public static final class permission {
    /** Permission name used for C2DM messages */
    public static final String C2D_MESSAGE = "com.telvator.llbwgoogfull.permission.C2D_MESSAGE";
  }
}
