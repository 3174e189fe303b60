/*
 * Delays the point award: it reads the per-package dur value from qumiads, replaces a negative
 * value with 1, and schedules PointAwardTask after dur plus 2 seconds, so a dur of 3 gives a 5000
 * ms delay.
 */
package com.renriria.download;

import java.util.Timer;

final class PointDelayTask implements Runnable {
    final ActivateReportTask owner;
    private final int point;
    private final int balancePoint;

    PointDelayTask(ActivateReportTask owner, int balancePoint, int point) {
        this.owner = owner;
        this.balancePoint = balancePoint;
        this.point = point;
    }

    @Override
    public final void run() {
        PrefStore pref = new PrefStore(owner.owner.context, "qumiads");
        int num = pref.getInt(owner.owner.packageName + "dur");
        if (num < 0) {
            num = 1;
        }
        new Timer().schedule(new PointAwardTask(this, balancePoint, this.point), (num + 2) * 1000);
    }
}
