package com.mopub.mobileads.base;

/**
 * The permission name is the same string in every Manifest class shown, whatever the package.
 */
public final class Manifest {
  public static final class permission {
    /** Permission to receive push notifications. */
    public static final String C2D_MESSAGE="com.peldarel.runner.permission.C2D_MESSAGE";
  }
}
