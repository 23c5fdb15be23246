// Stand-in for the location library's ErrorReportTask: reports a licence/integrity error to the library log, locally.
package com.dorbefen.locationmanager.util;

import android.content.Context;
import com.dorbefen.locationmanager.logger.TSLog;

public class ErrorReportTask implements Runnable {
    private final String error, message;

    public ErrorReportTask(Context context, String error, String message) {
        this.error = error;
        this.message = message;
    }

    @Override public void run() { TSLog.logger.error(TSLog.error(error + " " + message)); }
}
