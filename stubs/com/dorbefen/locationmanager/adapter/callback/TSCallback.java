// Stand-in for the location library's TSCallback: result of BackgroundGeolocation.ready().
package com.dorbefen.locationmanager.adapter.callback;

public interface TSCallback {
    void onSuccess();
    void onFailure(String error);
}
