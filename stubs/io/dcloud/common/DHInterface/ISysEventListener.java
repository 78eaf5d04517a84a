/* Stand-in for the host web runtime's (io.dcloud) system event listener, which no registry serves. */
package io.dcloud.common.DHInterface;

public interface ISysEventListener {

    enum SysEventType {
        AllSystemEvent,
        onActivityResult
    }

    boolean onExecute(SysEventType type, Object args);
}
