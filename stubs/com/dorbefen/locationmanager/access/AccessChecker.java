// Stand-in for the location library's AccessChecker: answers with the plugin key check's own verdict (b.a), unchanged.
package com.dorbefen.locationmanager.access;

import android.content.Context;
import com.dorbefen.locationmanager.b.a;

public class AccessChecker {
    private static final AccessChecker INSTANCE = new AccessChecker();

    public static AccessChecker getInstance() { return INSTANCE; }

    public boolean isAllowed(Context context) { return a.a().a(context); }
}
