/*
 * Stand-in for Google Play services' Task: a task that is already completed, with a result or
 * with a failure. Listeners are always called on the main looper, also when they are added after
 * completion. Made by Tasks.forResult / Tasks.forException.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
	private final TResult result;
	private final Exception exception;

	Task(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
	}

	public boolean isSuccessful() {
		return exception == null;
	}

	public Exception getException() {
		return exception;
	}

	public TResult getResult() {
		// Here a failure throws IllegalStateException; Play services throws
		// RuntimeExecutionException.
		if (exception != null) throw new IllegalStateException(exception);
		return result;
	}

	public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
		if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
		return getResult();
	}

	public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
		return addOnCompleteListener(null, listener);
	}

	/** The listener is dropped when the activity is destroyed before it runs. */
	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		// Here dropped only once the activity is destroyed; Play services drops it at onStop.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (activity == null || !activity.isDestroyed()) listener.onComplete(this);
		});
		return this;
	}
}
