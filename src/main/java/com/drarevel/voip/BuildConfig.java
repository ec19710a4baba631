package com.drarevel.voip;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
