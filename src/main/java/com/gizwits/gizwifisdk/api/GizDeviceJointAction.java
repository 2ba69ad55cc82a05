package com.gizwits.gizwifisdk.api;

/**
 * A device joint action, handed to GizDeviceJointActionListener's callbacks.
 */
public class GizDeviceJointAction {
}
