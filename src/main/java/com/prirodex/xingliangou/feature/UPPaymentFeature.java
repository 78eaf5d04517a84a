/*
 * Plugin methods called from a web page through the io.dcloud StandardFeature base. Each public
 * method gets the calling webview and a JSON array whose element 0 is the JS callback id.
 * performUnifyPayment checks two runtime permissions, then starts a UnionPay payment with the "tn"
 * value. The result arrives later in onActivityResult and goes to the callback id and webview
 * stored in the fields. launchMiniProgram sends a WeChat mini-program request, and
 * getAppVersionNum answers with a fixed string. The callback target lives in shared fields, so a
 * new call before a payment returns redirects that pending result.
 */
package com.prirodex.xingliangou.feature;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UPPaymentFeature extends StandardFeature {

    private static String TAG = UPPaymentFeature.class.getSimpleName();
    /**
     * Callback id from the latest performUnifyPayment or launchMiniProgram call. onActivityResult
     * answers to it.
     */
    private String callBackID;
    /**
     * Webview from the latest call. It stays null until one of the two methods has run.
     */
    private IWebview mWebView;

    /**
     * Permissions that must all be granted before a payment starts.
     */
    private String[] permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Scratch list of the permissions still missing. It is reused across calls.
     */
    private List<String> mPermissionList = new ArrayList<>();

    /**
     * Answers at once through the callback in element 0, with a one-element array holding the
     * fixed version string.
     */
    public void getAppVersionNum(IWebview webView, JSONArray array) {
        try {
            String callbackId = array.optString(0);
            Log.d(TAG, "getAppVersionNum: callbackId=" + callbackId);

            String jsonStr = "6.9";
            JSONArray jsonArray = new JSONArray();
            // JSONArray.put(int, Object) is declared to throw JSONException, which is why this
            // method has a try block.
            jsonArray.put(0, jsonStr);
            JSUtil.execCallback(webView, callbackId, jsonArray, JSUtil.OK, false);
            Log.d(TAG, "getAppVersionNum end:" + jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void performUnifyPayment(final IWebview webView, JSONArray array) {
        Log.d(TAG, "performUnifyPayment: " + array);

        mWebView = webView;

        try {
            callBackID = array.optString(0);
            // Subscribes this feature to every system event type, so activity results such as the
            // payment result can reach onActivityResult.
            registerSysEvent(mWebView, ISysEventListener.SysEventType.AllSystemEvent);

            // Cleared first so permissions found missing on an earlier call do not carry over.
            mPermissionList.clear();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(webView.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permission);
                }
            }

            // When anything is missing, the system prompt opens with request code 1 and the page
            // gets ERROR at once. Nothing in this class resumes the payment after the user
            // answers, so the page must call again.
            if (!mPermissionList.isEmpty()) {
                String[] requestPermissions = mPermissionList.toArray(new String[mPermissionList.size()]);
                ActivityCompat.requestPermissions(mWebView.getActivity(), requestPermissions, 1);
                JSUtil.execCallback(mWebView, callBackID, new JSONArray(), JSUtil.ERROR, false);
                return;
            }

            // Element 1 must be a JSON object string. A missing or malformed value makes the
            // JSONObject constructor throw, and the page gets JSON_EXCEPTION. A missing "tn" key
            // becomes an empty string.
            String paramJson = array.optString(1);
            JSONObject jsonObject = new JSONObject(paramJson);
            String serialNumber = jsonObject.optString("tn");
            // No callback is sent here on success. The outcome comes later through
            // onActivityResult.
            UPPayAssistEx.startPay(mWebView.getActivity(), null, null, serialNumber, "00");
        } catch (JSONException e) {
            e.printStackTrace();

            JSUtil.execCallback(mWebView, callBackID, new JSONArray(), JSUtil.JSON_EXCEPTION, false);

        } catch (Exception e) {
            e.printStackTrace();

            JSUtil.execCallback(mWebView, callBackID, new JSONArray(), JSUtil.ERROR, false);
        }
    }

    /**
     * Asks WeChat to open a release-type mini program at the page path in element 1. Success sends
     * no callback, and only a thrown exception reports ERROR.
     */
    public void launchMiniProgram(final IWebview webView, JSONArray array) {
        Log.d(TAG, "launchMiniProgram");

        mWebView = webView;

        try {
            callBackID = array.optString(0);
            registerSysEvent(mWebView, ISysEventListener.SysEventType.AllSystemEvent);
            String pathData = array.optString(1);
            Log.d(TAG, "pathData:" + pathData);

            IWXAPI iwxapi = WXAPIFactory.createWXAPI(mWebView.getContext(), "YOUR_WX_APP_ID"); // 填写开放平台申请来的appId
            // 填小程序原始id
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "YOUR_MINI_PROGRAM_ID";
            req.path = pathData;
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
            iwxapi.sendReq(req);
        } catch (Exception e) {
            e.printStackTrace();
            JSUtil.execCallback(mWebView, callBackID, new JSONArray(), JSUtil.ERROR, false);
        }
    }


    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no Intent produces no callback at all.
        if (requestCode != 10 || data == null) { // 10: UPPayAssistEx.startPay's request code
            return;
        }
        // A missing extra reads as null.
        String payResult = data.getStringExtra("pay_result");
        String resultData = data.getStringExtra("result_data");

        // The callback array holds pay_result at index 0 and result_data at index 1.
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put(0, payResult);
            jsonArray.put(1, resultData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The result is dropped if no payment or launch call has set the webview in this instance.
        if (mWebView != null)
            JSUtil.execCallback(mWebView, callBackID, jsonArray, JSUtil.OK, false);
    }
}
