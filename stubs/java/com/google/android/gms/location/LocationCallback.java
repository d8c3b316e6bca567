package com.google.android.gms.location;

/** Stand-in for the fused location callback (fused location needs Google Play services). */
public abstract class LocationCallback {
  /**
   * Only fixes arrive here; the Play services callback also gets availability changes through
   * onLocationAvailability, which this stub never sends.
   */
  public void onLocationResult(LocationResult result) {
  }
}
