/*
 * Handles the installer's result for an update session in three ways. A pending user action
 * launches the confirmation screen. Success shows an up-to-date toast. Any other status becomes a
 * toast with a title and a reason.
 */
package com.obvovel.chefscore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import com.obvovel.cruisechefs.R;

/**
 * Takes the package installer's status broadcast for a committed update session: starts the
 * confirmation the installer asks for, and tells the user how the install ended.
 */
public class AppUpdater
{
	public static void handleInstallCommit(Context context, Intent intent)
	{
		// A missing status counts as STATUS_FAILURE, which no case below matches, so it gets the
		// unknown-error text.
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
		{
			// If this extra is absent, confirm is null and addFlags throws; the catch turns that,
			// like a failed start, into the failure toast.
			Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			try
			{
				// Starting an activity from a context that is not an activity requires a new task.
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(confirm);
			}
			catch (Exception e)
			{
				tell(context, R.string.app_updater_title_update_failed, context.getString(R.string.app_updater_msg_installer_ui_unavailable));
			}
			return;
		}
		if (status == PackageInstaller.STATUS_SUCCESS)
		{
			Toast.makeText(context, R.string.app_updater_title_up_to_date, Toast.LENGTH_LONG).show();
			return;
		}

		// Only an aborted install changes the title to canceled; every other failure keeps the
		// failed title.
		int title = R.string.app_updater_title_update_failed;
		int error;
		switch (status)
		{
			case PackageInstaller.STATUS_FAILURE_ABORTED: title = R.string.app_updater_title_update_canceled; error = R.string.app_updater_error_aborted; break;
			case PackageInstaller.STATUS_FAILURE_BLOCKED: error = R.string.app_updater_error_blocked; break;
			case PackageInstaller.STATUS_FAILURE_CONFLICT: error = R.string.app_updater_error_conflict; break;
			case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: error = R.string.app_updater_error_incompatible; break;
			case PackageInstaller.STATUS_FAILURE_INVALID: error = R.string.app_updater_error_invalid; break;
			case PackageInstaller.STATUS_FAILURE_STORAGE: error = R.string.app_updater_error_storage; break;
			default: error = R.string.app_updater_error_unknown; break;
		}
		// With a message from the installer, the raw-error format combines the reason with it;
		// without one, only the reason is shown.
		String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
		tell(context, title, message == null ? context.getString(error)
				: context.getString(R.string.app_updater_error_raw, context.getString(error), message));
	}

	private static void tell(Context context, int title, String message)
	{
		Toast.makeText(context, context.getString(title) + "\n" + message, Toast.LENGTH_LONG).show();
	}
}
