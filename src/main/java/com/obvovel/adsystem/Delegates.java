package com.obvovel.adsystem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of listeners. Plain ones are called at once on the caller's thread; thread-safe ones are
 * the game's and are called through AdSystem.AddCallback, so they follow its callback mode.
 */
public class Delegates<T> {
	public interface Action<T> {
		void perform(@NonNull T d);
	}

	private final List<T> delegates = new ArrayList<>();
	private final List<T> threadSafeDelegates = new ArrayList<>();

	public synchronized void Add(@Nullable T delegate) {
		if (delegate != null) delegates.add(delegate);
	}

	public synchronized void AddThreadSafe(@Nullable T delegate) {
		if (delegate != null) threadSafeDelegates.add(delegate);
	}

	public synchronized void Remove(@Nullable T delegate) {
		delegates.remove(delegate);
		threadSafeDelegates.remove(delegate);
	}

	public void ForEach(@NonNull final Action<T> action) {
		final List<T> direct;
		final List<T> threadSafe;
		synchronized (this) {
			direct = new ArrayList<>(delegates);
			threadSafe = new ArrayList<>(threadSafeDelegates);
		}
		for (final T delegate : direct) {
			action.perform(delegate);
		}
		for (final T delegate : threadSafe) {
			AdSystem.GetInstance().AddCallback(() -> action.perform(delegate));
		}
	}
}
