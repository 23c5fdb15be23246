// Stand-in for the location library's TSLocationCallback: receives tracked or requested locations.
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.location.TSLocation;

public interface TSLocationCallback {
    void onLocation(TSLocation location);
    void onError(int errorCode);
}
