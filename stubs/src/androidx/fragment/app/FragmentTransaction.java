package androidx.fragment.app;

/** Stand-in for AndroidX fragment's FragmentTransaction, on the framework's. */
public class FragmentTransaction
{
	private final android.app.FragmentTransaction transaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) { this.transaction = transaction; }

	/**
	 * Accepts only DialogFragment; AndroidX's add takes any Fragment.
	 */
	public FragmentTransaction add(DialogFragment fragment, String tag) { transaction.add(fragment, tag); return this; }

	public int commitAllowingStateLoss() { return transaction.commitAllowingStateLoss(); }
}
