/*
 * Checks that GizDeviceJointActionListener gives its callbacks default bodies that do nothing, so
 * an anonymous subclass may override only one. Calling the info and status callbacks leaves the
 * captured action unset, and only the overridden rule callback records it. Null is passed as the
 * error code because the shown enum has no constants.
 */
package com.gizwits.gizwifisdk.listener;

import static org.junit.Assert.assertSame;

import com.gizwits.gizwifisdk.api.GizDeviceJointAction;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

import org.junit.Test;

public class GizDeviceJointActionListenerTest {

    @Test
    public void subclassGetsOnlyTheCallbackItOverrides() {
        // A one-element array lets the anonymous class store into a captured final variable.
        final GizDeviceJointAction[] updated = new GizDeviceJointAction[1];
        GizDeviceJointActionListener listener = new GizDeviceJointActionListener() {
            @Override
            public void didUpdateJointActionRule(GizDeviceJointAction jointAction, GizWifiErrorCode result) {
                updated[0] = jointAction;
            }
        };
        GizDeviceJointAction action = new GizDeviceJointAction();
        listener.didUpdateJointActionInfo(action, null);
        listener.didUpdateJointActionStatus(action, null);
        assertSame(null, updated[0]);
        listener.didUpdateJointActionRule(action, null);
        assertSame(action, updated[0]);
    }
}
