/*
 * Fires once from a Timer and passes the new balance and the earned points to the notifier of the
 * InstallCheckTask, reached through PointDelayTask and ActivateReportTask.
 */
package com.renriria.download;

import java.util.TimerTask;

final class PointAwardTask extends TimerTask {
    final PointDelayTask owner;
    private final int point;
    private final int balancePoint;

    PointAwardTask(PointDelayTask owner, int balancePoint, int point) {
        this.owner = owner;
        this.balancePoint = balancePoint;
        this.point = point;
    }

    @Override
    public final void run() {
        owner.owner.owner.notifier.earnedPoints(balancePoint, this.point);
    }
}
