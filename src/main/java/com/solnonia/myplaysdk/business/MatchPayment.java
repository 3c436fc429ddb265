/*
 * Runs purchases through the TWMGameCash payment flow as a process-wide singleton. payment first
 * gets an order number from MyplayService on an AsyncTask, then starts gameCash.pay on the main
 * thread with matchCallback. When a payment succeeds, the callback builds a JSON receipt from the
 * BillItem, uploads it, and reports success or failure to MyplaySdk from the server's result code.
 * Errors from the payment library are shown as an alert.
 */
package com.solnonia.myplaysdk.business;

import android.app.Activity;
import android.os.AsyncTask;

import com.solnonia.login.utils.L;
import com.solnonia.login.utils.LoginUtils;
import com.solnonia.myplaysdk.R;
import com.solnonia.myplaysdk.app.MyplaySdk;
import com.solnonia.myplaysdk.service.MyplayService;
import com.solnonia.pt.gamecashflow.TWMGameCash;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.Result;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchPayment {
    private static MatchPayment instance;

    private Activity activity;
    private TWMGameCash gameCash;
    private MyplayService mps;

    /**
     * The same callback serves pay and logout, so logout errors also reach onError.
     */
    TWMGameCash.GameCashCallback matchCallback = new TWMGameCash.GameCashCallback() {
        @Override
        public void onComplete(final BillItem billItem, final Result result) {
            // The receipt upload is network I/O, so it runs on its own thread. Results other than
            // PAY_SUCCESS are not reported; a failed upload reports a failed deal.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (result == Result.PAY_SUCCESS) {
                        try {
                            onSuccess(billItem);
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            MyplaySdk.getInstance().onDealFail(e.toString());
                        }
                    }
                }
            }).start();
        }

        // Builds the receipt from the BillItem fields plus the device locale under LANG. It
        // reports success only when the server answers "-100"; any other result passes resultDes
        // to onDealFail. A JSON or network failure propagates to run, which reports it as a failed
        // deal.
        private void onSuccess(BillItem billItem) throws JSONException, IOException {
            JSONObject receipt = new JSONObject();
            receipt.put("userId", billItem.getUserId());
            receipt.put("contentId", billItem.getContentId());
            receipt.put("contentPrice", billItem.getContentPrice());
            receipt.put("paidPrice", billItem.getPaidPrice());
            receipt.put("transNo", billItem.getTrans_no());
            receipt.put("payType", billItem.getPayType());
            receipt.put("status", billItem.getStatus());
            receipt.put("extraInfo", billItem.getExtraInfo());
            receipt.put("LANG", Device.getLocale().toString());

            String response = mps.uploadMatchReceipt(receipt);
            JSONObject jo = new JSONObject(response);
            String resultCode = jo.optString("result", "");
            String resultDes = jo.optString("resultDes", "");
            if (resultCode.equals("-100")) {
                MyplaySdk.getInstance().onDealSuccess(resultDes);
            } else {
                MyplaySdk.getInstance().onDealFail(resultDes);
            }
        }

        @Override
        public void onError(String errCode, String error_description) {
            // These errors give only an alert and a log line; no deal-failed callback is sent.
            LoginUtils.showAlert(activity, "ERROR", errCode + " " + error_description);
            L.e(errCode + " " + error_description);
        }
    };

    private MatchPayment(Activity activity) {
        this.activity = activity;

        mps = MyplayService.getInstance();
        gameCash = new TWMGameCash(activity);
        TWMGameCash.setGameCash(gameCash);
        // Staging mode follows the service host: any host whose name contains "stage" turns
        // staging on.
        boolean isStaging = mps.getHost().contains("stage");
        gameCash.setStaging(isStaging);
    }

    public static MatchPayment getInstance(Activity activity) {
        // Later calls ignore their activity argument and return the first instance, which keeps
        // the Activity it was built with.
        if (instance == null)
            instance = new MatchPayment(activity);
        return instance;
    }

    /**
     * The order lookup runs in doInBackground, while onPostExecute and onCancelled run on the main
     * thread, where pay starts or the failure is reported.
     */
    public void payment(final String productId) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String myplayOrderId = null;
                try {
                    JSONObject jo = mps.getGoogleOrderNo(productId);
                    String returnCode = jo.optString("result");

                    if (!"-100".equals(returnCode)) {
                        // A cancelled AsyncTask skips onPostExecute, so pay is reached only with
                        // an order number the server accepted; onCancelled reports a failed deal.
                        cancel(true);
                    } else {
                        myplayOrderId = jo.optString("resultDes");
                    }
                } catch (JSONException | IOException e) {
                    cancel(true);
                    e.printStackTrace();
                }
                return myplayOrderId;
            }

            @Override
            protected void onPostExecute(String orderId) {
                gameCash.pay(activity, productId, orderId, matchCallback);
            }

            @Override
            protected void onCancelled() {
                MyplaySdk.getInstance().onDealFail(activity.getString(R.string.getGoogleOrderNo_IOException));
            }
        }.execute();
    }

    public void logout() {
        gameCash.logout(activity, matchCallback);
    }

}
