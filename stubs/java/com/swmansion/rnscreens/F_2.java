package com.swmansion.rnscreens;

/** Stand-in for a shrunk screens-library type whose nested event type C_2 names (no registry serves it). */
public class F_2 {
  /** The event type handed to C_2's callbacks. */
  public static class b_2 {
  }
}
