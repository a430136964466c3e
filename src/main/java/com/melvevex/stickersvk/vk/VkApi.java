/*
 * Wraps calls to the VK HTTP API and keeps the outcome of the latest call on the instance. api()
 * throttles calls, builds the method URL with the version and token, posts key/value pairs through
 * NetUtilsApp, stores the raw body in mResponse and turns any error object into mLastError. Empty
 * responses and codes 6 and 10 are retried, and codes 14 and 17 show a dialog and then repeat the
 * call. The getters parse mResponse lazily, so they only make sense after a call. Static fields
 * hold the user id, permissions, token-validation flag, server-time offset and an outgoing message
 * queue, all shared by every instance.
 */
package com.melvevex.stickersvk.vk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.melvevex.apphelpers.Callback;
import com.melvevex.apphelpers.MyLog;
import com.melvevex.apphelpers.MyToast;
import com.melvevex.apphelpers.NetUtils;
import com.melvevex.apphelpers.Sets;
import com.melvevex.apphelpers.UIUtils;
import com.melvevex.apphelpers.Utils;
import com.melvevex.stickersvk.db.DBHelper;
import com.melvevex.stickersvk.utils.NetUtilsApp;
import com.melvevex.stickersvk.utils.SyncUserStorage;
import com.melvevex.stickersvk.vk.entities.VKSendMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance keeps its token, cancel flag and the body and error of its most recent call or
 * upload, so reading results from one instance while it runs another call mixes them.
 */
public class VkApi {
    /**
     * Raw body of the last call or upload; clear() sets it to an empty string, and every getter
     * below parses it again or from cache.
     */
    private String mResponse;
    public Activity mActivity;
    public static final int VK_NOT_AUTHORIZED = 5;
    /**
     * String.format fills in the method, then the version, then the token; call parameters go in
     * the POST body, not in this query.
     */
    private static final String api_url = "https://api.vk.com/method/%s?v=%s&access_token=%s";
    public static final String api_version = "5.130";
    /**
     * Per instance; setApiCallVersion changes only this object and returns it so it can be chained
     * before a call.
     */
    private String api_call_version = api_version;
    public static final int ERROR_REQUIRED_PERMISSIONS = -101;
    public static final int ERROR_BAD_TOKEN = -102;
    public static final int ERROR_UPLOAD_FILE = -102;
    public static final int ERROR_EMPTY_RESPONSE = -100;
    /**
     * Zero means success; set by checkResponseForError, uploadFile and checkTokenValid, and reset
     * to zero at the start of every api() call.
     */
    private int mLastError = 0;
    private String mLastErrorText = null;
    /**
     * Counts retries of the current call; reset to zero after a call that ends without a handled
     * error, when retryApi gives up, and by clear().
     */
    private int mRetryCount = 0;
    private JSONObject mJsonResponseCompiled = null;
    /**
     * setCanceled is the only code shown that sets this, and nothing shown sets it back, so a
     * cancelled instance skips retries, captcha repeats and callbacks for all later calls too.
     */
    private boolean cancel = false;
    private String localToken = "";
    /**
     * In sync mode the token comes from DBHelper for the current user id, and checkTokenValid
     * leaves the shared profile and static caches alone.
     */
    private boolean isSyncApiMode = false;

    private static final String setting_user_id = "current_vk_id";
    /**
     * Once users.get succeeds outside sync mode, later checks return true with no request until
     * clearProfile resets it.
     */
    private static boolean isTokenValidated = false;
    /**
     * Lets only one Captcha be created and shown at a time across all instances.
     */
    private static final Object lockCaptcha = new Object();

    public VkApi setApiCallVersion(String version) {
        api_call_version = version;
        return this;
    }

    public String getToken() {
        return localToken;
    }

    public VkApi(boolean isSyncApiMode) {
        this(null, isSyncApiMode);
    }

    public VkApi() {
        setToken();
    }

    /**
     * A null token falls back to the token stored in settings.
     */
    public VkApi(String token) {
        if (token != null) {
            localToken = token;
        } else {
            setToken();
        }
    }

    /**
     * The activity is needed for captcha dialogs, UI-thread callbacks and the blocked-app toast.
     */
    public VkApi(Activity activity) {
        mActivity = activity;
        setToken();
    }

    public VkApi(Activity activity, boolean isSyncApiMode) {
        this.isSyncApiMode = isSyncApiMode;
        mActivity = activity;

        if (isSyncApiMode) {
            localToken = DBHelper.getInstance().getUserSyncToken(getUserId());
        } else {
            setToken();
        }
    }

    public VkApi(Context context) {
        // The captcha branch of api() returns the raw error body when no activity was found here.
        mActivity = UIUtils.scanForActivity(context);
        setToken();
    }

    private void setToken() {
        localToken = Sets.getString("token", "");
    }

    /**
     * Calls users.get. Codes 5 and 113 become ERROR_BAD_TOKEN and empty the local token, and a
     * blocked-application message shows a toast. Only those two cases return false; any other
     * error, or a body whose id can't be read, still returns true.
     */
    public boolean checkTokenValid() {
        if (isTokenValidated && !isSyncApiMode) return true;

        api("users.get");

        if (mLastError == VK_NOT_AUTHORIZED || mLastError == 113) {
            mLastError = ERROR_BAD_TOKEN;
            localToken = "";

            if (!isSyncApiMode)
                clearProfile();

            return false;
        } else if (hasError() && mResponse.toLowerCase().contains("application is blocked")) {
            if (!isSyncApiMode)
                clearProfile();

            MyToast.toast(mActivity, mResponse);

            return false;
        }

        // Token valid - save user id
        try {
            // Expects the response array's first object to hold the user's id; a JSONException
            // here leaves the cached state untouched.
            final String id = getResponseArray().getJSONObject(0).getString("id");

            if (!isSyncApiMode) {
                mSelfId = id;
                isTokenValidated = true;
                Sets.set(setting_user_id, id);

                // Fetches permissions only when none are cached or stored; loadAppPermissions
                // makes its own blocking request on a new instance.
                if (getPermissions() == 0) {
                    loadAppPermissions();
                }

                grantedScopes = null; // обнуляем список прав
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Runs the call on a new thread with no callback; the result is left in this instance's
     * fields.
     */
    public void threadApi(final String method, final String... params) {
        new Thread(new Runnable() {
            public void run() {
                api(method, params);
            }
        }).start();
    }

    public void threadApi(final String method, final ArrayList<String> params) {
        new Thread(new Runnable() {
            public void run() {
                api(method, params);
            }
        }).start();
    }

    /**
     * The callback runs on the worker thread and is skipped if the instance was cancelled while
     * the call ran.
     */
    public void apiThreadWithCallback(final VKCallback callback, final String method, final String... params) {
        new Thread() {
            public void run() {
                api(method, params);
                if (callback != null && !cancel) {
                    callback.onResult(VkApi.this);
                }
            }
        }.start();
    }

    public void apiThreadWithUiCallback(String method, String[] params, VKCallback callback) {
        apiThreadWithUiCallback(callback, method, params);
    }

    /**
     * Throws on the caller's thread before any request is made when a callback is given without an
     * activity; the callback is then posted to the UI thread.
     */
    public void apiThreadWithUiCallback(final VKCallback callback, final String method, final String... params) {
        if (mActivity == null && callback != null) {
            throw new IllegalArgumentException("mActivity cannot be null for UI callback");
        }

        new Thread() {
            public void run() {
                api(method, params);
                if (callback != null && !cancel) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(VkApi.this);
                        }
                    });
                }
            }
        }.start();
    }

    public void apiThreadWithUiCallback(String method, ArrayList<String> params, VKCallback callback) {
        apiThreadWithUiCallback(callback, method, stringListToArray(params));
    }

    public void apiThreadWithCallback(String method, ArrayList<String> params, VKCallback callback) {
        apiThreadWithCallback(callback, method, stringListToArray(params));
    }

    /**
     * Turns "key=value" strings into a flat key, value array, splitting only at the first '=', so
     * ["a=1","b=x=y"] becomes ["a","1","b","x=y"]. An entry with no '=' has no second part and
     * throws ArrayIndexOutOfBoundsException.
     */
    private static String[] stringListToArray(ArrayList<String> params) {
        if (params == null) {
            return new String[0];
        }

        String[] param_array = new String[params.size() * 2];

        int ra = 0;
        for (String kv : params) {
            String[] a = kv.split("=", 2);

            param_array[ra] = a[0];
            param_array[ra + 1] = a[1];
            ra += 2;
        }

        return param_array;
    }

    /**
     * Returns a resizable copy so callers such as sendMessage can append more pairs.
     */
    public static ArrayList<String> paramsAsList(String... params) {
        return new ArrayList<>(Arrays.asList(params));
    }

    public void api(String method, ArrayList<String> params) {
        api(method, stringListToArray(params));
    }

    /**
     * Same split as stringListToArray, applied to varargs "key=value" strings before calling the
     * flat-pair api().
     */
    public String api_p(String method, String... params) {
        String[] parms = new String[params.length * 2];

        int ra = 0;
        for (String param : params) {
            String[] a = param.split("=", 2);
            parms[ra] = a[0];
            parms[ra + 1] = a[1];
            ra += 2;
        }

        return api(method, parms);
    }

    int api_call_count = 0;
    long last_api_call = 0;

    /**
     * Takes flat key, value pairs: params[0] is a key, params[1] its value, and so on.
     */
    public String api(String method, String... params) {
        MyLog.log("request api " + method);

        // Ограничение: не более 3 запросов API в секунду
        synchronized (VkApi.class) {
            // Throttle, shared through the class lock. A call less than 300 ms after the previous
            // one bumps the counter, and the call that finds it at 3 sleeps 300 ms and sets it
            // back to 1. Starting from 0, quick calls at 100, 200 and 250 ms raise it to 3, and
            // one at 300 ms sleeps. A slow gap does not reset the counter.
            if (System.currentTimeMillis() - last_api_call < 300) {
                if (api_call_count == 3) {
                    // слишком часто, ожидаем 300мс
                    MyLog.log("api call sleep 300");
                    // The sleep holds VkApi.class, so every other instance's api() waits behind it
                    // too.
                    Utils.sleep(300);
                    api_call_count = 1;
                } else {
                    api_call_count++;
                }
            }

            last_api_call = System.currentTimeMillis(); // Запоминаем время при каждом запросе
        }

        final String totalUrl = String.format(api_url, method, api_call_version, localToken);

        // Drops cached parses of the previous body so the getters cannot return stale data.
        mJsonResponseCompiled = null;
        mCompiledResponseArray = null;
        mLastError = 0;

        int timeout = 0;
        // The 7-second timeout applies only to the first attempt of messages.getConversations; a
        // timeout of 0 keeps the client's default.
        if (mRetryCount == 0 && method.equals("messages.getConversations")) {
            timeout = 7 * 1000;
        }

        long start = System.currentTimeMillis();
        mResponse = postRequest(
                totalUrl,
                timeout,
                params
        );

        MyLog.log("method execute time: " + method + " " + (System.currentTimeMillis() - start) + " msec.");

        final int responseErrorCode = checkResponseForError();

        switch (responseErrorCode) {
            // An empty body waits 300 ms and retries through retryApi, which limits the number of
            // repeats.
            case ERROR_EMPTY_RESPONSE:
                MyLog.log("Error empty sleep 300");
                Utils.sleep(300);

                if (!cancel) {
                    return retryApi(method, params);
                } else {
                    return "";
                }

            // Code 6 sleeps a second while holding the class lock, which also stalls other
            // instances' throttle step, then falls through to case 10's retry without its extra
            // 550 ms sleep.
            case 6:
                synchronized (VkApi.class) {
                    MyLog.log("Error 6 sleep(1000)");
                    Utils.sleep(1000); // 1 secs
                }
            case 10:
                if (responseErrorCode == 10) {
                    MyLog.log("Error 10 sleep 550");
                    Utils.sleep(550);
                }

                if (!cancel) {
                    return retryApi(method, params);
                } else {
                    return "";
                }

            // Code 14: without an activity the error body is returned as is; otherwise the user's
            // captcha answer is added to the parameters and the same call is made again.
            case 14:
                if (mActivity == null) {
                    return mResponse;
                } else {
                    MyLog.log("captcha init:" + mResponse);

                    Captcha captcha;

                    synchronized (lockCaptcha) {
                        captcha = new Captcha(mActivity);
                        captcha.showCaptcha(mResponse, false);
                    }

                    if (captcha.isCancelled)
                        return mResponse;

                    // Any earlier captcha pair is removed and four empty slots are added at the
                    // end, which the next lines fill.
                    params = paramsClearOldCaptchaValue(params);

                    final int pos = params.length - 4;

                    params[pos] = "captcha_sid";
                    params[pos + 1] = captcha.captcha_sid;

                    params[pos + 2] = "captcha_key";
                    params[pos + 3] = captcha.captcha_key;

                    if (!cancel) {
                        // This repeat is a direct recursive call, not counted by mRetryCount, so
                        // each new captcha error shows another dialog.
                        return api(method, params);
                    }
                    return mResponse;
                }
            // Code 17 hands this instance to Validation; if no task is returned or it was
            // cancelled the error body is returned, otherwise the call is repeated unchanged.
            case 17:
                final Validation task = Validation.show(mActivity, this);
                if (task == null || task.isCancelled()) {
                    return mResponse;
                }

                return api(method, params);
        }

        // Reached on success and on any error code not handled above; mLastError keeps that code
        // for the caller.
        mRetryCount = 0;
        return mResponse;
    }

    /**
     * Takes "key=value" strings, while vkapi_p below takes flat key, value pairs.
     */
    public VkApi vkapi(String method, String... params) {
        api_p(method, params);
        return this;
    }

    public VkApi vkapi_p(String method, String... params) {
        api(method, params);
        return this;
    }

    public VkApi vkapi(String method, ArrayList<String> params) {
        api(method, params);
        return this;
    }

    /**
     * Rebuilds the pairs without captcha_sid or captcha_key and appends four null slots:
     * ["owner","5","captcha_sid","1","captcha_key","x"] becomes ["owner","5",null,null,null,null].
     * A HashMap is used, so pair order is not kept and a repeated key keeps only its last value.
     */
    private String[] paramsClearOldCaptchaValue(String[] params) {
        Map<String, String> param_map = new HashMap<>(params.length / 2);

        for (int i = 0; i < params.length; i += 2) {
            final String key = params[i];
            if (key.equals("captcha_sid") || key.equals("captcha_key"))
                continue;

            param_map.put(key, params[i + 1]);
        }

        // create array again, with 4 free slots for the new captcha values
        params = new String[param_map.size() * 2 + 4];

        int ra = 0;
        for (Map.Entry<String, String> entry : param_map.entrySet()) {
            params[ra] = entry.getKey();
            params[ra + 1] = entry.getValue();
            ra += 2;
        }

        return params;
    }

    /**
     * The first two retries call api() again; the third gives up and returns "" while mResponse
     * and mLastError still hold the last failed attempt, so a call is tried at most three times.
     */
    private String retryApi(String method, String... params) {
        mRetryCount++;
        if (mRetryCount >= 3) {
            mRetryCount = 0;
            return "";
        }
        mLastError = 0;
        mResponse = "";

        MyLog.log("retry api " + mRetryCount);

        return api(method, params);
    }

    public String getResponse() {
        return mResponse;
    }

    /**
     * Throws JSONException when the body has no "response" object, for example on an error body.
     */
    public JSONObject getJsonResponse() throws JSONException {
        if (mJsonResponseCompiled == null) {
            mJsonResponseCompiled = new JSONObject(mResponse).getJSONObject("response");
        }

        return mJsonResponseCompiled;
    }


    /**
     * Parses the whole body again on every call; nothing is cached.
     */
    public JSONObject getResponseAsObject() throws JSONException {
        return new JSONObject(mResponse);
    }

    public String getResponseString(String key) throws JSONException {
        return getJsonResponse().getString(key);
    }

    public int getResponseInt(String key) throws JSONException {
        return getJsonResponse().getInt(key);
    }

    private JSONArray mCompiledResponseArray = null;

    /**
     * Cached until the next api() or clear().
     */
    public JSONArray getResponseArray() throws JSONException {
        if (mCompiledResponseArray == null)
            mCompiledResponseArray = new JSONObject(mResponse).getJSONArray("response");
        return mCompiledResponseArray;
    }

    /**
     * Reads an array from the top level of the body, not from inside "response".
     */
    public JSONArray getArray(String key) throws JSONException {
        return new JSONObject(mResponse).getJSONArray(key);
    }

    public JSONArray getArrayFromResponse(String key) throws JSONException {
        return getJsonResponse().getJSONArray(key);
    }

    /**
     * A body without the substring "error" counts as success without being parsed. If it parses
     * and has an "error" object, its code is used, defaulting to 1; a non-object "error" gives -1;
     * unparsable text gives 0. mLastErrorText changes only in the error-object case.
     */
    private int checkResponseForError() {
        if (TextUtils.isEmpty(mResponse)) {
            mLastError = ERROR_EMPTY_RESPONSE;
            return mLastError;
        }

        if (!mResponse.contains("error")) {
            mLastError = 0;
            return mLastError;
        }

        try {
            JSONObject j_obj = new JSONObject(mResponse);

            if (j_obj.has("error")) {
                JSONObject errObj = j_obj.optJSONObject("error");

                if (errObj != null) {
                    mLastError = errObj.optInt("error_code", 1);
                    mLastErrorText = errObj.optString("error_msg");
                } else {
                    mLastError = -1;
                }
                MyLog.log("api error code: " + mLastError);
            }
        } catch (JSONException e) {
            mLastError = 0; // no error
        }

        return mLastError;
    }

    public int getError() {
        return mLastError;
    }

    public boolean ok() {
        return mLastError == 0;
    }

    /**
     * True only when there is no error and "response" reads as the integer 1; a parse failure
     * gives false.
     */
    public boolean response1isOk() {
        boolean oka = false;
        try {
            if (ok()) {
                if (getResponseAsObject().getInt("response") == 1) {
                    oka = true;
                }
            }
        } catch (JSONException e) {
        }
        return oka;
    }

    public boolean hasError() {
        return getError() != 0;
    }

    /**
     * Upload file to given url or vk
     *
     * @param url      0-file url
     * @param filePath 1-file path
     */
    public void uploadFile(String url, String filePath, String key, String file_name, Callback callback) {
        // Resets the previous result; an upload cancelled midway returns through the finally block
        // with an empty body and mLastError 0, since checkResponseForError is skipped.
        clear();

        // This setter is static in HttpURLConnection, so it affects every connection the process
        // opens after this point.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");

            String attachmentName = key;
            String attachmentFileName = file_name;
            String crlf = "\r\n";
            String twoHyphens = "--";
            String boundary = "---------------------------boundary";

            String endString = crlf + twoHyphens + boundary + twoHyphens + crlf;

            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setDoOutput(true);

            // Build the first part of our POST body's and add the containing files.
            String requestBodyFirstPart = twoHyphens + boundary + crlf
                    + "Content-Disposition: form-data; name=\"" + attachmentName + "\"; filename=\"" + attachmentFileName + "\"" + crlf
                    + "Content-Type: application/octet-stream" + crlf
                    + "Content-Transfer-Encoding: binary" + crlf;

            File uploadFile = new File(filePath);                    // photo path

            // This is a header inside the part, giving the file size plus the closing boundary
            // text.
            String lenStr = "Content-length: " + (uploadFile.length() + endString.length()) + crlf;

            requestBodyFirstPart += lenStr + crlf;

            // Uses String.length() as a byte count, which holds only while the header text is
            // single-byte; a non-ASCII key or file name would send more bytes than declared.
            long totalRequestBodyLength = requestBodyFirstPart.length() + uploadFile.length() + endString.length();

            conn.setRequestProperty("Content-length", "" + totalRequestBodyLength);
            // Fixed-length mode requires writing exactly this many bytes; a length above
            // Integer.MAX_VALUE does not survive the int cast.
            conn.setFixedLengthStreamingMode((int) totalRequestBodyLength);

            conn.connect();

            DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
            dataOutputStream.writeBytes(requestBodyFirstPart);
            dataOutputStream.flush();

            // Read file
            BufferedInputStream input = null;
            final int bufferSize = 1024;
            final byte[] buffer = new byte[bufferSize];

            input = new BufferedInputStream(new FileInputStream(filePath));

            int totalBytesRead = 0;
            float percent = 0;
            while (true) {
                int bytesRead = input.read(buffer);

                if (bytesRead == -1) {
                    break;
                }

                dataOutputStream.write(buffer, 0, bytesRead);
                dataOutputStream.flush();

                totalBytesRead += bytesRead;
                // The divisor includes the trailer, so the loop stays below 100 and the final 100
                // is reported after the trailer is written. The callback fires only when the
                // truncated percent is a multiple of 5: 51.2 gives 51 and no call, while early
                // chunks of a big file give 0 and do call.
                percent = (100.0f / (uploadFile.length() + endString.length())) * totalBytesRead;

                if (callback != null && (int) percent % 5 == 0) {
                    callback.onCallback(bytesRead, (int) percent);
                }

                if (isCanceled()) {
                    MyLog.log("upload file canceled. " + filePath);

                    if (conn != null) {
                        conn.disconnect();
                    }
                    return;
                }
            }

            dataOutputStream.writeBytes(endString);
            dataOutputStream.flush();
            dataOutputStream.close();

            if (callback != null) {
                callback.onCallback(null, 100);
            }

            // Response lines are joined with '\r' between them, so the stored body keeps its line
            // breaks.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuilder resStr = new StringBuilder();

            inputLine = in.readLine();
            while (inputLine != null) {
                resStr.append(inputLine);
                inputLine = in.readLine();
                if (inputLine != null) {
                    resStr.append('\r');
                }
            }

            mResponse = resStr.toString();
        } catch (Exception e) {
            // Any failure here sets ERROR_UPLOAD_FILE and the exception message and returns before
            // the error check.
            MyLog.log(e);
            mLastError = ERROR_UPLOAD_FILE; // ERROR UPLOAD || -102
            mLastErrorText = e.getMessage();
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        checkResponseForError();
    }

    public void uploadPhoto(String url, String filePath, Callback callback) {
        uploadFile(url, filePath, "photo", "image.jpg", callback);
    }

    /**
     * Shared by all instances; an empty value means not yet known.
     */
    private static String mSelfId = "";

    /**
     * Loads the id from settings the first time it is needed; it stays empty until checkTokenValid
     * or setUserId stores one.
     */
    public static String getUserId() {
        if (TextUtils.isEmpty(mSelfId)) {
            mSelfId = Sets.getString(setting_user_id, "");
        }
        return mSelfId;
    }

    public static void setUserId(String id) {
        mSelfId = id;
        Sets.set(setting_user_id, id);
    }

    /**
     * A timeout of 0 or less leaves the client's own default.
     */
    private String postRequest(String url, int timeout, String... values) {
        NetUtils client = new NetUtilsApp();
        if (timeout > 0) {
            client.withTimeout(timeout);
        }
        return client.post(url, values);
    }

    /**
     * Local clock time (ms) and server time (s) captured at the first successful fetch; shared by
     * all instances.
     */
    private static long server_time_local_from = 0;
    private static long server_time_ts = 0;

    /**
     * After one successful fetch the result comes from local elapsed time: if the server said 1000
     * and 90 seconds pass, it returns 1090. On failure it returns local seconds and caches
     * nothing, so the next call asks the server again.
     */
    public long getServerTime() {
        if (server_time_ts != 0) {
            long diff = (System.currentTimeMillis() - server_time_local_from) / 1000L;
            return server_time_ts + diff;
        }

        api("utils.getServerTime");

        if (ok()) {
            try {
                server_time_local_from = System.currentTimeMillis();
                server_time_ts = getResponseAsObject().getLong("response");
                return server_time_ts;
            } catch (JSONException e) {
                return server_time_local_from / 1000L;
            }
        } else {
            // dont produce exception
            return System.currentTimeMillis() / 1000L;
        }
    }

    /**
     * Shared cache; 0 means nothing has been loaded yet.
     */
    private static int permissions = 0;
    private static final String PERMISSIONS_TAG = "permissions";

    public static int getPermissions() {
        if (permissions == 0) {
            permissions = Sets.getInteger(PERMISSIONS_TAG, 0);
        }

        return permissions;
    }

    /**
     * Runs synchronously on a new instance with the stored token. A zero answer is replaced by the
     * fixed 134217728, so the stored value is never 0 and getPermissions keeps it. On a
     * JSONException nothing is saved and the old value is returned.
     */
    public static int loadAppPermissions() {
        try {
            permissions = new VkApi().vkapi("account.getAppPermissions").getResponseAsObject().getInt("response");

            grantedScopes = null; // обнуляем все права

            if (permissions == 0) {
                permissions = 134217728;
            }

            Sets.set(PERMISSIONS_TAG, permissions);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return permissions;
    }

    /**
     * Clears the static caches and every stored login setting, then resets SyncUserStorage.
     */
    public static void clearProfile() {
        isTokenValidated = false;
        grantedScopes = null;
        permissions = 0;
        mSelfId = "";
        Sets.removeSetting("token"); // old method
        Sets.removeSetting("VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH"); // new method
        Sets.removeSetting(setting_user_id);
        Sets.removeSetting(PERMISSIONS_TAG);
        new SyncUserStorage().reset();
    }

    /**
     * Leaves the cancel flag and mLastErrorText unchanged.
     */
    public void clear() {
        mJsonResponseCompiled = null;
        mCompiledResponseArray = null;
        mResponse = "";
        mLastError = 0;
        mRetryCount = 0;
    }

    /**
     * Falls back to the code and raw body when the body has no readable error message.
     */
    public String getErrorDescription() {
        try {
            return getResponseAsObject().getJSONObject("error").getString("error_msg");
        } catch (Exception e) {
            return "Error code: " + getError() + "\n" + mResponse;
        }
    }

    /**
     * Shared queue of messages waiting to be sent by whichever thread holds LOCK_SEND.
     */
    static ArrayList<VKSendMessage> mListToSend = new ArrayList<>();
    private static volatile String LOCK_SEND = "";

    public static void sendMessage(VKSendMessage message) {
        // Adds to the list under the lock. Whichever thread holds the lock drains every queued
        // message, including those added by other threads.
        synchronized (LOCK_SEND) {
            mListToSend.add(message);

            // Sends in arrival order, one blocking request per message, using each message's own
            // VkApi instance.
            while (!mListToSend.isEmpty()) {
                VKSendMessage msg = mListToSend.remove(0);

                // The text goes in raw: since the split is at the first '=', "message=a=b" still
                // sends "a=b".
                ArrayList<String> list = VkApi.paramsAsList(
                        "peer_id=" + msg.peer_id,
                        "message=" + msg.getText(),
                        "random_id=" + msg.guid
                );

                if (msg.send_as_group_id != null) {
                    list.add("group_id=" + msg.send_as_group_id);
                }

                // add forward messages ids (string like 1,2,3...)
                if (!msg.mForwardMessagesIds.isEmpty()) {
                    // A single id marked as a reply is sent as reply_to; any comma-separated list
                    // is forwarded instead.
                    if (msg.is_reply_to && !msg.mForwardMessagesIds.contains(","))
                        list.add("reply_to=" + msg.mForwardMessagesIds);
                    else
                        list.add("forward_messages=" + msg.mForwardMessagesIds);
                }

                // Joins attachment ids with commas and strips the last one. The map must be
                // non-empty: with no entries the substring end is -1 and it throws.
                if (msg.msg_attaches != null) {
                    Iterator<Map.Entry<String, MsgAttach>> it = msg.msg_attaches.entrySet().iterator();

                    String itemsAttch = "";
                    while (it.hasNext()) {
                        Map.Entry<String, MsgAttach> pairs = it.next();
                        itemsAttch += pairs.getValue().getId() + ",";
                    }

                    itemsAttch = itemsAttch.substring(0, itemsAttch.length() - 1);

                    list.add("attachment=" + itemsAttch);
                }

                msg.mVkApi.api("messages.send", list);

                // On success the response is the new message's id. onMessageSent is called for
                // each message, whether it was sent or failed.
                if (msg.mVkApi.ok()) {
                    try {
                        msg.id = msg.mVkApi.getResponseAsObject().getInt("response");
                        msg.canEdit = true;
                    } catch (JSONException e) {
                        MyLog.log(e);
                    }
                    msg.send_state = VKSendMessage.SEND_STATE.SENDED;
                } else {
                    msg.send_state = VKSendMessage.SEND_STATE.ERROR;
                }

                msg.onMessageSent();
            }
        }
    }

    public void setCanceled() {
        cancel = true;
    }

    public boolean isCanceled() {
        return cancel;
    }

    /**
     * Checks only that a token setting exists, not that it is still accepted by the server.
     */
    public static boolean isAuthorized() {
        return Sets.has("token");
    }

    public static boolean isSyncAuthorized() {
        String id = getUserId();
        return DBHelper.getInstance().hasSyncToken(id);
    }

    public static void savePermissionsInt(int perm) {
        Sets.set(PERMISSIONS_TAG, perm);
        permissions = perm;
        grantedScopes = null; // при обновлении прав, обновяем список всех прав
    }

    /**
     * Removes the token and the database profile for the current id, but unlike clearProfile
     * leaves the static caches as they are.
     */
    public static void setNotAuthorized() {
        Sets.removeSetting("token");
        DBHelper.getInstance().deleteProfile(getUserId());
    }

    /**
     * Never returns null, so callers can show it directly.
     */
    public String getLastErrorText() {
        return mLastErrorText == null ? "" : mLastErrorText;
    }

    public static boolean hasPermisson(String... scope) {
        return true;
    }

    private static ArrayList<String> grantedScopes = null;
}
