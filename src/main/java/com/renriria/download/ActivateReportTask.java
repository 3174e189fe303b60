/*
 * Sends one activation report for an ad and, on a success reply, records the new activation count
 * and time in the qumiactan preferences. The request reuses the owner InstallCheckTask's URL
 * parameters and appends the ad id, activation count and track id. When the reply says points are
 * returned and the owner has a notifier, the new balance goes to the web page through
 * QuMiActivity.updatestate. A positive point value is then handed to PointDelayTask for a delayed
 * award on another thread.
 */
package com.renriria.download;

import android.os.Message;
import android.util.Log;

import com.valneno.sdkoffer.HttpUtils;
import com.valneno.sdkoffer.QuMiActivity;

import org.json.JSONException;
import org.json.JSONObject;

final class ActivateReportTask implements Runnable {
    final InstallCheckTask owner;
    private final int adId;
    private final String trackId;
    private final int activeCount;

    ActivateReportTask(InstallCheckTask owner, int adId, int activeCount, String trackId) {
        this.owner = owner;
        this.adId = adId;
        this.activeCount = activeCount;
        this.trackId = trackId;
    }

    @Override
    public final void run() {
        String urlParams = owner.urlParams;
        String result = HttpUtils.request("http://exp.offerwall.example/api/sdk/wallboard/stat/actived?", urlParams + "&ad_id=" + adId + "&active_count=" + activeCount + "&track_id=" + trackId + "&");

        // A null reply skips everything, so actcount and acttimeann stay as they were and nothing
        // is retried from here.
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                String state = jsonObject.getString("state");
                // The data field is read as a string and parsed again, so it must hold JSON text;
                // any missing key throws JSONException, which is only logged, and no preferences
                // are written.
                JSONObject jsonObjectData = new JSONObject(jsonObject.getString("data"));
                String returnPoint = jsonObjectData.getString("return_point");
                int balancePoint = jsonObjectData.getInt("balance_point");
                if (state.equalsIgnoreCase("success")) {
                    PrefStore pref = new PrefStore(owner.context, "qumiactan");
                    // Stores the count plus one, so a success reply to count 2 makes the next
                    // report send 3; acttimeann is the time that ActiveCheckTask and
                    // AdClickHandler compare against a 30 s gap.
                    pref.put(adId + "actcount", activeCount + 1);
                    pref.put(adId + "acttimeann", System.currentTimeMillis());
                    if (returnPoint.equalsIgnoreCase("true")) {
                        if (owner.notifier != null) {
                            Message message = new Message();
                            message.what = 0;
                            message.obj = "javascript:updatePoint(" + balancePoint + ")";
                            QuMiActivity.updatestate.sendMessage(message);
                            int point = jsonObjectData.getInt("point");
                            if (point > 0) {
                                String verifyCode = jsonObjectData.getString("verifycode");
                                new Thread(new PointDelayTask(this, balancePoint, point)).start();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    Log.i("激活积分奖励", "无需奖励积分 ");
                } else if (state.equalsIgnoreCase("error")) {
                    Log.i("qumi激活通知", "激活通知 失败 ");
                }
            } catch (JSONException e) {
                Log.i("激活通知时", "json错误");
            }
        }
    }
}
