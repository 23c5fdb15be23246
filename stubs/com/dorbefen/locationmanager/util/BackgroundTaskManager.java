// Stand-in for the location library's BackgroundTaskManager: records, once per id, that a background task has ended (no keep-alive of its own).
package com.dorbefen.locationmanager.util;

import android.content.Context;
import com.dorbefen.locationmanager.logger.TSLog;
import java.util.HashSet;
import java.util.Set;

public class BackgroundTaskManager {
    private static final BackgroundTaskManager INSTANCE = new BackgroundTaskManager();
    private final Set<Integer> stopped = new HashSet<>();

    public static BackgroundTaskManager getInstance() { return INSTANCE; }

    /** Idempotent: a second stop of the same task id does nothing. */
    public synchronized void stopBackgroundTask(Context context, int taskId) {
        if (stopped.add(taskId)) TSLog.logger.debug("background task " + taskId + " stopped");
    }
}
