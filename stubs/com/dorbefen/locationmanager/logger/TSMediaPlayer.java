// Stand-in for the location library's TSMediaPlayer: a short beep for an event, only with the config's debug on.
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import com.dorbefen.locationmanager.adapter.TSConfig;

public class TSMediaPlayer {
    private static final TSMediaPlayer INSTANCE = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() { return INSTANCE; }

    public void debug(Context context, String soundKey) {
        if (soundKey == null || soundKey.isEmpty() || !TSConfig.getInstance(context).getDebug()) return;
        TSLog.logger.debug("debug sound: " + soundKey);
        try {
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 50).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch (RuntimeException e) {
            TSLog.logger.warn("no tone: " + e);
        }
    }
}
