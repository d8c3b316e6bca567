/*
 * Interface combining j_2 and C_2, adding accessors for an Activity, a ReactContext and a List,
 * plus methods taking an A_2.
 */
package com.swmansion.rnscreens;

import android.app.Activity;

import com.facebook.react.bridge.ReactContext;

import java.util.List;

public interface G_2 extends j_2, C_2 {
    y_2 d();

    boolean e();

    Activity f();

    List i();

    void j(A_2 screen);

    void k();

    void l(A_2 screen);

    ReactContext q();
}
