/*
 * Single-method interface whose a() returns an androidx.fragment.app.o_2 instance.
 */
package com.swmansion.rnscreens;

import androidx.fragment.app.o_2;

public interface j_2 {
    o_2 a();
}
