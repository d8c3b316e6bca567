package com.google.android.gms.location;

/**
 * Stand-in for the fused location update request (fused location needs Google Play services):
 * the interval and distance the GPS provider is asked for.
 */
public final class LocationRequest {
  final long intervalMillis;
  final float minUpdateDistanceMeters;

  private LocationRequest(Builder builder) {
    intervalMillis = builder.intervalMillis;
    minUpdateDistanceMeters = builder.minUpdateDistanceMeters;
  }

  public static final class Builder {
    private final long intervalMillis;
    private float minUpdateDistanceMeters;

    /**
     * The priority is dropped here; the Play services builder keeps it as the request's priority.
     */
    public Builder(int priority, long intervalMillis) {
      this.intervalMillis = intervalMillis;
    }

    /** The platform provider has no fastest interval; the request interval governs. */
    public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
      return this;
    }

    public Builder setMinUpdateDistanceMeters(float minUpdateDistanceMeters) {
      this.minUpdateDistanceMeters = minUpdateDistanceMeters;
      return this;
    }

    /** The GPS provider delivers each fix as it comes. */
    public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
      return this;
    }

    public LocationRequest build() {
      return new LocationRequest(this);
    }
  }
}
