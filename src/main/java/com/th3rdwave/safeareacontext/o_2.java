/*
 * Enum of two constants, PADDING with ordinal 0 and MARGIN with ordinal 1.
 */
package com.th3rdwave.safeareacontext;

public enum o_2 {
  PADDING(),
  MARGIN()
}
