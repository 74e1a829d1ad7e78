/*
 * Passes calls straight to the FirebaseCrashlytics singleton: collection consent, user id, typed
 * custom keys, breadcrumb logs and non-fatal exception reports. The Send methods make an Exception
 * here and rename its own stack frame, so a report is grouped under a name the caller gives.
 */
package com.obvovel.cruisechefs;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics{
    public native void nativeSetupJNI();

    /**
     * Turning collection on uploads reports already cached. Turning it off deletes them, so
     * nothing gathered earlier is sent later.
     */
    public void Init(boolean enabled) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
        if (enabled) {
            FirebaseCrashlytics.getInstance().sendUnsentReports();
        } else {
            FirebaseCrashlytics.getInstance().deleteUnsentReports();
        }
    }

    public void SetUserId(String id) {
        FirebaseCrashlytics.getInstance().setUserId(id);
    }

    public void SetParameter(String name, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(name, value);
    }

    public void SetParameter(String name, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(name, value);
    }

    public void SetParameter(String name, boolean value) {
        FirebaseCrashlytics.getInstance().setCustomKey(name, value);
    }

    public void SetParameter(String name, long value) {
        FirebaseCrashlytics.getInstance().setCustomKey(name, value);
    }

    public void SetParameter(String name, float value) {
        FirebaseCrashlytics.getInstance().setCustomKey(name, value);
    }

    public void SetParameter(String name, double value) {
        FirebaseCrashlytics.getInstance().setCustomKey(name, value);
    }

    public void Log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public void Send(String file, int line, String message)
    {
        String name = file + ":" + line;

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        Exception stack = new Exception(message);
        StackTraceElement[] stackTraceElements = stack.getStackTrace();
        for (int i=0; i<stackTraceElements.length; ++i) {
            if (stackTraceElements[i].getMethodName().equals("Send")) {
                stackTraceElements[i] = new StackTraceElement("", name, "", line);
                stack.setStackTrace(stackTraceElements);
                break;
            }
        }
        crashlytics.recordException(stack);
    }

    /**
     * Same as the other Send, except the matched frame keeps its class, file and line and only its
     * method name becomes name.
     */
    public void Send(String name, String message)
    {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        Exception stack = new Exception(message);
        StackTraceElement[] stackTraceElements = stack.getStackTrace();
        for (int i=0; i<stackTraceElements.length; ++i) {
            StackTraceElement element = stackTraceElements[i];
            if (element.getMethodName().equals("Send")) {
                stackTraceElements[i] = new StackTraceElement(element.getClassName(), name, element.getFileName(), element.getLineNumber());
                stack.setStackTrace(stackTraceElements);
                break;
            }
        }
        crashlytics.recordException(stack);
    }
}
