package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the fused location client: fused location needs Google Play services on a device,
 * so this one is backed by android.location.LocationManager's GPS provider. Like the real client,
 * every call throws SecurityException without a location permission.
 */
public class FusedLocationProviderClient {
  private static final String PROVIDER = LocationManager.GPS_PROVIDER;

  private final Context context;
  private final LocationManager locationManager;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

  FusedLocationProviderClient(Context context) {
    this.context = context.getApplicationContext();
    this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
  }

  private void checkPermission() {
    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission");
    }
  }

  /** The provider's cached fix, or null when it has none. */
  public Task<Location> getLastLocation() {
    checkPermission();
    Task<Location> task = new Task<>();
    task.setResult(locationManager.getLastKnownLocation(PROVIDER));
    return task;
  }

  /**
   * A cached fix no older than the request allows, otherwise the next fix; null when none came
   * within the request's duration. The cancellation token is not used.
   */
  public Task<Location> getCurrentLocation(CurrentLocationRequest request, Object cancellationToken) {
    checkPermission();
    Task<Location> task = new Task<>();
    Location cached = locationManager.getLastKnownLocation(PROVIDER);
    if (cached != null && System.currentTimeMillis() - cached.getTime() <= request.maxUpdateAgeMillis) {
      task.setResult(cached);
      return task;
    }
    Runnable[] timeout = new Runnable[1];
    LocationListener listener = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        locationManager.removeUpdates(this);
        mainHandler.removeCallbacks(timeout[0]);
        task.setResult(location);
      }
    };
    timeout[0] = () -> {
      locationManager.removeUpdates(listener);
      task.setResult(null);
    };
    locationManager.requestLocationUpdates(PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
    if (request.durationMillis != Long.MAX_VALUE) {
      mainHandler.postDelayed(timeout[0], request.durationMillis);
    }
    return task;
  }

  /** Delivers each fix of the GPS provider to the callback on the given looper. */
  public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
    checkPermission();
    LocationListener listener = location ->
        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
    synchronized (listeners) {
      LocationListener previous = listeners.put(callback, listener);
      if (previous != null) locationManager.removeUpdates(previous);
    }
    locationManager.requestLocationUpdates(
        PROVIDER, request.intervalMillis, request.minUpdateDistanceMeters, listener, looper);
    // This task is already complete on return, while the Play services task completes only after
    // the service has taken the request; its success listeners still run later, posted to the main
    // thread.
    Task<Void> task = new Task<>();
    task.setResult(null);
    return task;
  }

  public Task<Void> removeLocationUpdates(LocationCallback callback) {
    LocationListener listener;
    synchronized (listeners) {
      listener = listeners.remove(callback);
    }
    if (listener != null) locationManager.removeUpdates(listener);
    Task<Void> task = new Task<>();
    task.setResult(null);
    return task;
  }
}
