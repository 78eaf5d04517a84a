/* Stand-in for the host web runtime's (io.dcloud) page, which no registry serves. */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {

    Context getContext();

    Activity getActivity();

    /** Runs a script in the page, such as a callback from JSUtil. */
    void evalJS(String script);

    /** The host keeps the listener and hands it its system events of that type. */
    void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);
}
