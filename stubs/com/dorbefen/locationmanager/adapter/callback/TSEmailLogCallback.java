// Stand-in for the location library's TSEmailLogCallback: result of BackgroundGeolocation.emailLog().
package com.dorbefen.locationmanager.adapter.callback;

public interface TSEmailLogCallback {
    void onSuccess();
    void onFailure(String error);
}
