package com.google.android.gms.appset;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/** Stand-in for Google Play services' AppSetIdClient (needs Play services on a device): one app set id per stand-in device. */
public class AppSetIdClient
{
	private static final String ID = UUID.randomUUID().toString();

	public Task<AppSetIdInfo> getAppSetIdInfo() { return Tasks.forResult(new AppSetIdInfo(ID)); }
}
