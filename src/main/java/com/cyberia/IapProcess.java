/*
 * Runs in-app payment through the Google Play billing service (API version 3) or through a web
 * payment page, and reports outcomes to the host callback held in Global. start binds the billing
 * service, and once it connects, every purchase the store still lists as owned is consumed. pay
 * records the order in _midData and asks the server through openThird whether a choice of method
 * is offered; it then shows a chooser or goes straight to payGoogle. The store's result returns
 * through onActivityResult with request code 1001 and is consumed, then posted to the server; the
 * web page returns with code 5678. Only one order is tracked at a time, since every step reads the
 * shared _midData.
 */
package com.cyberia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.bigkoo.alertview.AlertView;
import com.cyberia.common.Config;
import com.cyberia.common.Global;
import com.cyberia.data.Account;
import com.cyberia.data.local.LocalDataSource;
import com.cyberia.data.remote.RemoteDataSource;
import com.cyberia.data.remote.RemoteDataSourceCallback;
import com.cyberia.web.ILWebPayActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class IapProcess {
    /**
     * Set when the service connects and cleared when it disconnects; pay fails at once while this
     * is null.
     */
    private IInAppBillingService _service;

    /**
     * Order in progress. Each pay call replaces it, and payGoogle, onGooglePayResult and payMycard
     * read it later, often from other threads, so a second pay before the first completes
     * overwrites the first order's fields.
     */
    Data _midData;

    /**
     * Filled in stages: pay sets sku, customerId, serverId, addition (pay's reserve argument) and
     * account, payGoogle adds currency, and onGooglePayResult adds purchaseData and signature
     * before the server post.
     */
    class Data {
        String sku;
        String customerId;
        String serverId;
        String addition;
        Account account;
        String currency;
        String purchaseData;
        String signature;

        private Data() {}
    }

    private LocalDataSource _localDataSource;
    RemoteDataSource _remoteDataSource;

    private ServiceConnection _serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("Unicorn", "Google Billing connected");
            _service = IInAppBillingService.Stub.asInterface(service);

            try {
                // A null continuation token asks for the first page of owned inapp items.
                Bundle ownedItems = _service.getPurchases(3, Global.getInstance().getRootActivity().getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                Log.d("Unicorn", ownedItems.toString());

                // Response code 0 means the owned-items query succeeded; any other code only logs.
                if (response == 0) {
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    Log.d("Unicorn", "go google to find owned sku");
                    if (purchaseDataList == null) {
                        return ;
                    }

                    // Each listed purchase is consumed by its purchaseToken so that sku can be
                    // bought again; a record that fails to parse is skipped and the loop goes on
                    // with the rest.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String data = purchaseDataList.get(i);
                        Log.d("Unicorn", data);
                        try {
                            JSONObject json = new JSONObject(data);
                            String token = json.getString("purchaseToken");
                            _service.consumePurchase(3, Global.getInstance().getRootActivity().getPackageName(), token);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    Log.d("Unicorn", "not own sku");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("Unicorn", "Google Billing disconnected");
            _service = null;
        }
    };

    void start() {
        _localDataSource = LocalDataSource.getInstance(Global.getInstance().getRootActivity().getApplicationContext());
        _remoteDataSource = RemoteDataSource.getInstance(new Config(Global.getInstance().getRootActivity()));

        // The explicit package is needed because current Android versions refuse to bind a service
        // from an implicit intent; BIND_AUTO_CREATE starts the service if it is not running.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage( "com.android.vending");
        Global.getInstance().getRootActivity().bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE);
    }

    void destroy() {
        // Unbinds only after a connection has been made; _service is null before
        // onServiceConnected and after a disconnect.
        if (_service != null)
            Global.getInstance().getRootActivity().unbindService(_serviceConn);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code payGoogle passes to startIntentSenderForResult, and 5678 is the
        // one payMycard passes when opening ILWebPayActivity; other codes are ignored.
        if (requestCode == 1001) {
            onGooglePayResult(resultCode, data);
        } else if (requestCode == 5678) {
            String ord = data.getStringExtra("order");
            String sku = data.getStringExtra("sku");
            // For the web page, resultCode 0 is treated as success and any other value as failure.
            // The order extra is handed to the host as the reserve argument of onPaySuccess.
            if (resultCode == 0) {
                if (Global.getInstance().getSdkCB() != null)
                    Global.getInstance().getSdkCB().onPaySuccess(sku, ord);
            } else {
                if (Global.getInstance().getSdkCB() != null)
                    Global.getInstance().getSdkCB().onPayFailure(sku);
            }
        }
    }

    /**
     * price is only sent to the server check in openThird; the amount the store charges comes from
     * the sku's store listing.
     */
    void pay(String sku, String customerId, int price, String serverId, String reserve) {
        _midData = new Data();
        _midData.customerId = customerId;
        _midData.serverId = serverId;
        _midData.addition = reserve;
        _midData.sku = sku;
        _midData.account = _localDataSource.getCurAccount();
        // Without a saved account or a connected billing service, the order fails at once, before
        // any server call.
        if (_midData.account == null || _service == null) {
            Log.e("Unicorn", "have not current account or billing service not install");
            if (Global.getInstance().getSdkCB() != null)
                Global.getInstance().getSdkCB().onPayFailure(sku);
            return;
        }

        Global.getInstance().showLoading();
        // flag true means the server offers a choice of payment method. The callback may arrive
        // off the UI thread, so the chooser is posted to the UI thread, while payGoogle gets its
        // own thread because billing service calls are blocking binder calls.
        _remoteDataSource.openThird(_midData.account.getToken(), customerId, price, serverId, flag -> {
            Global.getInstance().hideLoading();
            if (flag) {
                Global.getInstance().getRootActivity().runOnUiThread(() -> selectPay());
            } else {
                new Thread(() -> payGoogle()).start();
            }
        });
    }

    private void selectPay() {
        AlertView alert = new AlertView("請選擇支付方式", null,
                "取消", null, new String[] {"Google", "Mycard"},
                Global.getInstance().getRootActivity(), AlertView.Style.ActionSheet, (o , position) -> {
                    // The handler treats -1 as the cancel button, and 0 and 1 as the two options
                    // in the array's order.
                    if (position == -1) {
                        if (Global.getInstance().getSdkCB() != null)
                            Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                    } else if (position == 0) {
                        new Thread(() -> payGoogle()).start();
                    } else if (position == 1) {
                        payMycard();
                    }
                }
        );
        alert.show();
    }

    /**
     * Must run off the UI thread. It looks up the sku's store details, stores the store currency
     * code in _midData, then requests a buy intent and launches it; the purchase outcome arrives
     * later in onActivityResult.
     */
    private void payGoogle() {
        ArrayList<String> itemIds = new ArrayList<>();
        itemIds.add(_midData.sku);

        Bundle skuDetails = new Bundle();
        skuDetails.putStringArrayList("ITEM_ID_LIST", itemIds);

        // get price
        try {
            Bundle skuItems = _service.getSkuDetails(3, Global.getInstance().getRootActivity().getPackageName(), "inapp", skuDetails);
            int response = skuItems.getInt("RESPONSE_CODE");
            Log.d("Unicorn",skuDetails.toString());
            Log.d("Unicorn",skuItems.toString());

            if (response == 0) {
                ArrayList<String> list = skuItems.getStringArrayList("DETAILS_LIST");
                // A null details list returns without calling onPayFailure, so the host hears
                // nothing for this order.
                if (list == null)
                    return ;

                if (list.size() == 0) {
                    Log.e("Unicorn", "have not sku in google");
                    if (Global.getInstance().getSdkCB() != null)
                        Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                    return;
                }
                // Each returned entry sets the currency and requests a buy intent for
                // _midData.sku; a missing JSON field throws and is reported as failure by the
                // catch below.
                for(String item : list) {
                    JSONObject json = new JSONObject(item);
                    String productId = json.getString("productId");
                    String type = json.getString("type");
                    String price = json.getString("price");
                    // price_amount_micros is the price times one million, e.g. "4990000" for 4.99;
                    // it is only logged here.
                    String micros = json.getString("price_amount_micros");
                    String currencyCode = json.getString("price_currency_code");
                    String title = json.getString("title");
                    String desc = json.getString("description");

                    Log.d("Unicorn", productId);
                    Log.d("Unicorn", type);
                    Log.d("Unicorn", price);
                    Log.d("Unicorn", micros);
                    Log.d("Unicorn", currencyCode);
                    Log.d("Unicorn", title);
                    Log.d("Unicorn", desc);

                    // Kept so that postGoogleToServer can send the store's currency along with the
                    // purchase.
                    _midData.currency = currencyCode;

                    // go pay
                    Bundle buyIntentBundle = _service.getBuyIntent(3, Global.getInstance().getRootActivity().getPackageName(), _midData.sku, "inapp", "");
                    // showGoogleStatus logs the meaning of this code; any non-zero code, e.g. 7
                    // when the sku is already owned, reports onPayFailure.
                    int resultCode = buyIntentBundle.getInt("RESPONSE_CODE");
                    showGoogleStatus(resultCode);
                    if (resultCode == 0) {
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        if (pendingIntent == null)
                            return;
                        // The empty Intent is the fill-in intent, and the three zeros leave all
                        // flags unchanged; the result comes back to ILSdk.onActivityResult with
                        // request code 1001.
                        Global.getInstance().getRootActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1001, new Intent(), 0, 0, 0);
                    } else {
                        if (Global.getInstance().getSdkCB() != null)
                            Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                    }
                }

            } else {
                if (Global.getInstance().getSdkCB() != null)
                    Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
            }
        } catch (Exception e) {
            // Any exception, including a RemoteException from the service or a JSONException from
            // a detail record, reports failure for the current sku.
            e.printStackTrace();
            if (Global.getInstance().getSdkCB() != null)
                Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
        }
    }

    /**
     * Parses the purchase record on the calling thread, then consumes and posts it to the server
     * on a new thread, because the billing call blocks.
     */
    private void onGooglePayResult(int resultCode, Intent data) {
        // Defaults to 0 when absent; this value is only logged and passed to showGoogleStatus,
        // while success is decided by resultCode.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Log.d("Unicorn", "code: " + responseCode);
        if (signature != null) {
            Log.d("Unicorn",signature);
            Log.d("Unicorn",purchaseData);
        }
        // If the purchase record fails to parse, the error is only printed and the host receives
        // neither success nor failure.
        if (resultCode == Activity.RESULT_OK) {
            try {
                JSONObject json = new JSONObject(purchaseData);
                String productId = json.getString("productId");
                String orderId = json.getString("orderId");
                String packageName = json.getString("packageName");
                long purchaseTime = json.getLong("purchaseTime");
                int purchaseState = json.getInt("purchaseState");
                String purchaseToken = json.getString("purchaseToken");

                Log.d("Unicorn", productId);
                Log.d("Unicorn", orderId);
                Log.d("Unicorn", packageName);
                Log.d("Unicorn", purchaseTime + "");
                Log.d("Unicorn", purchaseState + "");
                Log.d("Unicorn", purchaseToken);

                // Kept exactly as received, because postGoogleToServer sends the raw JSON and its
                // signature unchanged.
                _midData.purchaseData = purchaseData;
                _midData.signature = signature;

                new Thread(() -> {
                    // consume the product
                    try {
                        // Consumption comes before the server post so the sku can be bought again.
                        // If consumePurchase returns non-zero, the thread ends with no callback to
                        // the host, and showGoogleStatus here logs the purchase response code
                        // rather than nResponse.
                        int nResponse = _service.consumePurchase(3, Global.getInstance().getRootActivity().getPackageName(), purchaseToken);
                        showGoogleStatus(responseCode);
                        if (nResponse == 0) {
                            Global.getInstance().showLoading();
                            _remoteDataSource.postGoogleToServer(_midData.account.getToken(),
                                    _midData.customerId, _midData.serverId,
                                    _midData.addition, _midData.currency, _midData.purchaseData,
                                    _midData.signature, new RemoteDataSourceCallback.IPostToGoogleCB() {
                                        @Override
                                        public void onSuccess(String sku, String reserve) {
                                            // sku and reserve are taken from this callback's
                                            // arguments rather than from _midData.
                                            Global.getInstance().hideLoading();
                                            if (Global.getInstance().getSdkCB() != null)
                                                Global.getInstance().getSdkCB().onPaySuccess(sku, reserve);
                                        }

                                        // The loading indicator stays visible during the retry and
                                        // is hidden only when the retry finishes.
                                        @Override
                                        public void onFail() {
                                            // resend once if error
                                            _remoteDataSource.postGoogleToServer(_midData.account.getToken(),
                                                    _midData.customerId, _midData.serverId,
                                                    _midData.addition, _midData.currency, _midData.purchaseData,
                                                    _midData.signature, new RemoteDataSourceCallback.IPostToGoogleCB() {
                                                        @Override
                                                        public void onSuccess(String sku, String reserve) {
                                                            Global.getInstance().hideLoading();
                                                            if (Global.getInstance().getSdkCB() != null)
                                                                Global.getInstance().getSdkCB().onPaySuccess(sku, reserve);
                                                        }

                                                        @Override
                                                        public void onFail() {
                                                            // When the retry also fails, the loading indicator
                                                            // is hidden and the host gets onPayFailure for the
                                                            // sku in _midData.
                                                            Global.getInstance().hideLoading();
                                                            if (Global.getInstance().getSdkCB() != null)
                                                                Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                                                        }
                                                    });
                                        }
                                    });
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        if (Global.getInstance().getSdkCB() != null)
                            Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                    }
                }).start();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("Unicorn", "pay cancel");
            if (Global.getInstance().getSdkCB() != null)
                Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
        }
    }

    /**
     * Only logs a readable message for billing response codes 0 through 8; other codes log
     * nothing, and no code changes control flow.
     */
    private void showGoogleStatus(int code) {
        if (code == 0) {
            Log.d("Unicorn", "启动支付");
        } else if (code == 1) {
            Log.e("Unicorn", "用户取消支付");
        } else if (code == 2) {
            Log.e("Unicorn", "网络链接丢失");
        } else if (code == 3) {
            Log.e("Unicorn", "Billing API 版本不受所请求类型的支持");
        } else if (code == 4) {
            Log.e("Unicorn", "请求的商品不可以购买");
        } else if (code == 5) {
            Log.e("Unicorn", "向 API 提供的参数无效。此错误也可能说明应用未在 Google Play 中针对应用内购买结算正确签名或设置，或者在清单中没有所需的权限");
        } else if (code == 6) {
            Log.e("Unicorn", "API 操作期间发生致命错误");
        } else if (code == 7) {
            Log.e("Unicorn", "由于已经拥有该商品，购买失败");
        } else if (code == 8) {
            Log.e("Unicorn", "由于未拥有该商品，消耗失败");
        }
    }

    /**
     * Asks the server for a payment page URL, then opens it in ILWebPayActivity with request code
     * 5678. The sku and reserve go into extras named sku and order, the same names
     * onActivityResult reads from the returned data.
     */
    private void payMycard() {
        Global.getInstance().showLoading();
        _remoteDataSource.getMycardUrl(_midData.account.getToken(), _midData.sku,
                _midData.customerId,
                _midData.serverId ,_midData.addition, new RemoteDataSourceCallback.IGetMycardUrlCB() {
                    @Override
                    public void onSuccess(String sku, String reserve, String url) {
                        Global.getInstance().hideLoading();
                        // The server callback may not run on the UI thread, so starting the
                        // activity is posted to it.
                        Global.getInstance().getRootActivity().runOnUiThread(() -> {
                            Intent intent = new Intent();
                            intent.putExtra("url", url);
                            intent.putExtra("sku", sku);
                            intent.putExtra("order", reserve);

                            intent.setClass(Global.getInstance().getRootActivity(), ILWebPayActivity.class);
                            Global.getInstance().getRootActivity().startActivityForResult(intent, 5678);
                        });
                    }

                    @Override
                    public void onFail() {
                        Global.getInstance().hideLoading();
                        if (Global.getInstance().getSdkCB() != null)
                            Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                    }
                });
    }
}
