/*
 * Sends the app's account and payment requests to the configured server and reports each result
 * through a listener from RemoteDataSourceCallback. Each public method builds a JSON body, creates
 * a new OkHttp client with 10-second timeouts, posts to a path under the server URL and enqueues
 * the call. The login-style methods (third-party, email login, register, token refresh) share
 * procLoginResult, which turns a reply into an Account. The other methods read the reply
 * themselves in the same way: HTTP 200, then a JSON field c equal to 0, then data under d.
 * Listeners run on OkHttp's background thread, not the caller's.
 */
package com.cyberia.data.remote;

import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import com.cyberia.common.Config;
import com.cyberia.data.Account;
import com.cyberia.utils.Utility;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDataSource {
    /**
     * Content type used for every request body.
     */
    private final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Supplies the app id, app key and server URL. It is fixed when the single instance is
     * created.
     */
    private Config _config;
    private static volatile RemoteDataSource INSTANCE;

    private RemoteDataSource(Config config) {
        this._config = config;
    }

    /**
     * Only the Config from the first call is kept. Later calls return the existing instance even
     * if they pass a different Config.
     */
    public static RemoteDataSource getInstance(Config config) {
        if (INSTANCE == null) {
            synchronized (RemoteDataSource.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RemoteDataSource(config);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Signs the parameters by MD5 over appId + uid + nickname + type + deviceId + appKey. For
     * example, "10", "u1", "n", 2, "d", "k" hashes "10u1n2dk".
     */
    public void doThirdPartyLogin(String uid, String nickname, int type, String deviceId, RemoteDataSourceCallback.ILoginCB callback) {
        String sign = Utility.md5encode(_config.getAppId() + uid + nickname + type + deviceId + _config.getAppKey());

        // 沒有uid就失敗
        if (uid.isEmpty()) {
            // The sign is already computed before this check. A null uid throws here instead of
            // reaching onFailure, so uid must be non-null.
            callback.onFailure();
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("app_id", _config.getAppId());
            json.put("third_party_id", uid);
            json.put("third_party_name", nickname);
            json.put("third_party_type", type);
            json.put("device_id", deviceId);
            json.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A new client is built on every call, so no connection pool or settings are shared
        // between requests.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(JSON, json.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(_config.getServerUrl() + "/app_user/login_third");
        builder.post(body);

        Log.d("Unicorn", "url: " + _config.getServerUrl() + "/app_user/login_third" + ", body: " + json.toString());
        Request request = builder.build();
        Call call = client.newCall(request);

        // enqueue returns at once. Exactly one of the two methods below runs later on an OkHttp
        // worker thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("Unicorn", "exception: " + e.getMessage());
                callback.onFailure();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                // string() reads the whole body. It can be read only once, so the value is kept in
                // a local.
                if (response.body() != null) {
                    String body = response.body().string();
                    Log.d("Unicorn", "code: " + code);
                    // The status code and raw body go to the shared parser, which decides between
                    // onSuccess and onFailure.
                    procLoginResult(code, body, callback);
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * The body carries only the app id and the sign. The email and password travel in the
     * Authorization header.
     */
    public void doEmailLogin(String email, String password, RemoteDataSourceCallback.ILoginCB callback) {
        // Signed as appId + email + password + appKey, e.g. "10", "a@b", "pw", "k" hashes
        // "10a@bpwk".
        String sign = Utility.md5encode(_config.getAppId() + email + password + _config.getAppKey());

        JSONObject json = new JSONObject();
        try {
            json.put("app_id", _config.getAppId());
            json.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(JSON, json.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(_config.getServerUrl() + "/app_user/login");
        // The Basic value is Base64 of "email:password", e.g. of "a@b:pw".
        builder.addHeader("Authorization", "Basic " + Utility.b64encode(email + ":" + password));
        builder.post(body);

        Log.d("Unicorn", "url: " + _config.getServerUrl() + "/app_user/login" + ", body: " + json.toString());
        Request request = builder.build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("Unicorn", "exception: " + e.getMessage());
                callback.onFailure();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                if (response.body()!=null) {
                    String body = response.body().string();
                    Log.d("Unicorn", "code: " + code);
                    procLoginResult(code, body, callback);
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Sends an empty JSON object, "{}", and identifies the account only by the bearer token. A
     * successful reply is parsed into a fresh Account exactly like a login.
     */
    public void doRefreshToken(String token, RemoteDataSourceCallback.ILoginCB callback) {
        JSONObject json = new JSONObject();
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(JSON, json.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(_config.getServerUrl() + "/app_user/refresh_token");
        builder.addHeader("Authorization", "Bearer " + token);
        builder.post(body);

        Log.d("Unicorn", "url: " + _config.getServerUrl() + "/app_user/refresh_token" + ", body: " + json.toString());
        Request request = builder.build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("Unicorn", "exception: " + e.getMessage());
                callback.onFailure();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                if (response.body() != null) {
                    String body = response.body().string();
                    Log.d("Unicorn", "code: " + code);
                    procLoginResult(code, body, callback);
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Same request shape and signing as doEmailLogin, posted to the registration path. A
     * successful reply is parsed into an Account like a login.
     */
    public void doEmailRegist(String email, String password, RemoteDataSourceCallback.ILoginCB callback) {
        String sign = Utility.md5encode(_config.getAppId() + email + password + _config.getAppKey());

        JSONObject json = new JSONObject();
        try {
            json.put("app_id", _config.getAppId());
            json.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(JSON, json.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(_config.getServerUrl() + "/app_user/regist");
        builder.addHeader("Authorization", "Basic " + Utility.b64encode(email + ":" + password));
        builder.post(body);

        Log.d("Unicorn", "url: " + _config.getServerUrl() + "/app_user/regist" + ", body: " + json.toString());
        Request request = builder.build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("Unicorn", "exception: " + e.getMessage());
                callback.onFailure();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                if (response.body()!=null) {
                    String body = response.body().string();
                    Log.d("Unicorn", "code: " + code);
                    procLoginResult(code, body, callback);
                } else {
                    callback.onFailure();
                }
            }
        });
    }

    /**
     * Posts the email to bind to the account that the bearer token identifies. Success is HTTP 200
     * with c equal to 0, and nothing else is read from the reply.
     */
    public void doBind(String token, String email, RemoteDataSourceCallback.IBindCB callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(JSON, json.toString());
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Authorization", "Bearer " + token);
        builder.url(_config.getServerUrl() + "/app_user/bind");
        builder.post(body);

        Log.d("Unicorn", "url: " + _config.getServerUrl() + "/app_user/bind" + ", body: " + json.toString());
        Request request = builder.build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("Unicorn", "exception: " + e.getMessage());
                callback.onFailure();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                if (response.body()!=null) {
                    String body = response.body().string();
                    Log.d("Unicorn", "code: " + code + ", body: " + body);
                    // A status other than 200, a c other than 0, or a reply that is not JSON all
                    // end in onFailure.
                    if (code == 200) {
                        try {
                            JSONObject json = new JSONObject(body);
                            int ret = json.getInt("c");
                            if (ret == 0) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                        }
                    } else {
                        callback.onFailure();
                    }
                }
            }
        });
    }

    /**
     * Turns a login-style reply into an Account. For example, code 200 with {"c":0,"d":{...}}
     * gives onSuccess. Code 500, or c of 1, gives onFailure. A d missing any of the seven fields
     * read below throws JSONException, which also gives onFailure, so a partly filled Account
     * never reaches the listener.
     */
    private void procLoginResult(int code, String body, RemoteDataSourceCallback.ILoginCB cb) {
        if (code == 200) {
            try {
                JSONObject json = new JSONObject(body);
                int ret = json.getInt("c");
                if (ret == 0) {
                    JSONObject d = json.getJSONObject("d");
                    // Read as a long and stored unchanged as the account's expiry time. No unit
                    // conversion is done here.
                    long expiredTime = d.getLong("exceed_time");
                    Account account = new Account();
                    account.setId(d.getString("uid"));
                    account.setToken(d.getString("access_token"));
                    account.setRegTime(d.getString("reg_time"));
                    // The server's bind field is what fills the account email.
                    account.setEmail(d.getString("bind"));
                    account.setChannelId(d.getString("channel_id"));
                    account.setChannelType(d.getInt("channel_type"));
                    account.setExpiredTime(expiredTime);
                    cb.onSuccess(account);
                } else {
                    cb.onFailure();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                cb.onFailure();
            }
        } else {
            cb.onFailure();
        }
    }

    /**
     * Asks the server whether a third-party payment is open for this customer, server and level.
     * The answer is delivered as a boolean.
     */
    public void openThird(String accessToken, String customerId, int level, String serverId, RemoteDataSourceCallback.IOpenThirdCB callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("customer_id", customerId);
            json.put("server_id", serverId);
            json.put("platform", "NativeAndroid");
            json.put("level", level);
            // Only the language code of the device's default locale is sent, e.g. "en" for English
            // (United States).
            json.put("locale", Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(JSON, json.toString());
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Authorization", "Bearer " + accessToken);
        builder.url(_config.getServerUrl() + "/app_pay/open_third");
        builder.post(body);

        Log.d("Unicorn", "url: " + _config.getServerUrl() + "/app_pay/open_third" + ", body: " + json.toString());
        Request request = builder.build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("Unicorn", "exception: " + e.getMessage());
                // A network failure gives the same false as a refusal, so the listener cannot tell
                // the two apart.
                callback.onOpen(false);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                if (response.body()!=null) {
                    String body = response.body().string();
                    Log.d("Unicorn", "code: " + code + ", body: " + body);
                    if (code == 200) {
                        try {
                            JSONObject json = new JSONObject(body);
                            int ret = json.getInt("c");
                            if (ret == 0) {
                                callback.onOpen(true);
                            } else {
                                callback.onOpen(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onOpen(false);
                        }
                    } else {
                        callback.onOpen(false);
                    }
                }
            }
        });
    }


    /**
     * Sends a purchase and its signature to the server with the bearer token. On success the
     * listener receives the sku and order id that the server returns.
     */
    public void postGoogleToServer(String accessToken, String customerId, String serverId, String addition, String currency, String purchaseData, String signature, RemoteDataSourceCallback.IPostToGoogleCB callback) {
        JSONObject param = new JSONObject();
        try {
            // The purchase data is turned into bytes with the platform default charset and
            // Base64-encoded with NO_WRAP, so no line breaks go into the JSON. A null purchaseData
            // or addition throws before any request is made.
            param.put("google_original_json", Base64.encodeToString(purchaseData.getBytes(), Base64.NO_WRAP));
            param.put("google_signature", signature);
            param.put("customer_id", customerId);
            param.put("server_id", serverId);
            // addition travels Base64-encoded, not as a plain field.
            param.put("addition", Base64.encodeToString(addition.getBytes(), Base64.NO_WRAP));
            param.put("currency", currency);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(JSON, param.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(_config.getServerUrl() + "/app_pay/google");
        builder.addHeader("Authorization", "Bearer " + accessToken);
        builder.post(body);

        Log.d("Unicorn", "url: " + _config.getServerUrl() + "/app_pay/google" + ", body: " + param.toString());
        Request request = builder.build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("Unicorn", "exception: " + e.getMessage());
                callback.onFail();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                if (response.body()!=null) {
                    String body = response.body().string();
                    Log.d("Unicorn", "code: " + code + ", body: " + body);
                    if (code == 200) {
                        try {
                            JSONObject json = new JSONObject(body);
                            int ret = json.getInt("c");
                            if (ret == 0) {
                                JSONObject data = json.getJSONObject("d");
                                // Both values come from the d object. A reply without either one
                                // falls into the JSONException branch and gives onFail.
                                callback.onSuccess(data.getString("sku"), data.getString("order"));
                            } else {
                                callback.onFail();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFail();
                        }
                    } else {
                        callback.onFail();
                    }
                }
            }
        });
    }

    /**
     * Starts a payment for a sku and returns the order id and the URL the server supplies.
     * addition is encoded the same way as in postGoogleToServer.
     */
    public void getMycardUrl(String accessToken, String sku, String customerId, String serverId, String addition, RemoteDataSourceCallback.IGetMycardUrlCB callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("sku", sku);
            param.put("customer_id", customerId);
            param.put("server_id", serverId);
            param.put("addition", Base64.encodeToString(addition.getBytes(), Base64.NO_WRAP));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(JSON, param.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(_config.getServerUrl() + "/app_pay_mycard/start_payment");
        builder.addHeader("Authorization", "Bearer " + accessToken);
        builder.post(body);

        Log.d("Unicorn", "url: " + _config.getServerUrl() + "/app_pay_mycard/start_payment" + ", body: " + param.toString());
        Request request = builder.build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("Unicorn", "exception: " + e.getMessage());
                callback.onFail();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                if (response.body()!=null) {
                    String body = response.body().string();
                    Log.d("Unicorn", "code: " + code + ", body: " + body);
                    if (code == 200) {
                        try {
                            JSONObject json = new JSONObject(body);
                            int ret = json.getInt("c");
                            if (ret == 0) {
                                JSONObject data = json.getJSONObject("d");
                                // The sku passed back is the caller's own value, not one read from
                                // the response.
                                callback.onSuccess(sku, data.getString("order"), data.getString("url"));
                            } else {
                                callback.onFail();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFail();
                        }
                    } else {
                        callback.onFail();
                    }
                }
            }
        });
    }


    /**
     * Asks the server for a URL of the given type. Every kind of failure is reported as an empty
     * string through the same callback.
     */
    public void getUrl(int type, RemoteDataSourceCallback.IGetUrlCB callback) {
        JSONObject json = new JSONObject();
        try {
            // The type is sent as a JSON string, not a number. For example, 3 is sent as "3".
            json.put("type", type + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(JSON, json.toString());
        Request.Builder builder = new Request.Builder();
        builder.url(_config.getServerUrl() + "/app_user/get_url");
        builder.post(body);

        Log.d("Unicorn", "url: " + _config.getServerUrl() + "/app_user/get_url" + ", body: " + json.toString());
        Request request = builder.build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.d("Unicorn", "exception: " + e.getMessage());
                // An empty string is the only signal of a failure here.
                callback.onGetUrl("");
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                if (response.body()!=null) {
                    String body = response.body().string();
                    Log.d("Unicorn", "code: " + code + ", body: " + body);
                    if (code == 200) {
                        try {
                            JSONObject json = new JSONObject(body);
                            int ret = json.getInt("c");
                            if (ret == 0) {
                                JSONObject data = json.getJSONObject("d");

                                // Any url the server returns is passed on as is, even an empty
                                // one, which the listener would then read as a failure.
                                callback.onGetUrl(data.getString("url"));
                            } else {
                                callback.onGetUrl("");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onGetUrl("");
                        }
                    } else {
                        callback.onGetUrl("");
                    }
                }
            }
        });
    }
}
