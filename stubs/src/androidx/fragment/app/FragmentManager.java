package androidx.fragment.app;

/** Stand-in for AndroidX fragment's FragmentManager, on the framework's. */
public class FragmentManager
{
	private final android.app.FragmentManager manager;

	FragmentManager(android.app.FragmentManager manager) { this.manager = manager; }

	public FragmentTransaction beginTransaction() { return new FragmentTransaction(manager.beginTransaction()); }
}
