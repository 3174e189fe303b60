/*
 * Polls as a Timer task until the ad's app shows up among recent tasks, then marks the ad
 * activated on the page and may start an activation report. A report needs the qumiads flag "in"
 * plus the package set to 1 and at least 10 s since the stored acttime. With QuMiConnect.dcflg
 * set, it also needs more than 30 s since the last acknowledged report.
 */
package com.renriria.download;

import android.os.Message;

import com.valneno.sdkoffer.QuMiActivity;
import com.valneno.sdkoffer.QuMiConnect;

import java.util.Timer;
import java.util.TimerTask;

final class ActiveCheckTask extends TimerTask {
    final InstallCheckTask owner;
    private final Timer timer;

    ActiveCheckTask(InstallCheckTask owner, Timer timer) {
        this.owner = owner;
        this.timer = timer;
    }

    @Override
    public final void run() {
        if (owner.isAppRunning(owner.packageName)) {
            PrefStore pref = new PrefStore(owner.context, "qumiactan");
            int actCount = pref.getInt(owner.adId + "actcount");
            long actTime = pref.getLong(owner.adId + "acttime");
            Message message = new Message();
            message.what = 0;
            message.obj = "javascript:updateState(" + owner.adId + ", 1)";
            QuMiActivity.updatestate.sendMessage(message);
            pref = new PrefStore(owner.context, "qumiads");
            if (pref.getInt("in" + owner.packageName) == 1 && System.currentTimeMillis() - actTime >= 10000) {
                pref = new PrefStore(owner.context, "qumiactan");
                // acttime is written before the report is sent, so another run within 10 s sends
                // nothing even if this report fails.
                pref.put(owner.adId + "acttime", System.currentTimeMillis());
                if (QuMiConnect.dcflg) {
                    pref = new PrefStore(owner.context, "qumiads");
                    pref.getInt(owner.packageName + "dur");
                    pref = new PrefStore(owner.context, "qumiactan");
                    if (System.currentTimeMillis() - pref.getLong(owner.adId + "acttimeann") > 30000) {
                        owner.reportActive(Integer.parseInt(owner.adId), actCount, owner.trackId);
                    }
                } else {
                    owner.reportActive(Integer.parseInt(owner.adId), actCount, owner.trackId);
                }
            }
            // The timer is cancelled after the first run that finds the app, whether or not a
            // report was sent; runs that do not find it leave the timer polling.
            this.timer.cancel();
        }
    }
}
