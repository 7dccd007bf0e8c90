/*
 * Runs a home screen that opens recording screens and uploads the recorded result file,
 * extDir/result.bin, to a connected Bluetooth device over an RFCOMM socket. A tap on the upload
 * tab asks for the A2DP proxy; its callback posts BLECONNECT to myHandler, which opens the socket
 * on a worker thread and builds a ConnectedThread that sends a header frame. That thread then
 * reads 3-byte replies and answers each with the next data chunk until the device reports
 * completion. A timer posts RECORDTIME every second while a reply is awaited, and clear() tears
 * the connection down; isThreadRun, task, sendTime2 and daThread are shared by the main, timer and
 * worker threads.
 */
package com.quavorio.source;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavorio.Bluetooth.BlueToothReceiver;
import com.quavorio.dialog.upLoadProDialog;
import com.quavorio.jblsmartbase.R;
import com.quavorio.utils.ByteUtil;
import com.quavorio.utils.CRCUtil;
import com.quavorio.view.MyTextView;
import com.belsatia.enrollment.AudioRecordAty;
import com.belsatia.enrollment.state;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class HomeMainActivity extends BaseActivity implements View.OnClickListener {
	private String TAG = "HomeMainActivity";
	/**
	 * Static, so it outlives a single instance; it is loaded from the ISOK preference in onCreate
	 * and again when the request-1 screen returns, and it gates the upload and picks the link icon
	 * and record text.
	 */
	public static boolean isOk;
	public SharedPreferences sp;
	private RelativeLayout head_layout, title_searche_layout, layout1, layout2;
	private ImageView userImg1, userImg2, logimg, titleIMG;
	public MyTextView textView;
	private TextView tv_pick_phone, tv_hang_up_phone, tv_record, tv_vis;
	/**
	 * One adapter for the process; the upload tap checks isEnabled on it before anything else.
	 */
	private static BluetoothAdapter _bluetooth = BluetoothAdapter
			.getDefaultAdapter();
	/**
	 * The well-known Serial Port Profile UUID, used to open the RFCOMM socket to the device.
	 */
	private static final UUID UUID_ANDROID_DEVICE = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothA2dp a2dp;
	/**
	 * Set only by the A2DP proxy callback when the first connected device's name has the expected
	 * prefix; the BLECONNECT handler reads it afterwards.
	 */
	private BluetoothDevice tDevice = null;
	/**
	 * File length recorded by writeHeadData; the UPDATA_PRO step divides the sent byte count by
	 * it.
	 */
	private long fileSize = 0;
	private ConnectedThread daThread;
	/**
	 * Activity-level socket assigned in the ConnectedThread constructor; cancel() closes it.
	 */
	private BluetoothSocket mmSocket = null;
	public int isBlueCon = 100;
	public BlueToothReceiver receiver;
	/**
	 * One timer thread for the whole activity; each wait for a reply schedules a fresh task on it,
	 * and onDestroy cancels it.
	 */
	private final Timer timer = new Timer();
	private TimerTask task;
	/**
	 * Counts one-second RECORDTIME ticks since the last reply; it is reset to 0 whenever the task
	 * is cancelled.
	 */
	public long sendTime2;
	public static final short NUMUSERS = 2;
	public String extDir;
	public BleState bleState;
	int color;
	int color1;
	private upLoadProDialog upDialog;
	int test = 0;
	/**
	 * Loop flag for ConnectedThread.run; clear(), the timeout and read errors set it false, and
	 * only the upload tap sets it true again before a new connection.
	 */
	private boolean isThreadRun = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_mian);
		getLanguageEnv();
		boolean a = isZh();
		System.out.println("sp ==> " + a);

		extDir = Environment.getExternalStorageDirectory().getPath()
				+ "/sensory/enrollment";
		// Opens the HARMAN preferences, clears RUN and reads ISOK before initView, which depends
		// on isOk.
		sp = getSharedPreferences("HARMAN", MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("RUN", false);
		e.commit();
		isOk = sp.getBoolean("ISOK", false);
		// Colors are loaded before initView because it applies color when isOk is true.
		color = getResources().getColor(R.color.post_bg2);
		color1 = getResources().getColor(R.color.black2);
		initView();
		upDialog = new upLoadProDialog(this, "");
		// The listener consumes the first Back press (repeat count 0), so the upload dialog cannot
		// be dismissed with Back; repeated key events fall through to false.
		upDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false; // 默认返回 false
				}
			}
		});
		// The receiver reports ACL connect and disconnect events to myHandler, which already
		// exists here because field initializers run before onCreate; it is unregistered in
		// onDestroy.
		receiver = new BlueToothReceiver(myHandler);
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(receiver, filter);

	}

	private void initView() {
		head_layout = (RelativeLayout) findViewById(R.id.head_layout);
		head_layout.setOnClickListener(this);
		head_layout.setVisibility(View.INVISIBLE);
		title_searche_layout = (RelativeLayout) findViewById(R.id.title_searche_layout);
		title_searche_layout.setOnClickListener(this);
		layout1 = (RelativeLayout) findViewById(R.id.layout1);
		layout1.setOnClickListener(this);
		tv_pick_phone = (TextView) findViewById(R.id.tv_pick_phone);
		userImg1 = (ImageView) findViewById(R.id.userImg1);
		if (isOk == true) {
			tv_pick_phone.setTextColor(color);
			userImg1.setBackgroundResource(R.drawable.home_icon_link_sel);
		} else {
			userImg1.setBackgroundResource(R.drawable.home_icon_link_normal);
			deleteDir(extDir, 1);
		}
		layout2 = (RelativeLayout) findViewById(R.id.layout2);
		layout2.setOnClickListener(this);
		tv_vis = (TextView) findViewById(R.id.tv_vis);
		tv_hang_up_phone = (TextView) findViewById(R.id.tv_hang_up_phone);
		tv_hang_up_phone.setText(getResources().getString(
				R.string.jbl_reject_btn));
		userImg2 = (ImageView) findViewById(R.id.userImg2);
		titleIMG = (ImageView) findViewById(R.id.titleIMG);
		// The title image is 50 dp high and 5/3 as wide, so 150 px high gives 250 px wide,
		// centered in its parent.
		int height = dip2px(this, 50);
		int width = height * 5 / 3;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleIMG.setLayoutParams(params);
		logimg = (ImageView) findViewById(R.id.logimg);
		logimg.setOnClickListener(this);
		textView = (MyTextView) findViewById(R.id.tab2);
		textView.setOnClickListener(this);
		tv_vis.setText(getResources().getString(R.string.jbl_version_btn) + "："
				+ getVersion());
		tv_record = (TextView) findViewById(R.id.tv_record);
		if (isOk == true) {
			tv_record.setText(getResources().getString(
					R.string.jbl_record_yes));
		} else {
			tv_record.setText(getResources()
					.getString(R.string.jbl_record_no));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver and tears down any upload through clear() before cancelling the
		// timer, after which no task can be scheduled on it.
		HomeMainActivity.this.unregisterReceiver(receiver);
		clear();
		timer.cancel();
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isOk is static and may have changed on another screen, so the link icon and text color
		// are refreshed on every resume.
		if (isOk == true) {
			tv_pick_phone.setTextColor(color);
			userImg1.setBackgroundResource(R.drawable.home_icon_link_sel);
		} else {
			tv_pick_phone.setTextColor(color1);
			userImg1.setBackgroundResource(R.drawable.home_icon_link_normal);
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.head_layout:
			intent.setClass(this, UpLoadAty.class);
			startActivity(intent);
			break;
		case R.id.title_searche_layout:
			intent.setClass(this, SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.logimg:
		case R.id.layout1:
			// Both the logo and layout1 open the recorder with request 1, passing isOk as
			// ENDRECORD; onActivityResult reloads isOk from preferences for that request.
			intent.putExtra("id", 1);
			intent.putExtra("ENDRECORD", isOk);
			intent.setClass(this, AudioRecordAty.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.layout2:
			// layout2 always passes ENDRECORD false and uses request 2, whose result carries an
			// end flag that sets the second link icon.
			intent.putExtra("id", 1);
			intent.putExtra("ENDRECORD", false);
			intent.setClass(this, AudioRecordAty.class);
			startActivityForResult(intent, 2);
			break;
		case R.id.tab2:

			// Upload needs Bluetooth on, a device connected on at least one of A2DP, HEADSET or
			// HEALTH, a finished recording (isOk) and an existing result.bin, checked in that
			// order.
			if (!_bluetooth.isEnabled()) {
				MyToastInfo(getResources().getString(
						R.string.jbl_open_and_connect_ble), 1000);
				bleState = BleState.CLOSE;
				return;
			} else {
				int a2dp = _bluetooth
						.getProfileConnectionState(BluetoothProfile.A2DP);
				int headset = _bluetooth
						.getProfileConnectionState(BluetoothProfile.HEADSET);
				int health = _bluetooth
						.getProfileConnectionState(BluetoothProfile.HEALTH);
				// flag stays -1 only when none of the three profiles reports STATE_CONNECTED; its
				// value is not used for anything else.
				int flag = -1;
				if (a2dp == BluetoothProfile.STATE_CONNECTED) {
					flag = a2dp;
				} else if (headset == BluetoothProfile.STATE_CONNECTED) {
					flag = headset;
				} else if (health == BluetoothProfile.STATE_CONNECTED) {
					flag = health;
				}
				if (flag == -1) { // 如果三个都没有链接 toast提示
					MyToastInfo(
							getResources().getString(R.string.jbl_connect_ble),
							1000);
				} else {

					if (isOk == true) {
						String url = extDir + "/result.bin";
						File ab = new File(url);
						if (ab.exists()) {
							// Switches the tab to its uploading look before the connection starts.
							changeUpLoad(true);
							if (!_bluetooth.isEnabled()) {
								MyToastInfo(getResources().getString(
										R.string.jbl_open_and_connect_ble),
										1000);
								return;
							}
							// With no live ConnectedThread a new connection is started; the log
							// fires whenever tDevice was not yet set, and the connection goes on
							// through the BLECONNECT message.
							if (daThread == null) {
								isThreadRun = true;
								new Thread(new Runnable() {
									@Override
									public void run() {
										BluetoothDevice b = getConnectBluetoothDevice();
										if (b == null) {
											Ilog(TAG, "device is null");
										}
									}
								}).start();

							} else {
								// A thread already exists, so the header frame is sent again on
								// the open socket, and the device's reply drives the chunks from
								// the current count.
								if (daThread != null) {
									daThread.writeHeadData();
								}
							}
						} else {
							MyToastInfo("文件不存在", 1000);
						}
					} else {
						MyToastInfo(
								getResources().getString(
										R.string.jbl_record_to_complete), 1000);

					}
				}
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 3 reports whether the user allowed Bluetooth to be turned on.
		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(HomeMainActivity.this, "蓝牙已经开启",
						Toast.LENGTH_SHORT).show();
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(HomeMainActivity.this, "不允许蓝牙开启",
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 1) {

			// Re-reads ISOK because the recorder screen may have changed it.
			isOk = sp.getBoolean("ISOK", false);
			if (isOk == true) {
				tv_pick_phone.setTextColor(color);
				userImg1.setBackgroundResource(R.drawable.home_icon_link_sel);
				tv_record.setText(getResources().getString(R.string.jbl_record_yes));
			} else {
				deleteDir(extDir, 2);
				tv_record.setText(getResources().getString(R.string.jbl_record_no));
			}
		} else if (requestCode == 2) {
			if (data == null) {
				return;
			}
			// This local sp shadows the preferences field; it holds the returned end flag, default
			// false.
			boolean sp = data.getBooleanExtra("end", false);
			if (sp == true) {

				tv_hang_up_phone.setTextColor(color);
				userImg2.setBackgroundResource(R.drawable.home_icon_link_sel);
			} else {
				tv_hang_up_phone.setTextColor(color1);
				userImg2.setBackgroundResource(R.drawable.home_icon_link_normal);
			}
		}
	}

	long exitTime = 0;

	// 退出
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Two Back presses within 2000 ms exit: a press at 0 ms shows the toast, one at 1500
			// ms finishes and kills the process, and one at 2500 ms only shows the toast again.
			if ((System.currentTimeMillis() - this.exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出 ",
						Toast.LENGTH_SHORT).show();
				this.exitTime = System.currentTimeMillis();
			} else {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	};

	/**
	 * The profile proxy answers asynchronously, so this returns tDevice as it was before the call,
	 * null the first time. The result arrives later as BLECONNECT when the first connected A2DP
	 * device's name starts with "JBL", or BLENOTCONECTJBL otherwise; other connected devices are not
	 * checked.
	 */
	public BluetoothDevice getConnectBluetoothDevice() {
		BluetoothProfile.ServiceListener msl = new BluetoothProfile.ServiceListener() {

			@Override
			public void onServiceDisconnected(int profile) {
				System.out.println("disconnected");
				// Losing the proxy clears a2dp and is reported like a link loss, whose handler
				// runs clear().
				a2dp = null;
				sendMsg(state.BLEDISCONNECT_FAIL, null);
			}

			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				a2dp = (BluetoothA2dp) proxy;
				if (a2dp != null) {
					// only the first connected device is checked
					List<BluetoothDevice> devices = a2dp.getConnectedDevices();
					Iterator<BluetoothDevice> it = devices.iterator();
					if (it.hasNext()) {
						BluetoothDevice device = it.next();
						if (device.getName().startsWith("JBL")) {
							tDevice = device;
							sendMsg(state.BLECONNECT, null);
						} else {
							sendMsg(state.BLENOTCONECTJBL, null);
						}
					}
				}
			}
		};
		_bluetooth.getProfileProxy(this.getApplicationContext(), msl, BluetoothProfile.A2DP);

		return tDevice;
	}

	// 发通知
	public void sendMsg(int what, String date) {
		// Wraps a what code into a message for myHandler, adding a Bundle under key txt only when
		// date is non-null, so any thread can report to the main thread.
		Message msg = new Message();
		msg.what = what;
		if (date != null) {
			Bundle bundle = new Bundle();
			bundle.putString("txt", date);
			msg.setData(bundle);
		}
		myHandler.sendMessage(msg);
	}

	public enum BleState {
		CONNECT, DICONNECT, CLOSE
	}

	long BLETime = 0;
	/**
	 * Created on the main thread, so every state change, UI update and clear() call runs there,
	 * whichever thread sent the message.
	 */
	final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case state.BLECONNECT:
				bleState = BleState.CONNECT;
				// tDevice was set by the proxy callback just before this message was posted; the
				// socket work goes to a new thread.
				new Thread(new Runnable() {
					public void run() {
						SocketConnect(tDevice); // 连接
					}
				}).start();

				break;
			case state.SENDDATAOVERTIME:// 发送失败
				Ilog(TAG, "发送超时  bleState = " + bleState);
				// The failure toast shows only if a connection thread exists; clear() runs either
				// way.
				if (daThread != null) {
					MyToastInfo(getResources().getString(
							R.string.jbl_upload_fail), 1000);
				}

				clear();
				break;
			case state.BLENOTCONECTJBL:// 连接到非JBL设备
				MyToastInfo(
						getResources().getString(R.string.jbl_connect_ble),
						1000);
				break;
			case state.RECORDTIME:
				// One tick per second while a reply is awaited; the 11th tick, about 11 s without
				// a reply, tells the device it failed, stops the timer and the read loop, and
				// posts SENDDATAOVERTIME so clear() closes the socket.
				sendTime2++;
				if (sendTime2 > 10) {// 发送超时 发送失败 10秒数据都没回复
					Ilog(TAG, "发送超时  isThreadRun = " + isThreadRun);
					sendTime2 = 0;
					if (daThread != null) {
						Ilog(TAG, "发送超时 111 ");
						daThread.sendFail();
					}
					if (task != null) {
						task.cancel();
						task = null;
						sendTime2 = 0;
					}
					isThreadRun = false;
					sendMsg(state.SENDDATAOVERTIME, null);
				}
				break;
			case state.SHOWDIALOG: // 已连接到设备可以上传
				// Posted after the socket opens and again when the device accepts the header; the
				// dialog is shown only if hidden, and the tab returns to its idle look.
				if (upDialog != null) {
					if (!upDialog.isShowing()) {
						upDialog.showDialog(1, 1);
					}
				}
				changeUpLoad(false);
				break;
			case state.BLECONNECTAGAIN:
				bleState = BleState.CONNECT;
				break;
			case state.LOADSUCCESS:
				MyToastInfo(
						getResources().getString(R.string.jbl_upload_succ),
						1000);
				upDialog.dismiss();
				// Resets the sent byte count and chunk index so a later upload on the same thread
				// starts at byte 0.
				daThread.setAllPro(0);
				changeUpLoad(false);
				if (task != null) {
					task.cancel();
					task = null;
					sendTime2 = 0;
				}
				break;
			case state.BLEDISCONNECT_FAIL:
				// At most one disconnect toast per 5 s, but the state change and teardown happen
				// on every message.
				if (System.currentTimeMillis() - BLETime > 5000) {// 防止轰炸 5秒toast显示一个
					MyToastInfo(
							getResources()
									.getString(R.string.jbl_ble_disconnect),
							1000);
					BLETime = System.currentTimeMillis();
				}
				bleState = BleState.CLOSE;
				clear();
				break;
			case state.UPDATA_PRO: // 更新进度
				// Progress is the count before the chunk is sent over fileSize, rounded half up to
				// two places: 333 of 1000 gives 0.333, then 0.33, then 33%.
				float rate = (float) msg.arg2 / fileSize;

				BigDecimal b = new BigDecimal(rate);
				float f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP)
						.floatValue();
				int pro = (int) (f1 * 100);

				String up_proString = pro + "%";
				upDialog.setTextPro(up_proString);
				break;
			case state.SOCKET_FAIL:
				MyToastInfo(getResources().getString(
						R.string.jbl_socket_connect_overtime), 1000);
				// clear() still stops any older thread and pending timer task after a failed
				// socket open.
				clear();
				break;
			default:
				break;
			}
		};
	};

	private void MyToastInfo(String s, int time) {
		Toast.makeText(this, s, time).show();
	}

	/**
	 * Must run off the main thread because connect() blocks. On failure the socket is closed and
	 * SOCKET_FAIL is posted; on success any earlier ConnectedThread is interrupted and replaced.
	 */
	public void SocketConnect(BluetoothDevice device) {
		Ilog(TAG, "SocketConnect come = " + device);
		BluetoothSocket tmp = null;
		// A null device does nothing and posts no message.
		if (device != null) {
			try {
				tmp = device.createRfcommSocketToServiceRecord(UUID_ANDROID_DEVICE);
				tmp.connect();
			} catch (Exception e2) {
				try {
					if (tmp != null) {
						tmp.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				sendMsg(state.SOCKET_FAIL, null);
				return;
			}
			if (daThread != null) {
				daThread.interrupt();
				daThread = null;
			}
			daThread = new ConnectedThread(tmp);
			daThread.start();
		}
	}

	private class ConnectedThread extends Thread {
		private InputStream mmInStream = null;
		private OutputStream mmOutStream = null;
		/**
		 * tp is the index of the next 64-byte chunk and gives the skip offset for non-final
		 * chunks; count is bytes sent so far; rc is the last read count; leng is the file length
		 * set by writeHeadData.
		 */
		private int tp = 0;
		private int count = 0;
		private int rc = -1;
		private long leng = 0;

		public void setAllPro(int pro) {
			count = pro;
			tp = 0;
		}

		/**
		 * Runs on the caller's thread, SocketConnect's worker, before run() starts: it waits 500
		 * ms, posts SHOWDIALOG and sends the header. The socket is kept in the activity's mmSocket, which
		 * cancel() closes.
		 */
		public ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
				mmInStream = tmpIn;
				mmOutStream = tmpOut;
				Thread.sleep(500);
				sendMsg(state.SHOWDIALOG, null); // 连接成功
				writeHeadData();
			} catch (Exception e1) {
				e1.printStackTrace();
				Ilog(TAG, "SocketConnect error8 ");
			}
		}

		public void run() {
			if (mmSocket != null) {
				byte[] buffer = new byte[3];
				while (isThreadRun) {
					try {
						// A new task is scheduled before each blocking read, so the timeout counts
						// from the start of each wait; it is cancelled and the tick count reset
						// once a reply arrives.
						task = new TimerTask() {
							public void run() {
								sendMsg(state.RECORDTIME, null);
							}
						};
						timer.schedule(task, 1000, 1000);
						// the whole 3-byte reply, though it may come in parts; a closed connection
						// ends the loop
						new DataInputStream(mmInStream).readFully(buffer);
						if (task != null) {
							task.cancel();
							task = null;
							sendTime2 = 0;
						}
						// Replies start with -86; byte 1 matches the request answered (-54 for the
						// header, -53 for a chunk) and byte 2 its result. Any other combination is
						// ignored and the loop waits for the next reply.
						if (buffer != null && buffer[0] == -86) {
							if (buffer[1] == -54) { // 获取query
								// Header accepted: show the dialog and send the first chunk.
								if (buffer[2] == 0) { // 成功
									sendMsg(state.SHOWDIALOG, null);
									writeData();
								} else if (buffer[2] == 1) { // 失败
									sendMsg(state.SENDDATAOVERTIME, null);
								} else if (buffer[2] == -18) {// 失败
									sendMsg(state.SENDDATAOVERTIME, null);
								}
							} else if (buffer[1] == -53) { // 进行写入操作
								// 0 asks for the next chunk, 2 ends the upload, and 1 or -18 fail
								// it.
								if (buffer[2] == 0) {
									writeData();
								} else if (buffer[2] == 1) { // 失败
									sendMsg(state.SENDDATAOVERTIME, null);
								} else if (buffer[2] == 2) { // 同步完成
									sendMsg(state.LOADSUCCESS, null);
								} else if (buffer[2] == -18) {// 失败
									sendMsg(state.SENDDATAOVERTIME, null);
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						isThreadRun = false;

					}
				}
			}

		}

		/**
		 * Reopens the file for every chunk and skips to that chunk's offset, so each call costs
		 * one open and one skip.
		 */
		public void writeData() {
			String dataurl = extDir + "/result.bin";
			File dataFile = new File(dataurl);
			boolean isExists = dataFile.exists();
			InputStream inputS = null;
			try {
				if (!isExists)
					return;
				inputS = new FileInputStream(dataurl);
				byte[] send;
				boolean isLast = false;
				int num = 64;
				// Chunks are 64 bytes; when fewer than 64 remain, the last chunk takes the rest
				// from the end of the file. With leng 130 and count 128, num is 2 and the read
				// starts at byte 128.
				if (leng - count < 64 && leng - count > 0) {
					num = (int) (leng - count);
					isLast = true;
				}
				// Everything has already been sent: return without a frame and without advancing
				// tp.
				if (count == dataFile.length()) {// 已经全部写入
					return;
				}

				// Progress is posted with the count before this chunk is added.
				Message msg = new Message(); // 更新进度
				msg.what = state.UPDATA_PRO;
				msg.arg2 = count;
				myHandler.sendMessage(msg);
				byte bs_ab = -86;
				byte[] byte1 = { bs_ab };
				byte bs_ab1 = -53;
				byte[] byte2 = { bs_ab1 };
				byte[] byte3 = { (byte) num };
				byte[] crc_file = new byte[num];
				byte[] crc = new byte[num];

				// The frame is -86, -53, num, num data bytes, then a 2-byte CRC over -53, num and
				// the data but not the leading -86; a full chunk is 69 bytes.
				send = ByteUtil.byteMerger(byte2, byte3);
				if (isLast) {
					inputS.skip(leng - num);
				} else {
					inputS.skip(tp * 64);
				}

				BufferedInputStream sbuff = new BufferedInputStream(inputS);
				// rc may be less than num; count grows by what was read, and unread slots stay 0
				// in crc.
				if ((rc = sbuff.read(crc_file, 0, num)) != -1) {
					count += rc;
					// Each byte goes through hex text: a negative byte such as -54 gives ffffffca,
					// which is cut to ca, and a small one such as 5 is padded to 05.
					for (int i = 0; i < crc_file.length; i++) {
						String crc2 = Integer.toHexString(crc_file[i]);
						if (crc2.length() == 1) {
							crc2 = "0" + crc2;
						}
						if (crc2.contains("ffffff")) {
							crc2 = crc2.replace("ffffff", "");
						}
						byte[] temp = ByteUtil.hexString2Bytes(crc2);
						if (temp.length > 0)
							crc[i] = temp[0];
					}
					send = ByteUtil.byteMerger(send, crc); // 命令＋数据包
					// CRC 转成16进制字符串, 不足4位左边补0
					String crc_string = Integer.toHexString(CRCUtil.do_crc(send));
					// Pads the CRC hex to four digits so it converts to two bytes, so 3a becomes
					// 003a.
					if (crc_string != null && crc_string.length() < 4) {
						int num_temp = 4 - crc_string.length();
						String th = "";
						for (int j = 0; j < num_temp; j++) {
							th += "0";
						}
						crc_string = th + crc_string;
					}
					byte[] send_crc_byte = ByteUtil.hexStringToBytes(crc_string);
					byte[] send_date = ByteUtil.byteMerger(byte1, send);
					send_date = ByteUtil.byteMerger(send_date, send_crc_byte);
					mmOutStream.write(send_date);
					mmOutStream.flush();
				}
				

			} catch (Exception e2) {
				e2.printStackTrace();
			} finally {
				try {
					if (inputS != null) inputS.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// tp advances after a frame is sent and also after an exception, but not on the early
			// returns.
			tp++;
		}

		// 通知设备发送失败
		public void sendFail() {
			Ilog(TAG, "sendFail come ");

			try {
				// Sent on timeout, before SENDDATAOVERTIME clears the connection.
				byte[] send = new byte[4];
				// A fixed 4-byte frame with no length field or CRC.
				send[0] = -86;
				send[1] = -51;
				send[2] = -50;
				send[3] = -49;
				mmOutStream.write(send);
				mmOutStream.flush();
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}

		/**
		 * Sends the 8-byte start frame: the two lead bytes, the file length as 4 big-endian bytes,
		 * then a 2-byte CRC. It also sets leng and fileSize, which writeData and the progress step
		 * read, so it must run before any chunk is sent.
		 */
		public void writeHeadData() {
			Ilog(TAG, "writeHeadData come");
			String dataurl = extDir + "/result.bin";
			File dataFile = new File(dataurl);
			boolean isExists = dataFile.exists();
			byte[] send_data = null;
			int temp = 0;
			try {
				// With no file nothing is sent, and leng and fileSize keep their earlier values.
				if (isExists) {
					leng = dataFile.length();
					fileSize = leng;
					send_data = new byte[8];
					send_data[0] = -86;
					send_data[1] = -54;
					// The length becomes 8 hex digits, then 4 big-endian bytes: 1000 gives 3e8,
					// padded to 000003e8, giving bytes 00 00 03 e8.
					String sp = Long.toHexString(leng);
					if (sp != null) {
						if (sp.length() < 8) {
							int num = 8 - sp.length();
							String th = "";
							for (int i = 0; i < num; i++) {
								th += "0";
							}
							sp = th + sp;
						}
						// The header CRC covers -54 and the 4 length bytes, not the leading -86.
						byte[] check_byte_one = new byte[5];
						check_byte_one[0] = -54;
						byte[] new_byte = ByteUtil.hexStringToBytes(sp); // 转换成字节数组
						for (int i = 0; i < 4; i++) { // 4个字节前面两位为-86和-54
							send_data[i + 2] = new_byte[i];
							check_byte_one[i + 1] = new_byte[i];
						}
						temp = CRCUtil.do_crc(check_byte_one);
						// CRC 转成16进制字符串, 不足4位左边补0
						String crc_string = Integer.toHexString(temp);
						if (crc_string != null && crc_string.length() < 4) {
							int num = 4 - crc_string.length();
							String th = "";
							for (int i = 0; i < num; i++) {
								th += "0";
							}
							crc_string = th + crc_string;
						}
						byte[] check_byte = ByteUtil.hexStringToBytes(crc_string);
						// If the CRC does not convert to exactly 2 bytes, bytes 6 and 7 stay 0.
						if (check_byte != null && check_byte.length == 2) {
							send_data[6] = check_byte[0];
							send_data[7] = check_byte[1];
						}

						mmOutStream.write(send_data);
						mmOutStream.flush();
					} else {
						Ilog(TAG, "writeHeadData 16进制错误");
					}
				}

			} catch (Exception e2) {
				e2.printStackTrace();
				Ilog(TAG, "writeHeadData come error");
			}

		}

		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Order matters: isThreadRun goes false before the socket closes, so the read that then fails
	 * ends run() instead of looping. The dialog is dismissed only when a thread existed, while a
	 * pending timer task is cancelled in every case.
	 */
	public void clear() {
		if (daThread != null) {
			isThreadRun = false;
			daThread.cancel();
			daThread.setAllPro(0);
			daThread.interrupt();
			daThread = null;
			if (upDialog != null)
				upDialog.dismiss();
		}

		if (task != null) {
			task.cancel();
			task = null;
			sendTime2 = 0;
		}
	}

	// button状态
	public void changeUpLoad(boolean isShow) {
		// true gives the uploading look (load_proress background, white text), false the idle look
		// (up_load_ok background, post_bg2 text).
		Drawable yellow = null;
		int col = 0;
		Drawable draw = null;
		if (isShow) {
			yellow = getResources().getDrawable(R.drawable.load_proress);
			draw = getResources().getDrawable(R.drawable.home_load);
			col = getResources().getColor(R.color.WhiteColor);
			// setCompoundDrawables draws with the drawable's bounds, so they are set to its
			// minimum size first.
			draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
			textView.setTextColor(col);
			textView.setCompoundDrawables(draw, null, null, null); // 设置左图标
			textView.setBackgroundDrawable(yellow);
			// Padding is set again after the background, since setting a background drawable can
			// replace the view's padding.
			textView.setPadding(0, (int) getResources().getDimension(R.dimen.padding_15), 0,
					(int) getResources().getDimension(R.dimen.padding_15));
		} else {
			draw = getResources().getDrawable(R.drawable.on_loading_);
			yellow = getResources().getDrawable(R.drawable.up_load_ok);
			col = getResources().getColor(R.color.post_bg2);
			draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
			textView.setTextColor(col);
			textView.setCompoundDrawables(draw, null, null, null); // 设置左图标
			textView.setBackgroundDrawable(yellow);
			textView.setPadding(0, (int) getResources().getDimension(R.dimen.padding_15), 0,
					(int) getResources().getDimension(R.dimen.padding_15));

		}

	}

	/**
	 * Maps the default locale to a language tag: zh with CN or TW gives zh-CN or zh-TW, pt with BR
	 * or PT gives pt-BR or pt-PT, and anything else keeps the bare language, so en_US gives en.
	 */
	private String getLanguageEnv() {
		Locale l = Locale.getDefault();
		String language = l.getLanguage();
		String country = l.getCountry().toLowerCase();
		if ("zh".equals(language)) {
			if ("cn".equals(country)) {
				language = "zh-CN";
			} else if ("tw".equals(country)) {
				language = "zh-TW";
			}
		} else if ("pt".equals(language)) {
			if ("br".equals(country)) {
				language = "pt-BR";
			} else if ("pt".equals(country)) {
				language = "pt-PT";
			}
		}
		return language;
	}

	/**
	 * True when the resources locale's language ends with zh, as with zh itself.
	 */
	private boolean isZh() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		return language.endsWith("zh");
	}

	public enum UserType {
		EFT, UDT
	}

	public enum UserState {
		UNUSED, RECORDED, ENROLLED
	}
}
