package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX appcompat's AppCompatActivity (its AAR needs resources that only Android's
 * Gradle plugin merges): the framework's Activity, which has every member the code calls.
 */
public class AppCompatActivity extends Activity {
}
