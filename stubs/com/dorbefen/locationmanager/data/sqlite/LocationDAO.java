// Stand-in for the location library's location store: in-memory records, bounded by maxRecordsToPersist and maxDaysToPersist.
package com.dorbefen.locationmanager.data.sqlite;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LocationDAO {
    private final TSConfig config;
    private final LinkedList<LocationModel> records = new LinkedList<>();

    public LocationDAO(TSConfig config) { this.config = config; }

    /** Adds a record, then drops records beyond maxRecordsToPersist (oldest first) and older than maxDaysToPersist. */
    public synchronized boolean persist(TSLocation location) {
        int max = config.getMaxRecordsToPersist();
        if (max == 0) return false;
        records.add(new LocationModel(location));
        long oldest = System.currentTimeMillis() - config.getMaxDaysToPersist() * 86400000L;
        records.removeIf(m -> m.recordedAt < oldest);
        while (max > 0 && records.size() > max) records.removeFirst();
        return true;
    }

    public synchronized List<LocationModel> all() { return new ArrayList<>(records); }
    public synchronized int count() { return records.size(); }
    public synchronized void remove(LocationModel model) { records.remove(model); }
}
