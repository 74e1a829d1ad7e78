package engine;

import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the absent native engine (game logic, renderer, JNI library): its shadows log each
 * native call with its arguments under the tag "Engine" and return a plain default.
 */
public final class Engine
{
	public static final String TAG = "Engine";

	private Engine() { }

	public static void log(String call, Object... args)
	{
		StringBuilder line = new StringBuilder(call).append('(');
		for(int i = 0; i < args.length; i++){
			Object a = args[i];
			if(i > 0) line.append(", ");
			if(a instanceof byte[]) line.append(new String((byte[]) a, java.nio.charset.StandardCharsets.UTF_8));
			else if(a instanceof float[]) line.append(Arrays.toString((float[]) a));
			else if(a instanceof Object[]) line.append(Arrays.toString((Object[]) a));
			else line.append(a);
		}
		Log.i(TAG, line.append(')').toString());
	}
}
