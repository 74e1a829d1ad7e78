package androidx.fragment.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX fragment's FragmentActivity (its AAR needs resources that only Android's
 * Gradle plugin merges): the framework's Activity, whose fragments it manages.
 */
public class FragmentActivity extends Activity
{
	public FragmentManager getSupportFragmentManager() { return new FragmentManager(getFragmentManager()); }
}
