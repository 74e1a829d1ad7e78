package engine;

import com.obvovel.cruisechefs.Crashlytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for Crashlytics' native. */
@Implements(Crashlytics.class)
public class ShadowCrashlytics
{
	@Implementation protected void nativeSetupJNI() { Engine.log("Crashlytics.nativeSetupJNI"); }
}
