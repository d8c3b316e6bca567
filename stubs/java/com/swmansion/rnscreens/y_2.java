package com.swmansion.rnscreens;

/** Stand-in for a shrunk screens-library type that the interfaces G_2 names (no registry serves it). */
public class y_2 {
}
