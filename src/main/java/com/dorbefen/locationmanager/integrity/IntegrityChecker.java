/*
 * Checks whether a key in the app's manifest metadata matches a digest built from an environment
 * label and the package name, and caches the outcome in static flags. isCompromised runs
 * checkSignature only while checkedOnce is false. checkSignature picks a label with the
 * class-presence probes, reads the key, marks the check done and compares digests, retrying once
 * with a shortened package name. On failure it logs and posts an ErrorReportTask, and resets
 * checkedOnce unless the app is debuggable, so the check runs again on the next call.
 * isCompromised returns true if the app is debuggable, or if the cached check passed with a key
 * present.
 */
package com.dorbefen.locationmanager.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorReportTask;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class IntegrityChecker {

    private static final String textA = Application.u("");
    private static final String textB =  Application.u("");
    private static final String textC =  Application.u("");
    private static final String textD =  Application.u("");
    private static final String textE =  Application.u("");
    private static final String textF =  Application.u("");
    private static final String textG =  Application.u("");
    private static final String textH =  Application.u("");
    private static final String textI =  Application.u("");
    private static final String textJ =  Application.u("");
    private static final String textK =  Application.u("");
    private static final String textL =  Application.u("");
    private static final String textM =  Application.u("");
    private static final String textN =  Application.u("");
    private static final String textO =  Application.u("");
    private static final String textQ =  Application.u("");
    private static final String textR =  Application.u("");
    private static final String textS =  Application.u("");
    private static final String textT =  Application.u("");

    /**
     * Final package-name segments that checkSignature may drop for a second digest attempt.
     */
    private static final List<String> knownSuffixes =
            Arrays.asList(new String[]{Application.u(""),
                    Application.u(""),
                    Application.u(""), Application.u(""),
                    Application.u(""), Application.u(""),
                    Application.u("")});

    private static boolean checkedOnce = false;  // used with cachedResult and hasMetaFlag
    private static boolean hasMetaFlag = false;  // used with cachedResult
    private static boolean cachedResult = false; // used with hasMetaFlag

    private static Handler mainHandler;

    /**
     * Created lazily on first use and then reused, so every posted task runs on the main looper.
     */
    public static Handler getHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Puts the separator only between parts, never before the first, so an empty list gives an
     * empty string and a one-part list gives that part alone.
     */
    private static String join(List<String> parts, String separator) {
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (String part : parts) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append(separator);
            }
            builder.append(part);
        }
        return builder.toString();
    }


    public static void verify(Context context) {
        IntegrityChecker.isCompromised(context);
    }

    /**
     * Builds a boxed log message from the error, the package name and the message, adding an extra
     * row for debuggable builds. The ErrorReportTask is posted to the main handler, so reporting
     * runs there rather than on the caller's thread.
     */
    private static void reportError(Context context, String error, String message) {
        StringBuffer buffer = new StringBuffer();
        String packageName = context.getPackageName();
        buffer.append(
                TSLog.header(
                        error + Application.u("") + packageName
                )
        );
        buffer.append(TSLog.boxRow(message));

        if (isDebuggable(context)) {
            buffer.append(
                    TSLog.boxRow(Application.u(""))
            );
        }
        buffer.append(Application.u(""));
        Log.e(Application.u(""), buffer.toString());

        // Posting queues the task and returns at once, so the caller gets its result before the
        // report runs.
        IntegrityChecker.getHandler().post(new ErrorReportTask(context, error, message));

    }

    /**
     * Class.forName also initializes a class it finds, so a probe can run that class's static
     * initializers.
     */
    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * Any mismatch, including a null digest from computeDigest, returns false; the caller then
     * tries the next candidate or reports failure.
     */
    private static boolean verifyDigest(
            String packageName,
            String environment,
            String expectedDigestHex
    ) {
        String input = environment + Application.u("") + packageName + Application.u("") + Application.u("");
        byte[] digestBytes = computeDigest(input);
        if (digestBytes != null) {
            // BigInteger(1, ...) reads the bytes as a non-negative magnitude, so a leading byte of
            // 0x80 or above does not produce a negative number. The width passed is twice the byte
            // count, for example 64 for a 32-byte digest. The comparison ignores case.
            String digestHex = String.format(Application.u("") + digestBytes.length * 2 + Application.u(""), new BigInteger(1, digestBytes));
            return digestHex.equalsIgnoreCase(expectedDigestHex);
        }
        return false;
    }

    private static boolean hasHookClasses() {
        return classExists(Application.u("")) || classExists(Application.u(""));
    }

    public static boolean isCompromised(Context context) {
        if (!checkedOnce) {
            cachedResult = checkSignature(context);
        }
        // Short-circuits on debuggable builds. Otherwise all three flags must hold, so a key match
        // is not enough unless readMetaKey found a key and the check was not reset.
        return isDebuggable(context) || (checkedOnce && cachedResult && hasMetaFlag);
    }

    /**
     * Resolves a class and two methods by name through reflection. It calls a factory that takes a
     * String, then a method that takes bytes on the object the factory returns. Every failure is
     * logged and gives null instead of throwing.
     */
    private static byte[] computeDigest(String input) {
        try {
            Class<?> providerClass = Class.forName(Application.u(""));

            Method factoryMethod =
                    providerClass.getMethod(Application.u(""), String.class);
            Method digestMethod =
                    providerClass.getMethod(Application.u(""), byte[].class);

            // The factory result is the instance the digest is computed on
            Object provider = factoryMethod.invoke(providerClass, Application.u(""));
            return (byte[]) digestMethod.invoke(provider, input.getBytes(Application.u("")));

        } catch (ClassNotFoundException e) {
            Log.e(Application.u(""), Application.u("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.u(""), Application.u("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.u(""), Application.u("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.u(""), Application.u("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.u(""), Application.u("") + e.getMessage());
        }

        return null;
    }

    private static boolean hasDebugClass() {
        return classExists(Application.u(""));
    }

    private static boolean hasRootClasses() {
        return classExists(Application.u("")) || classExists(Application.u(""));
    }

    /**
     * Reads a static int constant of ApplicationInfo by reflection and tests it against the app's
     * flags. If the field lookup or the package lookup fails, it answers false.
     */
    private static boolean isDebuggable(Context context) {
        String packageName = context.getPackageName();
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(packageName, 0);
            try {
                Field field = ApplicationInfo.class.getDeclaredField(Application.u(""));
                field.getInt(field);
                int FLAG_DEBUGGABLE = field.getInt(field);
                return (info.flags & FLAG_DEBUGGABLE) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException e) { /* no-op */ }
        return false;
    }

    private static boolean hasEmulatorClasses() {
        return classExists(Application.u("")) || classExists(Application.u(""));
    }

    /**
     * The probes run in a fixed order and the first match decides the label. Because the label
     * enters the digest input, a key only matches for the environment it was built for.
     */
    private static boolean checkSignature(Context context) {
        String environment;
        if (hasHookClasses()) {
            environment = Application.u("");
        } else if (hasEmulatorClasses()) {
            environment = Application.u("");
        } else if (hasRootClasses()) {
            environment = Application.u("");
        } else if (hasDebugClass()) {
            environment = Application.u("");
        } else {
            environment = Application.u("");
        }
        String packageName = context.getPackageName();
        String expectedDigestHex = readMetaKey(context);
        boolean isDebuggable = isDebuggable(context);
        // Runs after readMetaKey, so hasMetaFlag is already set for this pass. The two failure
        // branches below undo this mark for non-debuggable apps.
        markChecked();
        if (expectedDigestHex == null) {
            reportError(context, Application.u(""), Application.u(""));
            if (!isDebuggable) {
                checkedOnce = false;
            }
            return false;
        }
        try {
            if (verifyDigest(packageName, environment, expectedDigestHex)) {
                return true;
            }

            // Retry without the last package segment when it is one of the known suffixes.
            String[] parts = packageName.split(Application.u(""));
            String lastPart = parts[parts.length-1];
            if (knownSuffixes.contains(lastPart)) {
                String truncatedPackageName = join(Arrays.asList(Arrays.copyOf(parts, parts.length-1)), Application.u(""));
                if (verifyDigest(truncatedPackageName, environment, expectedDigestHex)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(Application.u(""), TSLog.error(Application.u("") + e.getMessage()));
        }

        reportError(context, Application.u(""), Application.u("") + expectedDigestHex);
        if (!isDebuggable) {
            checkedOnce = false;
        }
        return false;
    }

    /**
     * Checks two metadata keys in order, and the first one present wins. hasMetaFlag is set only
     * when a non-null string is found. It is never cleared afterwards.
     */
    private static String readMetaKey(Context context) {
        String key = null;
        PackageManager manager = context.getPackageManager();
        try {
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = info.metaData;
            // An app with no metadata at all returns null here without reporting. The caller then
            // reports the missing key itself.
            if (aBundle == null) return null;
            if (aBundle.containsKey(Application.u(""))) {
                key = aBundle.getString(Application.u(""));
            } else if (aBundle.containsKey(Application.u(""))) {
                key = aBundle.getString(Application.u(""));
            }
            if (key == null) {
                return null;
            }
            hasMetaFlag = true;   // only set if META key exists.
            return key;
        } catch (PackageManager.NameNotFoundException e) {
            reportError(context, Application.u(""), e.getMessage());
            return null;
        }
    }

    private static void markChecked() {
        checkedOnce = true;
    }
}
