/* Stand-in for the host web runtime's (io.dcloud) script helper, which no registry serves. */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSUtil {

    public static final int OK = 1;

    public static final int ERROR = 2;

    public static final int JSON_EXCEPTION = 3;

    public static void execCallback(IWebview webview, String callbackId, JSONArray message, int status, boolean keepCallback) {
        webview.evalJS("window.__execCallback({\"callbackId\":" + JSONObject.quote(callbackId) + ",\"status\":" + status
                + ",\"message\":" + message + ",\"keepCallback\":" + keepCallback + "});");
    }
}
