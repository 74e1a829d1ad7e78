/*
 * Holds MainActivity's Google Sign-In client and a flag marking an error resolution in progress.
 * onCreate has to run before signInToGoogle, because signInClient is only built there.
 * resolvingError survives activity recreation through the saved instance state.
 * ErrorDialogFragment shows a Play services error dialog and clears the flag when it is dismissed.
 * The other lifecycle hooks do nothing.
 */
package com.obvovel.cruisechefs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GoogleApiAvailability;

public class GoogleApi {

  private static final int REQUEST_RESOLVE_ERROR = 21001;
  private static final String TAG = "Google Api";

  private boolean resolvingError = false;

  private final MainActivity activity;
  private GoogleSignInClient signInClient;

  private boolean isAutoConnectEnabled = true;
  private boolean isConnected = false;

  private static final String DIALOG_ERROR = "dialog_error";
  private static final String STATE_RESOLVING_ERROR = "resolving_error";

  public GoogleApi(MainActivity nativeActivity) {
    activity = nativeActivity;

    // getPreferences uses this activity's own private file. If a key is missing, the field's
    // starting value is kept.
    SharedPreferences preferences = nativeActivity.getPreferences(Activity.MODE_PRIVATE);
    isAutoConnectEnabled = preferences.getBoolean("isAutoConnectEnabled", isAutoConnectEnabled);
    isConnected = preferences.getBoolean("isConnected", isConnected);
  }

  public void onCreate(Bundle savedInstanceState) {
    signInClient = GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN);
    // A fresh start with no saved Bundle always begins with resolvingError false.
    resolvingError = savedInstanceState != null
        && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
  }

  public void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(STATE_RESOLVING_ERROR, resolvingError);
  }

  public void onStart() {
  }

  public void onResume() {
  }

  public void onPause() {
  }

  public void onStop() {
  }

  public void onDestroy() {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  /**
   * The result comes back through the activity's onActivityResult with request code 14475.
   */
  public void signInToGoogle() {
    final Intent intent = signInClient.getSignInIntent();
    // Sign-in request code
    activity.startActivityForResult(intent, 14475);
  }

  /* Creates a fragment for an error message */
  private void showErrorDialog(int errorCode) {
    // Create a fragment for the error dialog
    ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
    // Pass the error that should be displayed
    Bundle args = new Bundle();
    args.putInt(DIALOG_ERROR, errorCode);
    dialogFragment.setArguments(args);
  }

  /* Called from ErrorDialogFragment when the dialog is dismissed. */
  public void onDialogDismissed() {
    resolvingError = false;
  }

  /* A fragment to display an error dialog */
  public class ErrorDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Get the error code and retrieve the appropriate dialog
      int errorCode = this.getArguments().getInt(DIALOG_ERROR);
      // REQUEST_RESOLVE_ERROR is the request code for any resolution activity the dialog starts.
      return GoogleApiAvailability.getInstance().getErrorDialog(
          getActivity(), errorCode,REQUEST_RESOLVE_ERROR);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      // Clears resolvingError so a later error can be handled.
      onDialogDismissed();
    }
  }
}
