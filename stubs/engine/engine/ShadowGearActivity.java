package engine;

import com.seldera.gear.GearActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in for GearActivity's native. */
@Implements(GearActivity.class)
public class ShadowGearActivity extends org.robolectric.shadows.ShadowActivity
{
	@Implementation protected static void setKillAppOnExit(boolean killOnExit) { Engine.log("GearActivity.setKillAppOnExit", killOnExit); }
}
