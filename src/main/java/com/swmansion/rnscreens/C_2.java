/*
 * Declares two callbacks, h and m, each receiving an F_2.b_2 event.
 */
package com.swmansion.rnscreens;

public interface C_2 {
    void h(F_2.b_2 event);
    void m(F_2.b_2 event);
}
