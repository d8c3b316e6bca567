package com.facebook.react.uimanager;

/**
 * Stand-in for a shrunk app's API 29 helper (no registry serves it). ColorFilterTransformation
 * calls it before building its BlendMode filter; it has nothing to prepare.
 */
public final class B_2 {
  private B_2() {
  }

  public static void a() {
  }
}
