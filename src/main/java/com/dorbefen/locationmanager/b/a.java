/*
 * Decides whether the app passes a check for the plugin registered in TSConfig, and loads plugin
 * classes by reflection. The check reads a digest from the app's manifest meta-data, recomputes
 * one with MessageDigest from the key and the package name, and compares them. If that fails, it
 * tests one bit of ApplicationInfo.flags. Results are cached in instance fields of a lazily
 * created shared instance returned by a(). Plugins are started through c, which calls a
 * Context-taking method on the named class and then a no-arg method on the object that call
 * returns.
 */
package com.dorbefen.locationmanager.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class a {
    private static final String c = Application.u("");
    private static final String d = Application.u("");
    private static final String e = Application.u("");
    /**
     * Maps a plugin id to the fully qualified class name that c loads; only id 1 is filled in.
     */
    private static final Map<Integer, String> b = new HashMap<>();
    private static a f;

    static {
        b.put(1, Application.u(""));
    }

    /**
     * Cached result of a(Context); once true it is never recomputed, while false is re-evaluated
     * on every call.
     */
    private Boolean g = false;
    /**
     * Cached result of b(Context); null means not computed yet, and a computed false is kept as
     * well.
     */
    private Boolean h = null;

    /**
     * Plugin id used both as a switch case label and as the key put into b.
     */
    public static final int a = 1;

    public a() {

    }

    /**
     * Checks f without a lock first and only enters the synchronized b() when the instance is
     * missing, which checks again before creating it.
     */
    public static a a() {
        if (f == null) {
            f = b();
        }
        return f;
    }
    private void a(String prefix, String packageName) {
        String message = prefix + Application.u("") + packageName;
        TSLog.logger.error(TSLog.error(message));
    }

    /**
     * Compares the digest stored in the manifest meta-data under the given key
     * with one computed from the key and the package name.
     */
    private boolean a(Context context, String key) {
        String packageName = context.getPackageName();
        // Read the digest from manifest metaData.
        String digest = b(context, key);
        // A key with no manifest entry fails at once and logs the key.
        if (digest == null) {
            a(Application.u("") + key, Application.u("") + key + Application.u(""));
            return false;
        }

        String algorithm = Application.u("");
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
        } catch (Exception exception) {
            a(Application.u("") + key, packageName);
            return false;
        }

        // The hashed text is the key, a separator, the package name and two more strings, so the
        // same key gives a different digest for each package.
        String input = key + Application.u("") + packageName + Application.u("") + Application.u("");
        try {
            byte[] inputDigest = messageDigest.digest(input.getBytes(Application.u("")));
            // Signum 1 makes the value non-negative even when the first digest byte has its high
            // bit set.
            BigInteger bigInt = new BigInteger(1, inputDigest);
            // The pattern embeds twice the digest length, for example 64 for a 32-byte digest,
            // between two strings from Application.u.
            String computed = String.format(Application.u("") + inputDigest.length * 2 + Application.u(""), bigInt);

            // Comparison ignores case, so the stored digest may use upper or lower case letters.
            if (computed.equalsIgnoreCase(digest)) {
                return true;
            }
        } catch (Exception exception) {
            // An encoding or format error is logged and then falls through to the mismatch report
            // below.
            TSLog.logger.error(TSLog.error(Application.u("")));
        }
        String message = Application.u("") + key;
        a(message, packageName);
        return false;
    }

    synchronized private static a b() {
        if (f == null) {
            f = new a();
        }
        return f;
    }

    private String b(Context context, String key) {
        ApplicationInfo ai;
        try {
            // GET_META_DATA is needed for ai.metaData to be filled in.
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException exception) {
            return null;
        }
        String value = ai.metaData.getString(key);
        if (value == null) { return null; }
        return value;
    }

    private boolean b(Context context) {
        if (h != null) { return h; }
        String packageName = context.getPackageName();
        boolean flagSet = false;
        try {
            // The flag mask is read reflectively from a static int field of ApplicationInfo; the
            // argument passed to getInt is ignored for a static field.
            Field flagField = ApplicationInfo.class.getDeclaredField(Application.u(""));
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(packageName, 0);

            // Any failure below leaves flagSet false, and that false is still cached in h.
            flagSet = (0 != (appinfo.flags & flagField.getInt(flagField)));

        } catch (PackageManager.NameNotFoundException exception) {
            // Unknown package: treated as flag not set.
        } catch (NoSuchFieldException exception) {
            TSLog.logger.error(TSLog.error(exception.getMessage()));
        } catch (IllegalAccessException exception) {
            TSLog.logger.error(TSLog.error(exception.getMessage()));
        }

        h = flagSet;
        return flagSet;
    }

    private void c(Context context, String pluginClass) {
        try {
            Class<?> clazz = Class.forName(pluginClass);
            // The first method must be public and take one Context; it is invoked with the Class
            // as receiver, which only works if it is static.
            Method factoryMethod = clazz.getMethod(Application.u(""), new Class[]{ Context.class });
            Method noArgMethod = clazz.getMethod(Application.u(""));
            // The object returned by the factory call receives the no-arg call.
            Object pluginInstance = factoryMethod.invoke(clazz, context);
            noArgMethod.invoke(pluginInstance);
        } catch (ClassNotFoundException exception) {
            Log.e(Application.u(""), exception.toString());
        } catch (NoSuchMethodException exception) {
            Log.e(Application.u(""), exception.toString());
        } catch (IllegalAccessException exception) {
            Log.e(Application.u(""), exception.toString());
        } catch (InvocationTargetException exception) {
            Log.e(Application.u(""), exception.toString());
        } catch (Exception exception) {
            // Every failure, including a null class name, is only logged and never rethrown.
            Log.e(Application.u(""), exception.toString());
        }
    }

    public void a(Context context, int pluginId ) {
        switch(pluginId) {
            case a:
                // Stores the constant a as the plugin for the event, then runs the check at once.
                TSConfig.getInstance(context).setPluginForEvent(a, Application.u(""));
                a(context);
                break;
        }
    }

    public void a(Context context, JSONObject plugins) {
        Iterator<String> it = plugins.keys();
        while(it.hasNext()) {
            String key = it.next();
            try {
                Integer pluginId = plugins.getInt(key);
                // An id with no entry in b yields null, which c catches and logs.
                String pluginClass = b.get(pluginId);
                c(context, pluginClass);
            } catch (JSONException exception) {
                // A non-integer value skips only that key; the loop goes on with the rest.
                TSLog.logger.debug(exception.getMessage(), exception);
                exception.printStackTrace();
            }
        }
    }

    public boolean a(Context context) {
        if (!g) {
            TSConfig config = TSConfig.getInstance(context);
            int pluginId = config.getPluginForEvent(Application.u(""));

            // A plugin is registered for this event
            if (pluginId > 0) {
                String pluginKey = null;
                switch(pluginId) {
                    case a:
                        pluginKey = Application.u("");
                        break;
                }
                // An id with no matching case leaves pluginKey null, so only the flag check below
                // can set g.
                if (pluginKey != null) {
                    g = a(context, pluginKey);
                }
            }
            if (!g && b(context)) {
                g = true;
            }
        }
        return g;
    }
}
