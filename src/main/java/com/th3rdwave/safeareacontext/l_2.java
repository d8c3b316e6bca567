/*
 * Enum of three constants, OFF, ADDITIVE and MAXIMUM, with ordinals 0 to 2 in that order.
 */
package com.th3rdwave.safeareacontext;

public enum l_2 {
  OFF(),
  ADDITIVE(),
  MAXIMUM()
}
