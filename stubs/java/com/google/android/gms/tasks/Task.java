package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' Task (play-services-tasks is not on Maven Central): a result
 * that arrives once, its listeners called on the main thread as on a device.
 */
public class Task<T> {
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
  private final List<OnFailureListener> failureListeners = new ArrayList<>();
  private boolean complete;
  private T result;
  private Exception failure;

  public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    if (!complete) {
      successListeners.add(listener);
    } else if (failure == null) {
      T value = result;
      mainHandler.post(() -> listener.onSuccess(value));
    }
    return this;
  }

  public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
    if (!complete) {
      failureListeners.add(listener);
    } else if (failure != null) {
      Exception error = failure;
      mainHandler.post(() -> listener.onFailure(error));
    }
    return this;
  }

  /** Completes the task with a result; later calls are ignored. */
  public synchronized void setResult(T value) {
    // Play services' Task is completed through a TaskCompletionSource, whose setResult throws on a
    // second completion; this stub's Task completes itself and silently drops the second call.
    if (complete) return;
    complete = true;
    result = value;
    for (OnSuccessListener<? super T> listener : successListeners) {
      mainHandler.post(() -> listener.onSuccess(value));
    }
  }

  /** Completes the task with a failure; later calls are ignored. */
  public synchronized void setException(Exception error) {
    if (complete) return;
    complete = true;
    failure = error;
    for (OnFailureListener listener : failureListeners) {
      mainHandler.post(() -> listener.onFailure(error));
    }
  }
}
