/* Stand-in for the host web runtime's (io.dcloud) system event listener, which no registry serves. */
package io.dcloud.common.DHInterface;

public interface ISysEventListener {

    enum SysEventType {
        AllSystemEvent,
        onActivityResult
    }

    /** The host hands the listener an event; for onActivityResult, args is {requestCode, resultCode, data}. */
    boolean onExecute(SysEventType type, Object args);
}
