package com.google.android.play.core.integrity;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Play Integrity's IntegrityManager (needs Google Play on a device): the token is the
 * Base64 of the verdict's JSON, unsigned, for the app and the request's nonce.
 */
public class IntegrityManager
{
	private final String packageName;

	IntegrityManager(String packageName) { this.packageName = packageName; }

	public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request)
	{
		try {
			JSONObject verdict = new JSONObject()
					.put("requestDetails", new JSONObject().put("requestPackageName", packageName).put("nonce", request.nonce()))
					.put("appIntegrity", new JSONObject().put("appRecognitionVerdict", "UNEVALUATED"));
			return Tasks.forResult(new IntegrityTokenResponse(Base64.encodeToString(verdict.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
		} catch (Exception e) {
			return Tasks.forException(e);
		}
	}
}
