package com.google.android.gms.location;

/**
 * Stand-in for the fused single-fix request (fused location needs Google Play services): how old
 * a cached fix may be, and how long to wait for a new one.
 */
public final class CurrentLocationRequest {
  final long durationMillis;
  final long maxUpdateAgeMillis;

  private CurrentLocationRequest(Builder builder) {
    durationMillis = builder.durationMillis;
    maxUpdateAgeMillis = builder.maxUpdateAgeMillis;
  }

  public static final class Builder {
    private long durationMillis = Long.MAX_VALUE;
    private long maxUpdateAgeMillis = 60_000L;

    /** The GPS provider is the only one asked. */
    public Builder setPriority(int priority) {
      return this;
    }

    public Builder setDurationMillis(long durationMillis) {
      this.durationMillis = durationMillis;
      return this;
    }

    public Builder setMaxUpdateAgeMillis(long maxUpdateAgeMillis) {
      this.maxUpdateAgeMillis = maxUpdateAgeMillis;
      return this;
    }

    public CurrentLocationRequest build() {
      return new CurrentLocationRequest(this);
    }
  }
}
