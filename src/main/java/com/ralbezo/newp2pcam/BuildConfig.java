package com.ralbezo.newp2pcam;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
