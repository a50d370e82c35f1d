package com.torvarix.mobilemap;

import go.Seq;

/**
 * First use of this class runs the static block once.
 */
public abstract class Mobilemap {
  static {
    Seq.touch(); // for loading the native library
    // Must follow Seq.touch(); this native method cannot link until the library is loaded.
    _init();
  }
  
  private Mobilemap() {} // uninstantiable
  
  // touch is called from other bound packages to initialize this package
  public static void touch() {}
  
  private static native void _init();
  
  public static final String ProfileName = "live";
  public static final long SchemaVersion = 2;
  public static native String version();
  
  // Rebuilds a file from the given token in the native library.
  public static native String reconstructFile(String token) throws Exception;
  
}
