package com.gizwits.gizwifisdk.enumration;

/**
 * The result of a call, handed to the listeners' callbacks.
 */
public enum GizWifiErrorCode {
}
