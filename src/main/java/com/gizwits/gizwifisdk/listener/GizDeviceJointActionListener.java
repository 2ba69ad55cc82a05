/*
 * Callback base class whose three methods each receive a joint action and an error code and do
 * nothing by default, so a subclass overrides only the callbacks it needs.
 */
package com.gizwits.gizwifisdk.listener;

import com.gizwits.gizwifisdk.api.GizDeviceJointAction;
import com.gizwits.gizwifisdk.enumration.GizWifiErrorCode;

/**
 * 获取APP用户设备联动信息回调
 */
public class GizDeviceJointActionListener {

	public void didUpdateJointActionInfo(GizDeviceJointAction jointAction, GizWifiErrorCode result) {
	}

	public void didUpdateJointActionStatus(GizDeviceJointAction jointAction, GizWifiErrorCode result) {
	}

	public void didUpdateJointActionRule(GizDeviceJointAction jointAction, GizWifiErrorCode result) {
	}

}
