/* Stand-in for the host web runtime's (io.dcloud) page, which no registry serves. */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {

    Context getContext();

    Activity getActivity();

    void evalJS(String script);

    void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);
}
