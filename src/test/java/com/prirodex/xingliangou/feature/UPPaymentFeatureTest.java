/*
 * Tests the UPPayment feature through HostActivity as its page, so every answer arrives as an
 * evalJS callback in mCallbacks. assertOnlyCallback requires exactly one callback with the given
 * id, status and message. The cases cover the version query, a payment gated by permissions whose
 * screen result returns to the page, a malformed order, and a WeChat mini-program launch.
 */
package com.prirodex.xingliangou.feature;

import android.Manifest;
import android.content.Intent;

import com.prirodex.xingliangou.HostActivity;
import com.prirodex.xingliangou.WeChatApp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.unionpay.UPPayAssistEx;

import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UPPaymentFeatureTest {

    private HostActivity mHost;
    private StandardFeature mFeature;

    @Before
    public void setUp() throws Exception {
        // A fresh activity and feature for each test, so mCallbacks starts empty.
        mHost = Robolectric.buildActivity(HostActivity.class).setup().get();
        mFeature = mHost.createFeature("UPPayment");
    }

    private void grantPermissions() {
        shadowOf(mHost.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void assertOnlyCallback(String callbackId, int status, String message) throws Exception {
        assertEquals(1, mHost.mCallbacks.size());
        JSONObject callback = mHost.mCallbacks.get(0);
        assertEquals(callbackId, callback.getString("callbackId"));
        assertEquals(status, callback.getInt("status"));
        // The message is compared as serialized JSON text, such as ["6.9"].
        assertEquals(message, callback.getJSONArray("message").toString());
    }

    @Test
    public void getAppVersionNumAnswersTheShellVersion() throws Exception {
        mFeature.execute(mHost, "getAppVersionNum", new JSONArray().put("cb1"));
        assertOnlyCallback("cb1", JSUtil.OK, "[\"6.9\"]");
    }

    @Test
    public void paymentAsksForPermissionsThenOpensUnionPayWhoseAnswerReachesThePage() throws Exception {
        JSONArray args = new JSONArray().put("cb3").put("{\"tn\":\"201812345\"}");
        mFeature.execute(mHost, "performUnifyPayment", args);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(mHost).getLastRequestedPermission().requestedPermissions);
        // Discards the activity queued by the permission request; the next line proves the payment
        // screen was not opened.
        shadowOf(mHost).getNextStartedActivityForResult();
        assertNull(shadowOf(mHost).getNextStartedActivityForResult());
        // The refusal answers ERROR with an empty message array.
        assertOnlyCallback("cb3", JSUtil.ERROR, "[]");
        // Cleared so the next check counts only the callbacks of the granted attempt.
        mHost.mCallbacks.clear();

        grantPermissions();
        mFeature.execute(mHost, "performUnifyPayment", args);
        Intent pay = shadowOf(mHost).peekNextStartedActivityForResult().intent;
        assertEquals(UPPayAssistEx.PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("201812345", pay.getStringExtra("tn"));
        assertEquals("00", pay.getStringExtra("mode"));
        // The screen answers RESULT_CANCELED with pay_result "cancel".
        mHost.answerStartedActivity();
        // A result for request code 5, which the feature did not start; the single-callback check
        // below requires that it adds no callback.
        mHost.startActivityForResult(new Intent(Intent.ACTION_PICK), 5);
        shadowOf(mHost).receiveResult(new Intent(Intent.ACTION_PICK), HostActivity.RESULT_CANCELED, null);
        // OK with message ["cancel",null]: the pay_result extra followed by a null.
        assertOnlyCallback("cb3", JSUtil.OK, "[\"cancel\",null]");
    }

    @Test
    public void paymentWithBadJsonAnswersJsonException() throws Exception {
        grantPermissions();
        // Permissions are granted first, so the failure comes from parsing "not json" as the
        // order.
        mFeature.execute(mHost, "performUnifyPayment", new JSONArray().put("cb4").put("not json"));

        assertOnlyCallback("cb4", JSUtil.JSON_EXCEPTION, "[]");
    }

    @Test
    public void launchMiniProgramSendsThePathToWeChat() throws Exception {
        WeChatApp weChat = WeChatApp.install(mHost);
        mFeature.execute(mHost, "launchMiniProgram", new JSONArray().put("cb5").put("pages/index?id=7"));

        assertEquals(1, weChat.mLaunches.size());
        // copyOfRange end is exclusive, so only elements 1 to 3 are compared; element 0 is not
        // checked.
        assertArrayEquals(new String[]{"YOUR_MINI_PROGRAM_ID", "pages/index?id=7", String.valueOf(WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE)},
                Arrays.copyOfRange(weChat.mLaunches.get(0), 1, 4));
        // A launch sends nothing back to the page.
        assertEquals(0, mHost.mCallbacks.size());
    }
}
