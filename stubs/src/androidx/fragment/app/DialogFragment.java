package androidx.fragment.app;

/**
 * Stand-in for AndroidX fragment's DialogFragment (its AAR needs resources that only Android's
 * Gradle plugin merges): the framework's DialogFragment, which has every member the code calls.
 */
public class DialogFragment extends android.app.DialogFragment
{
}
