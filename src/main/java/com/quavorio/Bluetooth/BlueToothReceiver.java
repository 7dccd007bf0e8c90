/*
 * Forwards Bluetooth ACL link broadcasts to the Handler given at construction. Connect and
 * disconnect events become messages whose what field is a constant from state. A disconnect
 * request only updates the local status text.
 */
package com.quavorio.Bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belsatia.enrollment.state;

/**
 * Turns ACL broadcasts into handler messages: BLECONNECTAGAIN on connect, BLEDISCONNECT_FAIL on
 * disconnect, and nothing sent for a disconnect request. btMessage is only stored locally.
 */
public class BlueToothReceiver extends BroadcastReceiver {
	private Handler myHandler;
	private String btMessage = "";
	public BlueToothReceiver() {
		super();
	}
	/**
	 * sendMsg posts only to the Handler passed here. With the no-argument constructor the field
	 * stays null.
	 */
	public BlueToothReceiver(Handler myHandler) {
		this.myHandler = myHandler;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
       
        // The device extra supplies the name used in both the log line and the status text.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        
        Log.i("TAG---BlueTooth","接收到蓝牙状态改变广播！！");
        Log.i("TAG---BlueTooth", "action = "+action+"; name = " + device.getName());
        
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) 
        {
        	btMessage = device.getName() + "设备已连接！！";
        	// The what code tells the Handler's owner that the link came back.
        	sendMsg(state.BLECONNECTAGAIN);
        } 
        else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) 
        {
        	btMessage = device.getName() + "正在断开蓝牙连接。。。";
        	
        } 
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) 
        {
        	btMessage = device.getName() + "蓝牙连接已断开！！";
        	sendMsg(state.BLEDISCONNECT_FAIL);
        } 
	}
	/**
	 * Puts the code in a new Message's what field and queues it on the stored Handler. No arg or
	 * object is attached.
	 */
	public void sendMsg(int which) {
		Message msg = new Message();
		msg.what = which;
		myHandler.sendMessage(msg);
	}
}
