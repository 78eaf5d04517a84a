/* Stand-in for the host web runtime's (io.dcloud) base of features, which no registry serves. */
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;

public abstract class StandardFeature implements ISysEventListener {

    public void execute(IWebview webview, String action, JSONArray args) throws ReflectiveOperationException {
        getClass().getMethod(action, IWebview.class, JSONArray.class).invoke(this, webview, args);
    }

    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
    }

    public void registerSysEvent(IWebview webview, SysEventType type) {
        webview.registerSysEventListener(this, type);
    }

    @Override
    public boolean onExecute(SysEventType type, Object args) {
        if (type != SysEventType.onActivityResult) {
            return false;
        }
        Object[] result = (Object[]) args;
        onActivityResult((Integer) result[0], (Integer) result[1], (Intent) result[2]);
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
