/*
 * Runnable that shows the given tips as a toast through the SDK's AppUtils.showToast, with
 * QuMiActivity.getMcc() as the context; it holds only the text.
 */
package com.renriria.download;

import com.valneno.sdkoffer.AppUtils;
import com.valneno.sdkoffer.QuMiActivity;

/**
 * 显示广告的提示文字
 */
final class StateMessageTask implements Runnable {
    private final String tips;

    StateMessageTask(String tips) {
        this.tips = tips;
    }

    @Override
    public final void run() {
        AppUtils.showToast(QuMiActivity.getMcc(), tips);
    }
}
