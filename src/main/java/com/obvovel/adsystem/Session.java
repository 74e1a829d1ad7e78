package com.obvovel.adsystem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A queue of requests on a connection, sent one at a time on the session's thread. A failed
 * request is tried again up to the retry count; then the listener hears of the failure. Each
 * request's key comes back with its result.
 */
public class Session {
	public interface Listener {
		void OnSessionUpdated(@NonNull String result, @Nullable Object key);
		void OnSessionFailed(@NonNull Error error, @Nullable Object key);

		/** Why a request failed: the HTTP status, or 0 when no server answered. */
		final class Error {
			public final int code;
			@NonNull public final String message;

			public Error(int code, @NonNull String message) {
				this.code = code;
				this.message = message;
			}

			@NonNull
			@Override
			public String toString() {
				return code + " " + message;
			}
		}
	}

	private static final int DEFAULT_RETRY_COUNT = 2;

	@NonNull private final Connection connection;
	@NonNull private final ExecutorService executor = Executors.newSingleThreadExecutor();
	@Nullable private volatile Listener listener = null;
	private volatile int retryCount = DEFAULT_RETRY_COUNT;

	Session(@NonNull Connection connection) {
		this.connection = connection;
	}

	public void SetListener(@Nullable Listener listener) {
		this.listener = listener;
	}

	/** A negative count means the default. */
	public void SetRetryCount(int retryCount) {
		this.retryCount = retryCount < 0 ? DEFAULT_RETRY_COUNT : retryCount;
	}

	public void Request(@NonNull final Request.Data data, @Nullable final Object key) {
		if (executor.isShutdown()) return;
		executor.execute(() -> {
			IOException failure = null;
			for (int attempt = 0; attempt <= retryCount && !executor.isShutdown(); attempt++) {
				try {
					String result = connection.Send(data.Body());
					Listener l = listener;
					if (l != null && !executor.isShutdown()) l.OnSessionUpdated(result, key);
					return;
				} catch (IOException e) {
					failure = e;
				}
			}
			Listener l = listener;
			if (l != null && failure != null && !executor.isShutdown()) {
				int code = failure instanceof Connection.HttpStatusException ? ((Connection.HttpStatusException) failure).status : 0;
				l.OnSessionFailed(new Listener.Error(code, String.valueOf(failure.getMessage())), key);
			}
		});
	}

	/** Drops the queued requests; no result reaches the listener after this. */
	public void Cancel() {
		executor.shutdownNow();
	}
}
