package engine;

import com.obvovel.chefscore.ChefsCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for ChefsCore's native. */
@Implements(ChefsCore.class)
public class ShadowChefsCore
{
	@Implementation protected void nativeSetupJNI() { Engine.log("ChefsCore.nativeSetupJNI"); }
}
