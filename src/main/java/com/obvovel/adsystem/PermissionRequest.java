/*
 * Runs runtime permission requests one at a time. Callers use the lazily created singleton, whose
 * RequestPermission either starts a request or queues it. A started request may first pass through
 * an app-supplied rationale dialog. It then goes to a headless retained fragment that calls
 * requestPermissions and routes the system's answer back to OnResult. OnResult runs the matching
 * callback, and Next takes the following queued entry, skipping any already granted. The fragment
 * and the handler live in static fields, and the fragment sends a still-unsent request from
 * onResume.
 */
package com.obvovel.adsystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import org.junit.Assert;

public abstract class PermissionRequest
{
    /**
     * Returns the shared request instance, creating it on first use. AdSystem must already be initialized.
     */
    @CheckResult
    @NonNull
    public static PermissionRequest getPermissionRequest()
    {
        // Created on the first call; its constructor registers the handler and adds the fragment,
        // so later calls reuse both.
        if (reqInstance == null)
        {
            reqInstance = new PermissionRequestMarshmallow();
        }
        return reqInstance;
    }

    @TargetApi(23)
    public static class PermissionRequestMarshmallow extends PermissionRequest
    {
        /**
         * The handler is set before the fragment is added so that the fragment's first onResume
         * already has a handler to query; the commit only schedules the add, so the static
         * fragment field is filled later in onAttach.
         */
        public PermissionRequestMarshmallow()
        {
            Assert.assertNotNull(AdSystem.GetInstance());
            PermissionRequestFragment.setHandler(this);
            PermissionRequestFragment.createFragment(AdSystem.GetInstance().GetActivity());
        }

        @Override
        public void RequestPermission(@NonNull final String permission, @Nullable final Runnable onGranted, @Nullable final Runnable onDenied)
        {
            AdSystem ads = AdSystem.GetInstance();
            Assert.assertNotNull(ads);
            final Privacy privacy = AdSystem.GetInstance().GetPrivacy();
            Assert.assertNotNull(privacy);

            // Pairs the permission with both callbacks; the inner pair is (onGranted, onDenied),
            // and OnResult and Next read it in that order.
            final Pair<String, Pair<Runnable, Runnable>> thisReq = Pair.<String, Pair<Runnable, Runnable>>create(permission, Pair.create(onGranted, onDenied));

            // A null current means idle. Otherwise the entry waits in FIFO order, and duplicates
            // are not merged, so asking twice for one permission resolves twice in turn.
            if (current == null)
            {
                current = thisReq;
                Runnable req = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Clears the dialog flag before asking, so NextPermission exposes the
                        // permission again if the fragment cannot send the request yet.
                        dialogVisible = false;
                        RequestPermission_(permission);
                    }
                };
                // With a rationale to show and a listener set, the app's own dialog runs first.
                // Accept proceeds to the system request, and decline reports denial and moves on
                // to the queue.
                if (ads.GetActivity().shouldShowRequestPermissionRationale(permission) && privacy.GetPermissionDialogListener() != null)
                {
                    dialogVisible = true;
                    privacy.GetPermissionDialogListener().OnRequestPermissionDialog(permission, req, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            dialogVisible = false;
                            if (onDenied != null)
                                onDenied.run();
                            Next();
                        }
                    });
                }
                else
                {
                    req.run();
                }
            }
            else
            {
                queue.offer(thisReq);
            }
        }

        /**
         * An already granted permission resolves at once through OnResult without system UI.
         * Otherwise the return value of RequestS is ignored: if no fragment is resumed and idle,
         * the entry stays current until a resumed fragment picks it up through NextPermission.
         */
        private void RequestPermission_(@NonNull String permission)
        {
            AdSystem ads = AdSystem.GetInstance();
            Assert.assertNotNull(ads);
            if (ads.GetActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            {
                OnResult(permission, true);
            }
            else
            {
                PermissionRequestFragment.RequestS(permission);
            }
        }

        /**
         * Results for any permission other than the current one are ignored. The callback runs
         * while current is still set, so a RequestPermission made inside it is queued rather than
         * started, and Next then takes it up.
         */
        public void OnResult(String permission, boolean result)
        {
            if (current != null && permission.equals(current.first))
            {
                Runnable r = result ? current.second.first : current.second.second;
                if (r != null)
                    r.run();

                Next();
            }
        }

        /**
         * Poll returns null on an empty queue, which leaves current null and the handler idle.
         * Entries already granted run onGranted and the loop continues; the first entry that needs
         * a dialog or a system request ends the loop at break.
         */
        private void Next()
        {
            for(;;)
            {
                try
                {
                    current = queue.poll();
                }
                catch (NoSuchElementException e)
                {
                    current = null;
                }

                if (current != null)
                {
                    AdSystem ads = AdSystem.GetInstance();
                    Assert.assertNotNull(ads);
                    Privacy privacy = AdSystem.GetInstance().GetPrivacy();
                    Assert.assertNotNull(privacy);

                    if (ads.GetActivity().checkSelfPermission(current.first) == PackageManager.PERMISSION_GRANTED)
                    {
                        if(current.second.first != null)
                            current.second.first.run();
                        continue;
                    }

                    if (ads.GetActivity().shouldShowRequestPermissionRationale(current.first) && privacy.GetPermissionDialogListener() != null)
                    {
                        dialogVisible = true;
                        // Unlike the first request, these callbacks read the current field when
                        // they run instead of capturing the entry.
                        privacy.GetPermissionDialogListener().OnRequestPermissionDialog(current.first, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dialogVisible = false;
                                RequestPermission_(current.first);
                            }
                        }, new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dialogVisible = false;
                                if (current.second.second != null)
                                    current.second.second.run();
                                Next();
                            }
                        });
                    }
                    else
                    {
                        RequestPermission_(current.first);
                    }
                }

                break;
            }
        }

        /**
         * Returns null while the rationale dialog is open, so the fragment's onResume cannot send
         * the system request before the listener accepts.
         */
        @Nullable
        public String NextPermission()
        {
            return current != null && !dialogVisible ? current.first : null;
        }

        /**
         * FIFO of waiting entries, unbounded; current holds the entry being resolved.
         */
        @NonNull
        private Queue<Pair<String, Pair<Runnable, Runnable>>> queue = new LinkedList<>();
        @Nullable
        private Pair<String, Pair<Runnable, Runnable>> current = null;
        /**
         * True from showing the listener's dialog until either of its callbacks runs.
         */
        private boolean dialogVisible = false;
    }

    @TargetApi(23)
    public static class PermissionRequestFragment extends Fragment
    {
        /**
         * Adds a fragment with a tag and no view; it exists only to issue permission requests and
         * receive their results.
         */
        public static void createFragment(@NonNull Activity activity)
        {
            PermissionRequestFragment f = new PermissionRequestFragment();
            FragmentTransaction t = activity.getFragmentManager().beginTransaction();
            t.add(f, "AdSystemPermissionRequestFragment");
            t.commit();
        }

        public static void setHandler(@NonNull PermissionRequestMarshmallow h)
        {
            handler = h;
        }

        /**
         * Keeps a single registered instance: if another one was registered, it is removed, so
         * RequestS always targets the most recently attached fragment.
         */
        @Override
        public void onAttach(Context c)
        {
            super.onAttach(c);
            if (fragment != this)
            {
                if (fragment != null)
                {
                    FragmentTransaction t = getFragmentManager().beginTransaction();
                    t.remove(fragment);
                    t.commit();
                }

                fragment = this;
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Skips if a system request from this fragment still awaits its answer, so the user is
            // not prompted twice; the local variable shadows the field.
            if (handler != null && permission == null)
            {
                String permission = handler.NextPermission();
                if (permission != null)
                    Request(permission);
            }
        }

        @Override
        public void onActivityCreated(Bundle b)
        {
            super.onActivityCreated(b);
            // Retaining the instance keeps the same fragment, and its pending permission field,
            // across configuration changes of the activity.
            setRetainInstance(true);
        }

        @Override
        public void onDetach()
        {
            // Clears the static reference only if this is the registered instance, so detaching a
            // replaced instance does not drop the newer one.
            super.onDetach();

            if (fragment == this)
                fragment = null;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // Ignores answers to other request codes and answers that arrive with no request
            // pending here.
            if (handler == null || requestCode != REQUEST_CODE || permission == null)
                return;

            // An empty permissions array is reported to the handler as a denial.
            if (permissions.length == 0)
            {
                String perm = permission;
                // The field is cleared before calling the handler because OnResult may move on
                // through Next to Request on this same fragment, which refuses while a permission
                // is pending.
                permission = null;
                handler.OnResult(perm, false);
                return;
            }

            if (permissions[0].equals(permission))
            {
                String perm = permission;
                permission = null;
                handler.OnResult(perm, grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }

        /**
         * False when no fragment is registered or when Request refuses.
         */
        static public boolean RequestS(@NonNull String permission)
        {
            return fragment != null && fragment.Request(permission);
        }

        /**
         * Sends only when the fragment is resumed and has nothing pending; true means the system
         * request was issued and the answer will come to onRequestPermissionsResult.
         */
        public boolean Request(@NonNull String p)
        {
            if (!isResumed())
                return false;

            if (permission != null)
                return false;

            permission = p;
            requestPermissions(new String[] {permission}, REQUEST_CODE);
            return true;
        }

        @Nullable
        static PermissionRequestFragment fragment;
        /**
         * Tags this fragment's requests; answers carrying any other code are ignored.
         */
        private static int REQUEST_CODE = 15867;
        @Nullable
        private static PermissionRequestMarshmallow handler;
        /**
         * The permission awaiting the system's answer, or null when none is pending.
         */
        @Nullable
        private String permission = null;
    }

    /**
     * Grants without asking: onGranted runs at once and onDenied never runs. Its private
     * constructor allows instances only from inside PermissionRequest.
     */
    public static class PermissionRequestBase extends PermissionRequest
    {
        private PermissionRequestBase()
        {
        }

        @Override
        public void RequestPermission(@NonNull String permission, @Nullable Runnable onGranted, @Nullable Runnable onDenied)
        {
            if (onGranted != null)
                onGranted.run();
        }
    }

    /**
     * The implementer must eventually run onAccept or onDecline; until one runs, current stays
     * set, NextPermission returns null, and every later request waits in the queue.
     */
    public interface DialogListener
    {
        void OnRequestPermissionDialog(String permission, Runnable onAccept, Runnable onDecline);
    }

    @Nullable
    private static PermissionRequest reqInstance;

    public abstract void RequestPermission(@NonNull String permission, @Nullable Runnable onGranted, @Nullable Runnable onDenied);
}
