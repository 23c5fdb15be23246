// Stand-in for the location library's TSSyncCallback: result of BackgroundGeolocation.sync().
package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.data.LocationModel;
import java.util.List;

public interface TSSyncCallback {
    void onSuccess(List<LocationModel> locations);
    void onFailure(String error);
}
