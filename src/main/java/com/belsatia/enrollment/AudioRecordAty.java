/*
 * Runs a voice-enrollment screen that records three numbered takes per user for up to two users,
 * shows a level meter and per-take pass marks, plays takes back, and can stream a result file to a
 * paired Bluetooth device. onCreate sets up the shared static state, starts the Audio and Recog
 * worker threads, and loads preferences and language and trigger packs. Worker callbacks reach the
 * UI as numbered messages through sendMsg and a Handler, and each message drives
 * updateEnrollScreen. Buttons move the session between first user, second user, re-record and
 * exit. ConnectedThread answers three-byte requests from the device by sending a header and then
 * 64-byte CRC-checked chunks of result.bin.
 */
package com.belsatia.enrollment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.AsyncPlayer;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavorio.dialog.ExitDialog;
import com.quavorio.dialog.NoticDialog;
import com.quavorio.jblsmartbase.R;
import com.quavorio.source.BaseActivity;
import com.quavorio.utils.ByteUtil;
import com.quavorio.utils.CRCUtil;
import com.quavorio.utils.Configure;
import com.quavorio.view.MyTextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Nearly all state is static and shared with the worker threads and handlers through the main
 * pointer, so only one live instance is expected; onCreate replaces main and logs when one was
 * already set.
 */
public class AudioRecordAty extends BaseActivity implements
		View.OnClickListener{

	public static final String TAG = "AudioRecordAty";

	/**
	 * Marker for the no-trigger case; onCreate writes the same literal into triggerName when no
	 * trigger vocabulary pack can be loaded.
	 */
	protected static final String COMMANDONLY = "<No Trigger>";

	// media-related globals
	protected static Audio audioInstance = null;
	public static Recog recogInstance = null;

	/**
	 * Taken once at class load and used only by getConnectBluetoothDevice to ask for an A2DP
	 * profile proxy.
	 */
	private static BluetoothAdapter _bluetooth = BluetoothAdapter.getDefaultAdapter();
	
	private static SharedPreferences sharedPrefs = null;

	// directory for application data
	public static String appDir = "";

	// globals for files and directories
	public static String appDirFull = null;
	public static String saveDirFull = null;

	/**
	 * Holds only the player most recently created by playSyncAudioFile; that player releases
	 * itself when playback completes.
	 */
	private static MediaPlayer mp = null;

	// layouts
	protected static LinearLayout tabLayout1 = null;
	protected static LinearLayout tabLayout2 = null;

	// top and bottom labels
	protected static TextView trainRecord = null;
	protected static TextView trainCancel = null;
	public static boolean isTest = false;

	// text views
	protected static TextView trainTV1 = null;
	protected static TextView pass1Text = null;
	protected static TextView pass2Text = null;
	protected static TextView pass3Text = null;

	// user tabs
	protected static MyTextView[] myTextView = new MyTextView[3];
	/**
	 * Second row of play tabs (tab4 to tab6), which always play the second user's takes;
	 * myTextView holds the first row for the current user.
	 */
	protected static MyTextView[] playViews = new MyTextView[3];

	protected static MyTextView tv_paly1 = null;
	protected static MyTextView tv_paly2 = null;
	protected static MyTextView tv_paly3 = null;
	protected static MyTextView tv_paly4 = null;
	protected static MyTextView tv_paly5 = null;
	protected static MyTextView tv_paly6 = null;

	protected static LinearLayout paly_layout = null;

	// results text view
	protected static TextView resultsTV = null;

	/**
	 * Set by loadConfig: MIC when the audio_mode_recognition preference is true or absent,
	 * VOICE_RECOGNITION when it is false.
	 */
	protected static int recsrc;

	/**
	 * Both levels are saved as longs by saveConfig and read back as ints by loadConfig, which
	 * defaults each to 3.
	 */
	public static int svLevel;
	public static int triggerLevel;

	static NoticDialog noticDialog;

	// person-specific globals
	public static final short NUMUSERS = 2;

	// default EFT and UDT indexes
	public static final short NUMEFT = 0;
	public static final short NUMUDT = 2;

	// default number of needed enrollment utters
	public static final short NUMENROLL = 3;

	// language pack info
	public static LangPackMan.packClass langPack = null;
	public static String langPackName = null;

	// trigger vocab pack info
	public static VocabPackMan.packClass trigPack = null;

	// enrollment screen modes
	static final int ENROLLSCREENRESET = 0;
	/**
	 * updateEnrollScreen branches on these values; any other value falls into its last branch,
	 * which clears listen and redraws the record button.
	 */
	static final int ENROLLSCREENSTART = 1;
	static final int ENROLLSCREENSTOP = 2;
	static final int ENROLLSCREENPASS = 3;
	static final int ENROLLSCREENDONE = 4;

	// enrollment index
	public static short enrollIdx = 1;

	// toast stuff
	static ViewGroup mytoast = null;

	/**
	 * Base context set in onCreate; the static helpers writeStorage, playAudiofile and
	 * playSyncAudioFile need it and fail until onCreate has run.
	 */
	private static Context context = null;

	// basic pointer back to main activity
	static AudioRecordAty main = null;
	/**
	 * Worker threads for Audio and Recog; onAudioStop interrupts and clears them, and the restart
	 * paths in upLoad and onClick create new ones.
	 */
	protected static Thread athread = null;
	protected static Thread rthread = null;

	// asynchronous media player
	static AsyncPlayer aPlayer = null;

	/**
	 * Cleared only by the fallback branch of updateEnrollScreen.
	 */
	static int listen = 0;

	// === options menu data
	// selected DSP chip
	public static String dspTarget = "";

	// user information
	// number of the user to be enrolled. Values: 1=first user, 2=second user
	public static int userID = 1;
	// dialog box for user listen/reset/delete options
	static AlertDialog userOptions = null;
	static AlertDialog userOptions2 = null;

	// full path for external storage
	public static String extDir = null;

	// enrollment modes
	private static final int UDTMODE = 0;
	/**
	 * udtsidMode is compared with UDTMODE in the done screen to hide the record button when it is
	 * 0.
	 */
	private static final int SIDMODE = 1;

	// whether to let user select fixed command or allow only custom command
	public static boolean includeFixed = false;

	// flag to require pause before last utterance
	public static boolean requirePause = false;

	// flag to show VU meter
	public static boolean showVu = true;

	/**
	 * Read from the ignore_sv_rejections preference, default true.
	 */
	public static boolean ignoreRejections = true;
	
	/**
	 * Set true after a take while takes remain and false when enrollment completes or is reset;
	 * tv_record and the re-record taps only act according to it.
	 */
	public static boolean enrollRequired = false;

	// flag to permit retries while in enrollment (or training) mode
	public static boolean retryMode = false;

	// 0 when svsid_mode is "trig_only", 1 otherwise
	public static int udtsidMode = 0;

	// === === === ===

	// progress bar for enrollment demo
	static ProgressBar scoreBar = null;
	static TextView scoreTV = null;
	static LinearLayout scoreLayout = null;

	// === trigger recognition

	// OK command count for trigger vocabulary implementations
	private static long trigCount = 0;

	// trigger veto sensitivity slider position
	public static int trigSensitivityDefault = 0;
	// currently selected trigger sensitivity
	public static int trigSensitivity = trigSensitivityDefault;

	// Trigger & command params
	public static String triggerName = null;

	// corresponding string and wake-words to be shown on the screen
	public static String trigcomm = null;

	// wake-word neural net file name
	public static String FTnetFile = null;

	/**
	 * Search file chosen from the trigger pack by trigSensitivity as an index, so the sensitivity
	 * must be a valid index into that pack's list.
	 */
	public static String FTsearchFile = null;

	// wake-word anti model file name
	public static String FTantidataFile = null;

	// emotion gender class feature file name
	public static String genderFile = null;
	
	/**
	 * When false, the start and reset paths build new Audio and Recog instances and threads before
	 * recording.
	 */
	static boolean isPermission = true;

	/**
	 * Quality description last chosen in onCreate's quality tiers; reused for both rows.
	 */
	protected static String notic = "";

	/**
	 * Score of the last take set; below 0.4 the record and next-user paths show the re-record
	 * dialog instead of going on, and message 264 scales it by 100 to an int.
	 */
	static float score = 0.0f;

	/**
	 * Mark the first and second user as done; AgainRecord clears the one for the current userID,
	 * and both must be true before tv_record posts ENROLL.
	 */
	boolean OrderOne;
	boolean OrderTwo;
	/**
	 * Quality values stored by gotoHome(true) as quality_one and quality_two.
	 */
	int QUTOne;
	int QUTTwo;

	private RelativeLayout backLayout;
	private RelativeLayout layout_title1;
	private LinearLayout layout_order2;
	private TextView titleTextView;
	private TextView tv_title2;
	private TextView tv_title3;

	AlertDialog deleteAllUsersDialog = null;
	AlertDialog editNameDialog = null;
	AlertDialog cantMixDialog = null;

	/**
	 * True once the first take has been started and until enrollment completes; while true, back
	 * and cancel ask for confirmation instead of leaving.
	 */
	private boolean isRUN = false;

	/**
	 * Filled asynchronously by the A2DP proxy callback in getConnectBluetoothDevice.
	 */
	BluetoothDevice tDevice = null;

	// handles the answers of the exit / re-record dialogs
	private BaseActivity.PostOrCanser postOrCanser = new BaseActivity.PostOrCanser() {
		// The confirm answer of an exit dialog: leaves without saving, which also deletes the
		// current user's recordings.
		@Override
		public void Post() {
			main.gotoHome(false);
		}

		@Override
		public void upLoad(Intent intent) {
			// Only an intent whose order extra is 0 acts; it resets the whole session to the first
			// user and first take, clearing stored quality and the ISOK flag.
			if (intent != null) {
				int order = intent.getIntExtra("order", 0);
				switch (order) {
				case 0:
					// start the recording all over again
					isAgain = false;
					// Writes to the same private preferences file that gotoHome and onCreate's
					// quality display read.
					SharedPreferences.Editor editor = getSharedPreferences("HARMAN", MODE_PRIVATE).edit();
					OrderOne = false;
					OrderTwo = false;
					isOne = false;
					isTwo = false;
					isThr = false;
					userID = 1;
					editor.putBoolean("ISOK", false);
					editor.putInt("quality_one", 0);
					editor.putInt("quality_two", 0);
					editor.commit();
					titleTextView.setText(getResources().getString(R.string.jbl_accept_btn));
					layout_title1.setVisibility(View.GONE);
					layout_order2.setVisibility(View.GONE);
					resultsTV.setVisibility(View.VISIBLE);
					trainTV1.setVisibility(View.VISIBLE);
					vu1.setVisibility(View.VISIBLE);
					isEnd = false;
					enrollRequired = false;
					paly_layout.setVisibility(View.GONE);
					trainCancel.setText(main.getString(R.string.jbl_cancle_btn));
					int color2 = main.getResources()
							.getColor(R.color.cancle_bg1);
					trainCancel.setBackgroundColor(color2);
					// userID was reset to 1 just above, so the first user's files are the ones
					// removed.
					deleteDir(extDir + "/", userID);

					// Rebuilds the Audio and Recog threads the same way onCreate does, starting
					// Recog only when the SDK reports it has not expired.
					if (!isPermission) {
						if (audioInstance != null) {
							audioInstance.setRecording(false);
						}

						audioInstance = new Audio(AudioRecordAty.this);
						athread = new Thread(audioInstance);
						athread.start();

						// create the recognition object
						recogInstance = new Recog();
						rthread = new Thread(recogInstance);

						// init SDK
						recogInstance.initSDK();

						// start recog thread if SDK initialized OK and not expired
						Ilog(TAG ,"expired=" + recogInstance.expired);
						if (!recogInstance.expired) {
							rthread.start();
						}

						if (!recogInstance.expired) {
							// reset enrollment mode to default
							recogInstance.setMode(recogInstance.trig,
									(short) udtsidMode);
						}
					}

					// Recording is stopped before the screen is reset so the new take starts from
					// a stopped state.
					stopRecord();

					// reset where we are
					if (enrollIdx != 99)
						enrollIdx = 1;
					// RESET followed by START makes the first take the highlighted one, since
					// enrollIdx was just set to 1 unless in custom feedback mode.
					updateEnrollScreen(ENROLLSCREENRESET);
					updateEnrollScreen(ENROLLSCREENSTART);

					// All three pass markers go back to the normal icon and colour, undoing any
					// pass marks from the earlier session.
					int buColor = main.getResources()
							.getColor(R.color.black2);
					Drawable drawable = main.getResources().getDrawable(
							R.drawable.recording_but_audio_normal);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					pass1Text.setTextColor(buColor);
					pass1Text.setCompoundDrawables(null, drawable, null, null);
					pass2Text.setTextColor(buColor);
					pass2Text.setCompoundDrawables(null, drawable, null, null);
					pass3Text.setTextColor(buColor);
					pass3Text.setCompoundDrawables(null, drawable, null, null);
					trainTV1.setText(main.getString(R.string.jbl_ready_record));
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void Canser() {
		}
	};

	// wait for audio thread to complete shutdown.
		public void waitForAudioShutdown() {
	        // Polls isStopped every 100 ms by waiting on this activity's monitor, so the calling
	        // thread blocks until the audio worker reports it has stopped; onAudioStop calls it
	        // before exitAudio.
	        if (audioInstance != null) {
	        	while (!audioInstance.isStopped()) {
	        		synchronized (this) {
						try {
							this.wait(100); // 1/10 second
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
	        		Ilog(TAG ,"waiting for audio shutdown...");
	        	}
	        }
	        
		}

	/**
	 * Flips the Audio recording state; with flush true it also drops buffered audio and sets
	 * Recog's resetFlag, so recogInstance must exist when flush is requested.
	 */
	public void toggleRecord(boolean flush) {
		Ilog(TAG ,"toggleRecord");
		if (audioInstance != null) {
			if (audioInstance.isRecording()) {
				Ilog(TAG ,"toggleRecord: stop");
				audioInstance.setRecording(false);
			} else {

				// make sure we're not playing something
				if (aPlayer != null) {
					aPlayer.stop();
				}

				Ilog(TAG ,"toggleRecord: start");
				audioInstance.setRecording(true);

			}

			// The flush runs whether recording was just turned on or off.
			if (flush) {
				audioInstance.flushAudio();
				recogInstance.resetFlag = true;
			}
		}
	}

	/**
	 * Safe to call when no Audio instance exists or it is already idle; it only ever turns
	 * recording off.
	 */
	public static void stopRecord() {
		if (audioInstance != null && audioInstance.isRecording()) {
			audioInstance.setRecording(false);
		}
	}

	// save client configuration
	void saveConfig() {
		// get persistent storage
		SharedPreferences config = getSharedPreferences("HARMAN", MODE_PRIVATE);
		// get an editor for changing the config
		SharedPreferences.Editor config_lock = config.edit();
		// store selected langpack name
		config_lock.putString("langPackName", langPackName);
		// svLevel and triggerLevel are ints stored as longs; loadConfig casts them back.
		config_lock.putLong("svLevel", svLevel);
		config_lock.putLong("triggerLevel", triggerLevel);
		config_lock.putBoolean("enrollRequired", enrollRequired);
		// trigger sensitivity level
		config_lock.putLong("trigsensitivity", trigSensitivity);
		// trigger vocab pack name
		config_lock.putString("triggername", triggerName);
		// save
		config_lock.commit();

	}

	// load client configuration
	void loadConfig() {
		// get persistent memory
		SharedPreferences config = getSharedPreferences("HARMAN", MODE_PRIVATE);
		// Reads the private file written by saveConfig first, then the default shared preferences,
		// applying the XML defaults without overwriting values already set.
		langPackName = config.getString("langPackName", "");
		triggerLevel = (int) config.getLong("triggerLevel", 3);
		svLevel = (int) config.getLong("svLevel", 3);
		trigSensitivity = (int) config.getLong("trigsensitivity",
				trigSensitivityDefault);
		// onCreate later replaces this value with a trigger name chosen from the language pack, so
		// the stored name is not what ends up in use.
		triggerName = config.getString("triggername", "");

		// read preferences
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// read preference values
		includeFixed = sharedPrefs.getBoolean("include_fixed_trigger", false);

		requirePause = sharedPrefs.getBoolean("require_silence", false);

		dspTarget = sharedPrefs.getString("dsp_target", "cr38");

		// Any value other than trig_only, an absent key included, gives mode 1.
		udtsidMode = sharedPrefs.getString("svsid_mode", "").equals(
				"trig_only") ? 0 : 1;

		ignoreRejections = sharedPrefs.getBoolean("ignore_sv_rejections", true);

		showVu = sharedPrefs.getBoolean("show_vumeter", true);
		
		// audio record source
		recsrc = (sharedPrefs.getBoolean("audio_mode_recognition", true)) ?
   			   MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.VOICE_RECOGNITION;
	}

	// copy data resource for a voice engine into destination directory
	void copyData(int res, String filename) {
		// Reads the whole raw resource in one read sized by available() and saves it under
		// filename in app-private storage; an open or read failure shows an alert that closes the
		// activity, while a write failure only alerts.
		byte[] buffer = null;
		try {
			// open the resource
			InputStream ins = getResources().openRawResource(res);
			// get resource file size
			int size = ins.available();
			// Memory figures are logged because the whole resource is held in one byte array.
			Ilog(TAG, "max=" + Runtime.getRuntime().maxMemory());
			Ilog(TAG, "total=" + Runtime.getRuntime().totalMemory());
			Ilog(TAG, "free=" + Runtime.getRuntime().freeMemory());

			// allocate memory for resource data
			buffer = new byte[size];

			// read the data
			ins.read(buffer);

			// close the resource
			ins.close();
		} catch (Exception e) {
			e.printStackTrace();
			alert("Failed to open resource", true, "OK");
			return;
		}

		// write the data to storage as filename
		if (!writeStorage(buffer, filename)) {
			Log.e(TAG, "COPYDATA FAILED: file=" + filename);
			alert("Failed to write: file=" + filename, false, "OK");
		}

		return;
	}

	// log a text string
	public static void display(String str) {
		// Null strings are dropped rather than logged.
		if(str!=null)
		Ilog(TAG ,str);
	}

	// ==== VU

	int vuWidth = 1000;
	int vuHeight = 300;

	ImageView vu1;

	Bitmap bitmap;

	Canvas canvas;

	Paint paint;

	// draw to vu meter
	void vuUpdate(double[] toTransform, int sz) {

		// Clears the meter bitmap to white and draws one vertical line per sample, so each call
		// replaces the previous frame.
		main.canvas.drawColor(Color.WHITE);

		int size = sz;
		// Samples past the bitmap width are ignored; vuWidth is the screen width after onCreate.
		if (size > vuWidth) {
			size = vuWidth;
		}

		for (int i = 0; i < size; i++) {
			int x = i;
			// Each line runs from the vertical centre (150 with height 300) up by five pixels per
			// unit, so a sample of 20 reaches y = 50 and a sample of -10 reaches down to y = 200;
			// lines beyond the bitmap are clipped by the canvas.
			int downy = (int) (vuHeight / 2 - toTransform[i] * 5);
			int upy = vuHeight / 2;

			main.canvas.drawLine(x, downy, x, upy, paint);

		}

		// Invalidating the ImageView makes it redraw from the changed bitmap.
		vu1.invalidate();

	}

	// ==== === ===

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Settings are saved each time the screen leaves view, before the superclass call.
		saveConfig();

		super.onStop();
	}

	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Asks the media scanner to rescan the enrollment folder on external storage, then stops the
	 * audio and recognition threads before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		// tell the MediaScanner( android lib ) after
		// finish recognizing to rescan an external storage
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://"
                        + Environment
                                .getExternalStorageDirectory() + "/sensory/enrollment")));

		// audio prep
		onAudioStop();

		super.onDestroy();
		
	}

	// generic alert dialog, returns handle to dialog so can be dismissed
	// (escaped) if needed
	public AlertDialog alert(String str, Boolean end, String button) {
		// With end true, pressing the button finishes the activity; otherwise it only cancels the
		// dialog. With a null button the dialog has no positive button.
		AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(str);

		if (button != null)
			b.setPositiveButton(button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (end)
						finish(); // FORCE EXIT
					else
						dialog.cancel();
				}
			});

		AlertDialog a = b.create();

		a.show();

		return a;
	}
	
	/**
	 * Same as alert, except that a non-ending press also calls AgainRecord to restart the current
	 * user's takes.
	 */
	public AlertDialog againDialog(String str, Boolean end, String button) {
		AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(str);

		if (button != null)
			b.setPositiveButton(button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (end)
						finish(); // FORCE EXIT
					else {
						dialog.cancel();
						AgainRecord();
					}
				}
			});

		 AlertDialog a = b.create();
 a.show();

		 return a;
	}

	// generic alert dialog, returns handle to dialog so can be dismissed
	// (escaped) if needed
	public AlertDialog alert(SpannableString str, Boolean end, String button) {
		AlertDialog.Builder b = new AlertDialog.Builder(this).setMessage(str
				);

		if (button != null)
			b.setPositiveButton(button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (end)
						finish(); // FORCE EXIT
					else
						dialog.cancel();
				}
			});


		AlertDialog a = b.create();

		a.show();

		return a;
	}

	// generic alert dialog, returns handle to dialog so can be dismissed
	// (escaped) if needed
	public AlertDialog alert(String title, String str, Boolean end,
			String button) {
		// Shows the message in a centred TextView whose web links are turned into clickable spans.
		final TextView message = new TextView(this);

		// message text with clickable web links
		final SpannableString s = new SpannableString(str);
		Linkify.addLinks(s, Linkify.WEB_URLS);
		message.setText(s);
		message.setGravity(Gravity.CENTER_HORIZONTAL);
		message.setMovementMethod(LinkMovementMethod.getInstance());

		Ilog("SENSORY", "message.getTextSize() = " + message.getTextSize());
		// The text is set to half the size the TextView reported.
		float ts = message.getTextSize();
		message.setTextSize(0.5f * ts);

		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(title);

		b.setView(message);

		b.setCancelable(true);
		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setPositiveButton(button, null);

		b.setView(message);

		// This second setPositiveButton replaces the one with a null listener set above, giving
		// the button the end or cancel behaviour.
		if (button != null)
			b.setPositiveButton(button, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (end)
						finish(); // FORCE EXIT
					else
						dialog.cancel();
				}
			});

		AlertDialog a = b.create();

		a.show();

		return a;
	}

	// hide the keyboard
	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	// show keyboard
	public void showKeyboard(View v) {
		v.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
	}

	// ==== playback an audio file
	public static void playAudiofile(Uri uri) {
		// Plays on aPlayer without looping; aPlayer and context are only set by onCreate.
		Ilog(TAG, "audio file = " + uri);
		aPlayer.play(context, uri, false, 1);
	}

	// Messy convenience method that gets url path from user and enroll
	// information
	static String audioFile(int user, int enrollNum) {
		// Builds the path of a take: a negative user gives eft plus the number, otherwise udt plus
		// user plus NUMEFT. For user 1 and take 2 this is extDir/udt1_2.wav; take 98 is the custom
		// feedback file.
		String file = extDir + "/";

		if (user < 0)
			// EFT user index
			file += "eft" + user;
		else
			// UDT user index
			file += "udt" + (user + NUMEFT);

		file += "_" + enrollNum + ".wav";

		Ilog(TAG ,"paly url = " + file);
		return file;
	}

	// ==== play an audio file, given user number and enroll index
	public static void playAudiofile(int user, int enrollNum) {
		// Turns the take path into a file URI and plays it asynchronously.
		playAudiofile(Uri.parse("file://" + audioFile(user, enrollNum)));
	}

	// play a uri with MediaPlayer; EPQ is switched off until playback completes
	public static void playSyncAudioFile(Uri uri) {
		// EPQ is set to 0 on the trigger recogniser while the file plays and back to 1 when
		// playback completes.
		mp = MediaPlayer.create(context, uri);

		recogInstance.setEPQ(recogInstance.trig, (short) 0);

		mp.start();

		// The completion listener stops, resets and releases the player, so mp must not be reused
		// after completion.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.stop();
				mp.reset();
				mp.release();

				recogInstance.setEPQ(recogInstance.trig, (short) 1);

			}
		});
	}

	// == Toast stuff
    private enum ToastStyle {
        NEUTRAL,
        SUCCESS,
        FAILURE
    }

    /**
     * One Toast object created in onCreate and reused by every customToast call, so a new toast
     * replaces the view of the last one.
     */
    private Toast mToast;

    /** Display a toast with an image.
     * @param msg What to display.
     */
    private void customToast(final String msg,final ToastStyle style,final int duration) {

        // Picks the layout by style, with NEUTRAL and any other value using the neutral layout,
        // then fills in the icon and the message.
        int styleId;
        switch(style){
            case SUCCESS:
                styleId = R.layout.toast_layout_success;
                break;
            case FAILURE:
                styleId = R.layout.toast_layout_failure;
                break;
            default:
                styleId = R.layout.toast_layout_neutral;

        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(styleId, null);

        ImageView icon = (ImageView) view.findViewById(R.id.image);
        icon.setImageResource(R.drawable.icon);

        TextView text = (TextView) view.findViewById(R.id.text);
        text.setTextSize(text.getTextSize()+5);
        text.setText(msg);

        mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        mToast.setDuration(duration);
        mToast.setView(view);

        mToast.show();
    }

    /**
     * Display a neutral short toast from the UI thread
     * @param msg The message to display
     */
    final void uiToast(final String msg) {
        uiToast(msg,ToastStyle.NEUTRAL,Toast.LENGTH_SHORT);
    }

    /**
     * Display a short toast from the UI thread
     * @param msg The message to display
     * @param style The style of the toast
     */
    private void uiToast(final String msg, final ToastStyle style){
        uiToast(msg,style,Toast.LENGTH_SHORT);
    }

    /**
     * Display a toast from the UI thread
     * @param msg The message to display
     * @param style The style of the toast
     * @param duration The duration to display it for
     */
    private void uiToast(final String msg, final ToastStyle style, final int duration) {
        // Posting to the main looper lets worker threads call this; the toast itself is built and
        // shown on the UI thread.
        Handler handler = new Handler(this.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                customToast(msg,style,duration);
            }
        });
    }
	// === end of toast stuff

	// === managing directories and files

	// create a directory given a path relative to the app files directory
	public Boolean createDir(String dir) {
		// The path is relative to appDirFull, so appDirFull must be set first. An existing
		// directory counts as success; a failed mkdirs shows an alert and returns false.
		Boolean res = true;

		String s = appDirFull + dir;
		Ilog(TAG, "createDir=" + s);

		File file = new File(s);

		if (!file.exists()) {
			if (!file.mkdirs()) {
				alert("Failed to create directory: " + s, false, "Okay");
				res = false;
			} else
				Ilog(TAG, "Directory created: " + s);
		} else
			Ilog(TAG, "Directory exists: " + s);

		file.list();

		return res;
	}

	/**
	 * True only when external storage reports the mounted state.
	 */
	public boolean isExternalStorageAvailable() {
		boolean state = false;
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			state = true;
		}
		return state;
	}

	// write a file to app-private storage
	public static Boolean writeStorage(byte[] data, String filename) {
		// Overwrites any existing file of that name in app-private storage; any exception is
		// logged and reported as false.
		try {
			FileOutputStream fos = context.openFileOutput(filename,
					Context.MODE_PRIVATE);
			fos.write(data);
			fos.close();
		} catch (Exception e) {
			Log.e(TAG, "writeStorage: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	// read a file from app-private storage
	public byte[] readStorage(String filename) {
		// null on failure
		byte[] buffer = new byte[1024];

		// Reads in 1024-byte chunks into a growing buffer, so a 2500-byte file takes reads of
		// 1024, 1024 and 452 bytes; any failure returns null.
		try {
			FileInputStream fis = openFileInput(filename);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int nrb = fis.read(buffer, 0, buffer.length); // read
			while (nrb != -1) {
				baos.write(buffer, 0, nrb);
				nrb = fis.read(buffer, 0, buffer.length);
			}

			buffer = baos.toByteArray();

			fis.close();
		} catch (Exception e) {
			Log.e(TAG, "readStorage: " + e.getMessage());
			e.printStackTrace();
			buffer = null;
		}

		return buffer;
	}

	// delete a file
	public void deleteInternalStorage(String filename) {
		// Deletes the named file in app-private storage; a missing file is ignored.
		File file = getFileStreamPath(filename);

		if (file != null)
			file.delete();
	}

	// get the cache directory
	public String getInternalCacheDirectory() {
		// Returns null when the platform gives no cache directory.
		String cacheDirPath = null;
		File cacheDir = getCacheDir();

		if (cacheDir != null) {
			cacheDirPath = cacheDir.getPath();
		}

		return cacheDirPath;
	}

	// ---------------------------------
	public void showDir() {
		// Logs each file name in app-private storage.
		String[] all = context.fileList();
		for (int i = 0; i < all.length; i++)
			Ilog(TAG, "APP DIR: " + all[i]);
	}

	private void deleteAllUsers() {
		return ;
	}

	// == create enrollment UI

	// main create and setup code
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Setup order matters: storage paths come before createDir and pack loading,
		// setContentView before any findViewById, and the Audio thread before the Recog thread.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent = getIntent();
		// select id 
		userID = intent.getIntExtra("id", 1);
		// ENDRECORD true opens the screen in its finished state with both users' quality shown;
		// otherwise the current user's old recordings are deleted.
		isEnd = intent.getBooleanExtra("ENDRECORD", false);

		if (main != null)
			Ilog(TAG ,"!!!!! MAIN ALREADY EXISTS!!!!!!!");
		// Every static helper and the handlers reach this activity through main.
		main = this;
		Configure.init(main);

		// The meter bitmap is as wide as the screen, so one pixel column per sample.
		vuWidth = Configure.screenWidth;

		String estate = Environment.getExternalStorageState();
		// Without mounted external storage extDir stays null, and saveDirFull with it.
		if (Environment.MEDIA_MOUNTED.equals(estate)) {
			extDir = Environment.getExternalStorageDirectory().getPath()
					+ "/sensory/enrollment";
			File file = new File(extDir);
			if (!file.exists())
				if (!file.mkdirs())
					alert("Failed to create directory: " + file.getName(),
							false, "Okay");
				else
					Ilog(TAG, "CREATED DEBUG DIRECTORY: " + file.getName());
		} else {
			Log.w(TAG, "NO WRITEABLE EXTERNAL STORAGE AVAILABLE");
		}

		// app directory and context
		getDir(appDir, Context.MODE_PRIVATE);
		// Path prefix with a trailing slash, used by createDir and VocabPackMan.
		appDirFull = getFilesDir().toString() + "/";

		// Takes and cleanup use the same folder as extDir.
		saveDirFull = extDir;

		// languages
		createDir("data"); // where voice engines are stored
		

		// load language packages into LangPackMan
		AssetManager amgr = getAssets();
		// Language packs load only once per process; vocabulary packs reload on every onCreate.
		if (LangPackMan.packages == null || LangPackMan.packages.size() < 1) {
			LangPackMan.initPacks(amgr, extDir);
		}
		VocabPackMan.initPacks(amgr, appDirFull);

		// Views are looked up only after the layout is set.
		setContentView(R.layout.audio_record);

		// application context
		context = getBaseContext();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// asynchronous audio player
		aPlayer = new AsyncPlayer("aPlayer");

		// The audio worker starts recording-off; recording is explicitly turned off again further
		// down.
		audioInstance = new Audio(this);
		athread = new Thread(audioInstance);
		athread.start();

		// Must run before sharedPrefs is used below, since loadConfig is what assigns it.
		loadConfig();

		// Created here because customToast reuses this single instance.
		mToast = new Toast(this);

		mytoast = (ViewGroup) findViewById(R.id.toast_layout_root);
		//
		trainRecord = (TextView) findViewById(R.id.tv_record);
		trainRecord.setOnClickListener(this);
		trainRecord.setHapticFeedbackEnabled(false);
		trainRecord.setSoundEffectsEnabled(false);
		trainCancel = (TextView) findViewById(R.id.tv_cancle);
		trainCancel.setOnClickListener(this);

		trainTV1 = (TextView) findViewById(R.id.trainTV1);

		pass1Text = (TextView) findViewById(R.id.PassTextView1);
		pass1Text.setOnClickListener(this);

		pass2Text = (TextView) findViewById(R.id.PassTextView2);
		pass2Text.setOnClickListener(this);
		//
		pass3Text = (TextView) findViewById(R.id.PassTextView3);
		pass3Text.setOnClickListener(this);

		resultsTV = (TextView) findViewById(R.id.trainFeedback);
		resultsTV.setText("");

		backLayout = (RelativeLayout) findViewById(R.id.head_layout);
		backLayout.setOnClickListener(this);
		titleTextView = (TextView) findViewById(R.id.tv_titles);
		// tab
		tv_paly1 = (MyTextView) findViewById(R.id.tab1);
		tv_paly1.setOnClickListener(this);
		// myTextView and playViews are filled in tab order so that ChangeTextBG's index matches
		// the tab number minus one.
		myTextView[0] = tv_paly1;
		tv_paly2 = (MyTextView) findViewById(R.id.tab2);
		tv_paly2.setOnClickListener(this);
		myTextView[1] = tv_paly2;
		tv_paly3 = (MyTextView) findViewById(R.id.tab3);
		tv_paly3.setOnClickListener(this);
		myTextView[2] = tv_paly3;

		tv_paly4 = (MyTextView) findViewById(R.id.tab4);
		tv_paly4.setOnClickListener(this);
		playViews[0] = tv_paly4;
		tv_paly5 = (MyTextView) findViewById(R.id.tab5);
		tv_paly5.setOnClickListener(this);
		playViews[1] = tv_paly5;
		tv_paly6 = (MyTextView) findViewById(R.id.tab6);
		tv_paly6.setOnClickListener(this);
		playViews[2] = tv_paly6;
		paly_layout = (LinearLayout) findViewById(R.id.paly_layout);
		//
		// progress bar
		scoreLayout = (LinearLayout) findViewById(R.id.scoreLayout);
		scoreBar = (ProgressBar) findViewById(R.id.scoreBar1);
		scoreTV = (TextView) findViewById(R.id.scoreTextView1);
		scoreBar.setMax(100);
		scoreLayout.setVisibility(View.GONE);

		// vu meter
		vu1 = (ImageView) findViewById(R.id.ImageView01);

		Ilog(TAG ,"VU initialized");

		// ARGB bitmap the meter draws into through canvas and paint; vuUpdate repaints it.
		bitmap = Bitmap.createBitmap(vuWidth, vuHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		paint = new Paint();

		paint.setColor(getResources().getColor(R.color.Imgbg));
		// Each sample line is five pixels wide, so neighbouring one-pixel columns overlap.
		paint.setStrokeWidth(5);

		vu1.setImageBitmap(bitmap);

		if (showVu){
			vu1.setVisibility(View.VISIBLE);
		}else
					vu1.setVisibility(View.INVISIBLE);
		trainTV1.setText(main.getString(R.string.jbl_ready_record));

		// initialize widget as needed
		enrollIdx = 1;
		// Start on the first take with the three pass markers visible.
		updateEnrollScreen(ENROLLSCREENRESET);

		// Delete all user confirm dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Confirm dialog kept for later use; Continue calls deleteAllUsers and Cancel does
		// nothing.
		builder.setMessage(
				"This will delete any existing enrolled users. Are you sure?")
				.setCancelable(false)
				.setPositiveButton("Continue",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteAllUsers();
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});

		deleteAllUsersDialog = builder.create();

		// EFT/UDT mix confirm dialog
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		// Continue here also resets the screen text and returns to take 1.
		cantMixDialog = builder2
				.setTitle("Mixing EFT and UDT")
				.setMessage(
						"Can't mix EFT & UDT in this demo. This will delete all enrolled users. Are you sure?")
				.setCancelable(false)
				.setPositiveButton("Continue",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// clean up currently enrolled users
								deleteAllUsers();

								// reset navigation and screens
								trainTV1.setText(main
										.getString(R.string.jbl_ready_record));
								resultsTV.setText("");

								// initialize widget as needed
								enrollIdx = 1;
								updateEnrollScreen(ENROLLSCREENRESET);

							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						}).create();

		// Both lists share one listener keyed by position, so the item order must stay the same in
		// both.
		final String[] items 		= {"Play Hint",  "Edit Name", "Custom Feedback", "Delete User"};
		final String[] items2 		= {"Play Hint",  "Edit Name", "Delete Custom Feedback", "Delete User"};

		final DialogInterface.OnClickListener userOptionsListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				File f = null;

				// Plays the hint take, which for NUMENROLL 3 is take 2, udtN_2.wav.
				if (item == 0) {
					playAudiofile(Uri.parse("file://" + saveDirFull + "/udt" + (userID + NUMEFT) + "_" + (NUMENROLL - 1) + ".wav"));
				} else if (item == 1) {
					sendMsg(state.EDIT_NAME_DIALOG, null);
				} else if (item == 2) {
					// Acts as a toggle: an existing custom feedback file is deleted, otherwise the
					// screen switches to feedback mode, enrollIdx 99, which hides the pass
					// markers.
					f = new File(audioFile(userID, 98)); // name for custom feedback
					if (f.exists())
						f.delete();
					else {
						trainTV1.setText("Record custom feedback for User " + (userID + 1) + "\u2026");
						enrollIdx = 99;
						updateEnrollScreen(ENROLLSCREENRESET);
					}
				} else if (item == 3) {
					// Both name editing and deletion are requested as messages through myHandler
					// rather than run here.
					sendMsg(state.DELETE_USER_DIALOG, null);
				}

				dialog.dismiss();
			}
		};

		AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
		// Item lists differ only in the third entry's label.
		userOptions = builder3.setTitle("Choose an option").setItems(items, userOptionsListener).create();

		AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
		userOptions2 = builder4.setTitle("Choose an option")
				.setItems(items2, userOptionsListener).create();

		// language and trigger phrase files
		langPackName = sharedPrefs.getString("language_pack", "");
		Ilog(TAG ,"langPackName=" + langPackName);
		// An empty language_pack preference is replaced with the name of the pack LangPackMan
		// returns for an empty name, and that name is saved.
		if (langPackName.equals("")) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			langPack = LangPackMan.getPack("");
			editor.putString("language_pack", langPack.name);
			editor.commit();
			langPackName = langPack.name;
		}

		// select the language pack
		langPack = LangPackMan.getPack(langPackName);

		// The trigger vocabulary is chosen by the pack name: a name containing English gets the
		// en_us trigger, any other the zh_cn one.
		if(!(langPack.name.contains("English")))
		{
			triggerName = "Trigger: zh_cn os";
		}
		else
		{
			triggerName = "Trigger: en_us hbg";
		}
		Ilog(TAG ,"triggerName = " + triggerName);
		trigPack = VocabPackMan.getPack(triggerName);
		// A trigger pack that cannot be found or read leaves all engine file names null and marks
		// the session as no trigger.
		if (trigPack == null) {
			triggerName = "<No Trigger>";
			trigcomm = "";
			FTnetFile = null;
			FTsearchFile = null;
			FTantidataFile = null;
			genderFile = null;
		} else {
			try {
				// update current trigger information to Recog thread
				trigcomm = triggerName;
				FTnetFile = trigPack.netFile;
				// An out-of-range trigSensitivity throws here and lands in the catch, giving the
				// same no-trigger state.
				FTsearchFile = trigPack.search.get(trigSensitivity).toString();
				FTantidataFile = trigPack.antiDataFile;
				genderFile = trigPack.genderFile;

			} catch (Exception e) {
				triggerName = "<No Trigger>";
				trigcomm = "";
				FTnetFile = null;
				FTsearchFile = null;
				FTantidataFile = null;
				genderFile = null;
			}
		}


		// Recog is built after the trigger file names are set, since its initSDK follows them.
		recogInstance = new Recog();
		rthread = new Thread(recogInstance);

		// init SDK
		recogInstance.initSDK();

		// start recog thread if SDK initialized OK and not expired
		Ilog(TAG ,"expired=" + recogInstance.expired);
		// An expired SDK leaves the Recog thread unstarted; onAudioStop checks the same flag
		// before interrupting it.
		if (!recogInstance.expired) {
			rthread.start();
		}

		Ilog(TAG ,"TIME5 === > " + getTime(System.currentTimeMillis()));
		
		if (!recogInstance.expired) {
			// reset enrollment mode to default
			recogInstance.setMode(recogInstance.trig, (short) udtsidMode);
		}

		// clean up directory
		// Delete all debugging output files
		// saveDirFull is null without external storage, and list() is null without the folder
		String[] all = (saveDirFull == null) ? null : (new File(saveDirFull)).list();

		// Deletes every file in the enrollment folder whose name begins with udt0 or udt1, the
		// first NUMUSERS indexes; files of user 2 start with udt2 and are kept.
		for (int uIdx = 0; all != null && uIdx < NUMUSERS; uIdx++) {
			for (int i = 0; i < all.length; i++) {
				if (all[i].startsWith("udt" + uIdx)) {
					(new File(saveDirFull, all[i])).delete();
					Ilog(TAG ,"Clean up: deleted file: " + all[i]);
				}
			}
		}

		// expiration processing
		long daysLeft = recogInstance.secondsUntilExpiration();
		// The value is in seconds despite its name: below zero the alert closes the app on OK, and
		// below 30 days (2,592,000 s) a warning is shown.
		if (daysLeft < 0) {
			String s = new String(
					"\nThis program has expired.\n\nPlease visit https://vendor.example/external/enrollment.apk to upgrade to the latest version.");
			alert("Expiration Notice", s, true, "OK");
		} else if (daysLeft < 60 * 60 * 24 * 30) {
			String s = new String("\nThis program will expire in");
			// Under one day the time is whole hours, so 7200 s shows 2 hours.
			if (daysLeft < 60 * 60 * 24) {
				s = s.concat(" " + daysLeft / 60 / 60 + " hours\n\n");
			} else {
				// Otherwise whole days plus one, so 100,000 s shows 2 days.
				s = s.concat(" " + (daysLeft / 60 / 60 / 24 + 1) + "days\n\n");
			}
			s = s.concat("Please visit https://vendor.example/external/enrollment.apk before then to upgrade to the latest version.");
			alert("Expiration Notice", s, false, "OK");
		}

		Ilog(TAG ,"TIME6 === > " + getTime(System.currentTimeMillis()));

		// Makes sure nothing records until the user presses a pass button.
		if (audioInstance != null) {

			audioInstance.setRecording(false);
		}
		layout_title1=(RelativeLayout) findViewById(R.id.layout_title1);
		tv_title2=(TextView) findViewById(R.id.tv_title2);
		tv_title3=(TextView) findViewById(R.id.tv_title3);
		layout_order2=(LinearLayout) findViewById(R.id.layout_order2);

		// Finished state: both play rows and re-record are offered, all pass markers show passed,
		// and each user's stored quality picks a description and colour.
		if(isEnd)
		{
			titleTextView.setText(getResources().getString(R.string.jbl_record_title));
			paly_layout.setVisibility(View.VISIBLE);
			isAgain = true;
			trainCancel.setText(
					main.getString(R.string.jbl_re_recorded_btn));
			int color2 = main.getResources()
					.getColor(R.color.text_ok);
			trainCancel.setBackgroundColor(color2);

			Drawable drawable = main.getResources().getDrawable(
					R.drawable.recording_but_audio_pass);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			pass1Text.setTextColor(color2);
			pass1Text.setCompoundDrawables(null, drawable, null, null);
			pass2Text.setTextColor(color2);
			pass2Text.setCompoundDrawables(null, drawable, null, null);
			pass3Text.setTextColor(color2);
			pass3Text.setCompoundDrawables(null, drawable, null, null);
			SharedPreferences preferences = getSharedPreferences("HARMAN", MODE_PRIVATE);
			// A missing value reads as 0, the lowest tier.
			int qut = preferences.getInt("quality_one", 0);
			int color;
			// Tiers are below 40, below 50, below 70, and 70 or more; for example 45 falls in the
			// second tier.
			if(qut < 40)
			{
				notic = main.getResources().getString(R.string.jbl_recording_quality1_desc);
				color = main.getResources()
				.getColor(R.color.red);
			}
			else if(qut < 50)
			{
				color = main.getResources()
				.getColor(R.color.text1);
				notic = main.getResources().getString(R.string.jbl_recording_quality2_desc);
			}
			else if(qut < 70)
			{
				color = main.getResources()
				.getColor(R.color.text2);
				notic = main.getResources().getString(R.string.jbl_recording_quality3_desc);
			}
			else
			{
				color = main.getResources()
				.getColor(R.color.text3);
				notic = main.getResources().getString(R.string.jbl_recording_quality4_desc);
			}
			layout_title1.setVisibility(View.VISIBLE);
			layout_order2.setVisibility(View.VISIBLE);
			tv_title2.setText(notic);
			tv_title2.setTextColor(color);
			resultsTV.setVisibility(View.GONE);
			trainTV1.setVisibility(View.GONE);
			vu1.setVisibility(View.GONE);
			// Same tiers applied to the second user's value for the second row.
			qut = preferences.getInt("quality_two", 0);
			if(qut < 40)
			{
				notic = main.getResources().getString(R.string.jbl_recording_quality1_desc);
				color = main.getResources()
				.getColor(R.color.red);
			}
			else if(qut < 50)
			{
				color = main.getResources()
				.getColor(R.color.text1);
				notic = main.getResources().getString(R.string.jbl_recording_quality2_desc);
			}
			else if(qut < 70)
			{
				color = main.getResources()
				.getColor(R.color.text2);
				notic = main.getResources().getString(R.string.jbl_recording_quality3_desc);
			}
			else
			{
				color = main.getResources()
				.getColor(R.color.text3);
				notic = main.getResources().getString(R.string.jbl_recording_quality4_desc);
			}
			tv_title3.setText(notic);
			tv_title3.setTextColor(color);
		}
		else
		{
			// Fresh session: the current user's old takes are deleted before recording.
			isAgain = false;
			deleteDir(extDir,userID);
			titleTextView.setText(getResources().getString(R.string.jbl_accept_btn));
		}
		// Recog loads enrolled users for the trigger even when the thread was never started.
		recogInstance.loadUsers(recogInstance.trig);
		enrollRequired = false;
		isOne = false;
		isTwo = false;
		isThr = false;
		isAll = false;
		isRUN = false;
		Ilog(TAG ,"onStart finished isend = " + isEnd);
	}

	/**
	 * Pass flags for takes 1 to 3 that changeBG reads to draw each marker as passed or normal.
	 */
	public static boolean isOne = false;
	public static boolean isTwo = false;
	public static boolean isThr = false;
	public static boolean isAll = false;
	/**
	 * True while the finished state is shown; the cancel button then asks to re-record instead of
	 * cancelling.
	 */
	public static boolean isAgain = false;
	/**
	 * Mirrors the ENDRECORD extra; while true, tapping pass markers does not start a retake.
	 */
	public static boolean isEnd = false;

	/**
	 * Changes widgets for one screen mode using enrollIdx as the current take; enrollIdx 99 means
	 * custom feedback mode, where no take-specific text or markers change.
	 */
	static void updateEnrollScreen(int mode) {

		Ilog(TAG ,"Entering updateEnrollScreen, mode=" + mode+";enrollIdx = "+enrollIdx);

		// start screen -- no useful screen text to display

		if (mode == ENROLLSCREENRESET) {
			// Feedback mode hides the three markers; any other index shows them.
			if (enrollIdx == 99) {
				pass1Text.setVisibility(View.GONE);
				pass2Text.setVisibility(View.GONE);
				pass3Text.setVisibility(View.GONE);
			} else {
				pass1Text.setVisibility(View.VISIBLE);
				pass2Text.setVisibility(View.VISIBLE);
				pass3Text.setVisibility(View.VISIBLE);
			}
			scoreLayout.setVisibility(View.GONE);

		} else if (mode == ENROLLSCREENSTART) {
			
			// enrollment screen -- display record screen during enrollment
			// (nothing to show in custom feedback mode)
			if (enrollIdx != 99) {
				// Highlights the current take and marks earlier takes passed; an index outside 1
				// to 3 changes nothing.
				switch (enrollIdx) {

					// Take 3 also sets isOne and isTwo, so changeBG later draws takes 1 and 2 as
					// passed.
					case 3:
					trainTV1.setText(main.getString(R.string.jbl_recording_part3));
					Drawable drawable2 = main.getResources().getDrawable(
							R.drawable.recording_but_audio_sel);
					int buColor2 = main.getResources()
							.getColor(R.color.Imgbg);
					drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
							drawable2.getMinimumHeight());
					pass3Text.setTextColor(buColor2);
					pass3Text.setCompoundDrawables(null, drawable2,
							null, null);
					isOne = true;
					isTwo = true;
					Drawable drawable4 = main.getResources().getDrawable(
							R.drawable.recording_but_audio_pass);
					int buColor4 = main.getResources()
							.getColor(R.color.text_ok);
					drawable4.setBounds(0, 0, drawable4.getMinimumWidth(),
							drawable4.getMinimumHeight());
					pass1Text.setTextColor(buColor4);
					pass1Text.setCompoundDrawables(null, drawable4,
							null, null);
					pass2Text.setTextColor(buColor4);
					pass2Text.setCompoundDrawables(null, drawable4,
							null, null);
					break;
					
				case 1:
					trainTV1.setText(main.getString(R.string.jbl_recording_part1));
					Drawable drawable1 = main.getResources().getDrawable(
							R.drawable.recording_but_audio_sel);
					int buColor1 = main.getResources()
							.getColor(R.color.Imgbg);
					drawable1.setBounds(0, 0, drawable1.getMinimumWidth(),
							drawable1.getMinimumHeight());
					pass1Text.setTextColor(buColor1);
					pass1Text.setCompoundDrawables(null, drawable1,
							null, null);
					
					break;
						
				// Take 2 sets isOne and draws take 1 as passed.
				case 2:
					trainTV1.setText(main.getString(R.string.jbl_recording_part2));
					Drawable drawable = main.getResources().getDrawable(
							R.drawable.recording_but_audio_sel);
					int buColor = main.getResources()
							.getColor(R.color.Imgbg);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					pass2Text.setTextColor(buColor);
					pass2Text.setCompoundDrawables(null, drawable,
							null, null);
					isOne = true;
					Drawable drawable3 = main.getResources().getDrawable(
							R.drawable.recording_but_audio_pass);
					int buColor3 = main.getResources()
							.getColor(R.color.text_ok);
					drawable3.setBounds(0, 0, drawable3.getMinimumWidth(),
							drawable3.getMinimumHeight());
					pass1Text.setTextColor(buColor3);
					pass1Text.setCompoundDrawables(null, drawable3,
							null, null);
					break;

				}
		}
		} else if (mode == ENROLLSCREENSTOP) {
			// stopped screen
			if (enrollIdx != 99)
				trainTV1.setText(main.getResources().getString(
						R.string.jbl_record_complete));
			
		} else if (mode == ENROLLSCREENPASS) {
			// add pass on-screen

			if (enrollIdx != 99) {
				// Only take 3 gets a pass marker here; takes 1 and 2 are marked passed when the
				// next take starts.
				switch (enrollIdx) {
				case 1:
					Ilog(TAG ,"CHANGE TO WHITE");
					break;
				case 3:
					Drawable drawable2 = main.getResources().getDrawable(
							R.drawable.recording_but_audio_pass);
					int buColor2 = main.getResources()
							.getColor(R.color.text_ok);
					drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
							drawable2.getMinimumHeight());
					pass3Text.setTextColor(buColor2);
					pass3Text.setCompoundDrawables(null, drawable2,
							null, null);
					break;
				}
				

			}
		} else if (mode == ENROLLSCREENDONE) {

			Ilog(TAG ,"CHANGE TO WHITE");

			// Shows the play tabs and returns the first row to its unselected look.
			paly_layout.setVisibility(View.VISIBLE);

			BackTextBG();
			
			// In UDT mode there is no more recording after completion, so the record button is
			// hidden.
			if (udtsidMode == UDTMODE) {
				// hide the record button in UDT mode
				trainRecord.setVisibility(View.GONE);
			}
		} else {
			// Fallback for any other mode value.
			listen = 0;
			trainRecord.invalidate();
		}
	}

	// Needed to update UI from non-UI callback
	final static Handler myHandler = new AudioRecordHandler();

	// the earlier inline handler, which nothing posts to
	final static Handler inlineHandler = new Handler() {
		// Dispatches on the message code: codes 257 and 258 move through takes, 261 and 280
		// finish, 203 feeds the meter, and error codes show toasts or alerts; unknown codes show
		// their number in a toast.
		public void handleMessage(Message msg) {
			int len = 0;
			int sc = 0;

			Bundle bundle = msg.getData();

			byte[] buffer;
			String res;

			switch (msg.what) {
			
			case 264: // save score
				// The score is scaled to a whole percentage, so 0.73 becomes 73; below 0.4 the
				// current user re-records, otherwise an upload dialog is shown with that score and
				// order 1.
				sc = (int) (score * 100.0F);
				if (score < 0.4)
				{
					AgainRecord();
				}else{
					Intent intent = new Intent();
					intent.putExtra("score", sc);
					intent.putExtra("order", 1);
					ExitDialog dialog = new ExitDialog(main,main.postOrCanser, main.getResources().getString(R.string.jbl_upload_file));
					dialog.setIntent(intent);
					dialog.showDialog(1, 3);
				}
				break;
			
			case 203: // draw VU meter
				buffer = bundle.getByteArray("voice");
				len = bundle.getInt("lenth");
				double nn[] = new double[len];
				// Each signed byte becomes a double, so the meter lines point up for positive and
				// down for negative samples.
				for (int i = 0; i < len; i++) {
                    double ss = buffer[i];
					nn[i] = ss;
				}
				
				main.vuUpdate(nn, len);

				break;

			case 257: // enrollment start
				updateEnrollScreen(ENROLLSCREENSTART);
				break;

			case 258: // enrollment stop
				// new capture; update on screen results
				updateEnrollScreen(ENROLLSCREENSTOP);

				// After a retake the index moves to the next take and its screen starts.
				if (retryMode) {
					retryMode = false;
					enrollIdx++;
					updateEnrollScreen(ENROLLSCREENRESET);
					updateEnrollScreen(ENROLLSCREENSTART);
				} else {
					// The index is stepped back so the PASS screen marks the take just finished,
					// then restored. With enrollIdx 4 arriving, take 3 is marked passed, and since
					// 4 exceeds NUMENROLL the index goes back to 1 and the done screen shows.
					enrollIdx--;
					updateEnrollScreen(ENROLLSCREENRESET);
					updateEnrollScreen(ENROLLSCREENPASS);
					enrollIdx++;
					
					if (enrollIdx < 2) {
						updateEnrollScreen(ENROLLSCREENRESET);
						updateEnrollScreen(ENROLLSCREENSTART);
					}
				}

				// Feedback mode, index 99, never counts as complete here.
				if (enrollIdx > NUMENROLL && enrollIdx != 99) {
					// complete enrollment
					enrollIdx = 1;
					enrollRequired = false;

					updateEnrollScreen(ENROLLSCREENDONE);
					
					} else {
					enrollRequired = true;
				}
				
				break;

			case 260: // enrollment validated
				break;

			case 261: // enrollment complete
				// Completion clears isRUN so back and cancel no longer ask to confirm, and
				// relabels cancel so the next press uses its label-based branch in onClick.
				enrollIdx = 1; // restart the enrollment index so we can
								// go back to it

				main.isRUN=false;
				enrollRequired = false;

				Toast toast_1 = Toast.makeText(main, "录音成功！", Toast.LENGTH_LONG);
				toast_1.show();

				updateEnrollScreen(ENROLLSCREENDONE);
				trainCancel.setText(
						main.getString(R.string.jbl_audition_btn));

				break;

			case 262: // enrollment wait
				resultsTV.setText("Waiting a bit before continuing...");
				break;

			case 266: // just a trigger to start
				// Stops any recording, then toggles it back on without a flush.
				stopRecord();

				// prep proper chain elements
				main.toggleRecord(false);
				break;

			case 280: // recording reached its maximum length
				Toast.makeText(main, "最长990秒录音完毕！", 2).show();

				updateEnrollScreen(ENROLLSCREENDONE);
				trainCancel.setText(
						main.getString(R.string.jbl_audition_btn));
				break;

			case 300: // manual select
				break;

			case 277: // trigger count
				break;

			case 276: // recognition results

				buffer = bundle.getByteArray("results");
				res = new String(buffer);

				// A result of fail shows an alert whose OK closes the activity; any other text is
				// shown in resultsTV.
				if (res.equals("fail")) {
					main.alert("Trigger system failure! Please click yes to reboot the program!",
							true, "OK");
				} else { // == ERROR_OK
					StringBuilder s = new StringBuilder();
					s.append(res);
					resultsTV.setText(s.toString());
					break;
				}
				break;

			case 278: // recognition error
				// arg1 is used as a string resource id, so it must name a real string resource.
				resultsTV.setText("RECOG ERROR: "
						+ getResonText(msg.arg1));
				Toast.makeText(
						main,
						"CLEAR LOCK ERROR: "
								+ getResonText(msg.arg1),
								2).show();
				break;

			case 285: // speaker verification load error
				Toast.makeText(main, "保存录音失败！", 2).show();
				break;

			case 286: // speaker verification unknown error
				Toast.makeText(main, "访问文件失败！", 2).show();
				
				break;

			case 623: // save failed
				Toast.makeText(main, "保存录音失败！", 2).show();
				break;

			case 289: // speaker verification loaded
				break;

			case 624: // bad audio
				break;

			case 281: // edit user name

				// Opens a one-line editor pre-filled with the current name and fully selected.
				String uname = recogInstance.getUserName(recogInstance.trig,
						(short) userID);

				final EditText nameText = new EditText(main);
				nameText.setSingleLine(true);
				nameText.setText(uname);
				nameText.setSelectAllOnFocus(true);
				nameText.setSaveEnabled(false);
				nameText.setTextSize(38);

				final DialogInterface.OnClickListener myListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Only the positive button saves; both buttons share this listener and
						// close the dialog.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// user-specified name
							Editable namer = nameText.getText();

							if (namer != null) {
								if (recogInstance.setUserName(true, userID,
										userID, namer.toString())) {
									MyToastInfo("更改昵称成功", Toast.LENGTH_SHORT);
								}
							}
						}

						// Dismissed through main because the dialog is stored there.
						main.editNameDialog.dismiss();
					}

				};

				main.editNameDialog = new AlertDialog.Builder(main).setTitle("重命名")
						.setView(nameText).setPositiveButton(R.string.jbl_save_btn, myListener)
						.setNegativeButton(R.string.cancel, myListener)
						.create();

				main.editNameDialog.show();

				break;

			case 313: // unknown error
				Toast toast;
				toast = Toast.makeText(main, "MESSAGE_ERROR_UNKNOWN",
						Toast.LENGTH_LONG);
				toast.show();
				break;

			default:
				// Codes without a case show their number, which makes unhandled codes visible.
				Toast.makeText(main, "UNDEFINED MESSAGE=" + msg.what, 2).show();
			}
			// The superclass call runs after every case, the default included.
			super.handleMessage(msg);
		}
	};

	// helper function to put string in message then add it to main class
	// message handler
	static void sendMsg(int id, String s) {
		// The optional text travels in the bundle under txt; the message goes to myHandler, not to
		// the inline handler.
		Message m = new Message();
		m.what = id;
		if (s != null) {
			Bundle b = new Bundle();
			b.putString("txt", s);
			m.setData(b);
		}
		myHandler.sendMessage(m);
	}

	// stop the audio and recognition threads
	public void onAudioStop() {

		// Order of shutdown: recording off, media rescan broadcast, Recog exit, then wait until
		// audio has stopped before exitAudio and the thread interrupt.
		if (audioInstance.isRecording())
			audioInstance.setRecording(false);

		Ilog("SENSORY", "calling broadcast on stop\n");

		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.parse("file://" + Environment.getExternalStorageDirectory())));

		// The Recog thread is only interrupted when it was started, which happens only for an SDK
		// that has not expired.
		if (recogInstance != null) {
			recogInstance.exitRecog();
			if(!recogInstance.expired){
				rthread.interrupt();
			}
			
			recogInstance = null;
			rthread = null;
		}

		// Waiting first makes sure the audio loop has left recording before its resources are
		// released.
		if (audioInstance != null) {
			waitForAudioShutdown();
			audioInstance.exitAudio();
			
			athread.interrupt();
			
			audioInstance = null;
			athread = null;
		}

	}

	@Override
	public void onClick(View v) {
		// Tapping a pass marker starts or retakes a take, the tabs play takes, cancel and record
		// move the session on, and the header leaves.
		switch (v.getId()) {

		case R.id.PassTextView1:

			// Once the play tabs are visible, tapping the first marker retakes take 1 in retry
			// mode, but only outside the finished state and with no take pending.
			if (paly_layout.getVisibility() == View.VISIBLE) {
				if (!isEnd && !enrollRequired) {
					Drawable drawable = main.getResources().getDrawable(
							R.drawable.check_but_play_normal);
					int buColor = main.getResources()
							.getColor(R.color.black2);
					isOne = false;
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					pass1Text.setTextColor(buColor);
					pass1Text.setCompoundDrawables(null, drawable, null,
							null);
					stopRecord();
					retryMode = true;
					enrollIdx = 1;
					toggleRecord(true);
				}
			} else {
				// Before completion the first marker starts the session: it marks it running,
				// rebuilds the workers if needed, returns to take 1 and starts recording with a
				// flush.
				isRUN = true;

				if (!isPermission) {
					if (audioInstance != null) {

						audioInstance.setRecording(false);
					}

					audioInstance = new Audio(this);
					athread = new Thread(audioInstance);
					athread.start();

					// NOTE: opt to start-up AFTER the audio when depends on it

					// create the recognition object
					recogInstance = new Recog();
					rthread = new Thread(recogInstance);

					// init SDK
					recogInstance.initSDK();

					// start recog thread if SDK initialized OK and not expired
					Ilog(TAG ,"expired=" + recogInstance.expired);
					if (!recogInstance.expired) {
						rthread.start();
					}

					if (!recogInstance.expired) {
						// reset enrollment mode to default
						recogInstance.setMode(recogInstance.trig,
								(short) udtsidMode);
					}

				}

				// The same stop, reset and start steps as the re-record path in upLoad.
				stopRecord();

				// reset where we are
				if (enrollIdx != 99)
					enrollIdx = 1;
				updateEnrollScreen(ENROLLSCREENRESET);
				updateEnrollScreen(ENROLLSCREENSTART);

				// flush the audio chain and set recording on
				toggleRecord(true);

			}
			break;

		case R.id.PassTextView2:

			// Takes 2 and 3 can only be retaken; they do nothing before the play tabs are visible.
			if (paly_layout.getVisibility() == View.VISIBLE) {
				if (!isEnd && !enrollRequired) {
					Drawable drawable = main.getResources().getDrawable(
							R.drawable.check_but_play_normal);
					int buColor = main.getResources()
							.getColor(R.color.black2);
					isTwo = false;
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					pass2Text.setTextColor(buColor);
					pass2Text.setCompoundDrawables(null, drawable, null,
							null);
					stopRecord();
					retryMode = true;
					enrollIdx = 2;
					toggleRecord(true);
				}
			}
			break;
		case R.id.PassTextView3:

			if (paly_layout.getVisibility() == View.VISIBLE) {
				if (!isEnd && !enrollRequired) {
					Drawable drawable = main.getResources().getDrawable(
							R.drawable.check_but_play_normal);
					int buColor = main.getResources()
							.getColor(R.color.black2);
					isThr = false;
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					pass3Text.setTextColor(buColor);
					pass3Text.setCompoundDrawables(null, drawable, null,
							null);
					stopRecord();
					retryMode = true;
					enrollIdx = 3;
					toggleRecord(true);
				}
			}
			break;
		// First-row tabs select and play take 1 to 3 of the current user.
		case R.id.tab1:
			ChangeTextBG(0, 0);
			playAudiofile(userID, 1);
			break;
		case R.id.tab2:
			ChangeTextBG(0, 1);
			playAudiofile(userID, 2);
			break;
		case R.id.tab3:
			ChangeTextBG(0, 2);
			playAudiofile(userID, 3);
			break;
		// Second-row tabs always play user 2's takes, whatever userID is.
		case R.id.tab4:
			ChangeTextBG(1, 0);
			playAudiofile(2, 1);
			break;
		case R.id.tab5:
			ChangeTextBG(1, 1);
			playAudiofile(2, 2);
			break;
		case R.id.tab6:
			ChangeTextBG(1, 2);
			playAudiofile(2, 3);
			break;
		// The button's current label decides the action, so any code that relabels it with setText
		// changes what the next tap does.
		case R.id.tv_cancle:
			String cancel = trainCancel.getText()
					.toString();

			// In the finished state the tap asks to re-record; the dialog's answer returns through
			// postOrCanser with order 0.
			if(isAgain){
					Intent intent = new Intent();
					intent.putExtra("order", 0);
					ExitDialog dialog = new ExitDialog(main,postOrCanser, getResources().getString(R.string.jbl_sure_to_re_record));
					dialog.setIntent(intent);
					dialog.showDialog(1, 2);
				break;
			}else {
			// Labelled cancel: confirm when a session is running, otherwise leave without saving.
			if (cancel.equals(
					getResources().getString(R.string.jbl_cancle_btn))) {
				if (isRUN) {
					ExitDialog dialog = new ExitDialog(main,postOrCanser, getResources().getString(R.string.jbl_sure_to_cancle));
					dialog.showDialog(1, 1);
				} else {
					gotoHome(false);
				}
			} else {
				// Any other label, such as the one set on completion, acts only when the first
				// user is done and the second is not: a low score asks to re-record, otherwise the
				// screen moves to user 2.
				if(OrderOne && !OrderTwo){
				if (score < 0.4)
				{
					main.againDialog(main.getResources().getString(R.string.jbl_record_save_notic), false, 
							main.getResources().getString(R.string.jbl_ok_btn));
				} else{
					// Switching to user 2 clears the pass flags, hides the play tabs, repaints the
					// markers and starts take 1 recording with a flush.
					userID = 2;
					isOne = false;
					isTwo = false;
					isThr = false;
					paly_layout.setVisibility(View.GONE);
					enrollRequired = false;
					scoreLayout.setVisibility(View.GONE);
					paly_layout.setVisibility(View.GONE);
					trainCancel.setText(main.getString(R.string.jbl_cancle_btn));
					int color2 = main.getResources()
							.getColor(R.color.cancle_bg1);
					trainCancel.setBackgroundColor(color2);
					titleTextView.setText(getResources().getString(R.string.jbl_reject_btn));
					changeBG();
					stopRecord();
					enrollIdx = 1;
					stopRecord();
					toggleRecord(true);
				} 
				}
			}
			}
			break;
		case R.id.head_layout:
			gotoHome(false);

			break;
		// Acts only with a take pending outside the finished state; with a good score and both
		// users done it posts ENROLL.
		case R.id.tv_record:
			Ilog(TAG ,"isAgain = " + isAgain + ";enrollRequired = "
					+ enrollRequired);
			if (!isAgain && enrollRequired) {
				if (score < 0.4)
				{
					main.againDialog(main.getResources().getString(R.string.jbl_record_save_notic), false, 
							main.getResources().getString(R.string.jbl_ok_btn));
				}else{
					
				if (OrderOne && OrderTwo) {
					sendMsg(state.ENROLL, null);
				}
				}
			}

			break;
		default:
			sendMsg(state.LONG_TOAST, "UNDEFINED BUTTON");
		}
	}

	/**
	 * Repaints the three pass markers from isOne, isTwo and isThr, using the passed icon and
	 * colour for true flags and the normal ones otherwise.
	 */
	public static void changeBG() {
		Drawable drawable = main.getResources().getDrawable(
				R.drawable.recording_but_audio_pass);
		int buColor = main.getResources().getColor(
				R.color.text_ok);
		Drawable drawable2 = main.getResources().getDrawable(
				R.drawable.recording_but_audio_normal);
		int buColor2 = main.getResources()
				.getColor(R.color.black2);
		for (int i = 0; i < 3; i++) {

			if (i == 0) {

				if (isOne) {
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					pass1Text.setTextColor(buColor);
					pass1Text.setCompoundDrawables(null, drawable, null,
							null);
				} else {
					drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
							drawable2.getMinimumHeight());
					pass1Text.setTextColor(buColor2);
					pass1Text.setCompoundDrawables(null, drawable2, null,
							null);
				}

			} else if (i == 1) {

				if (isTwo) {
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					pass2Text.setTextColor(buColor);
					pass2Text.setCompoundDrawables(null, drawable, null,
							null);
				} else {
					drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
							drawable2.getMinimumHeight());
					pass2Text.setTextColor(buColor2);
					pass2Text.setCompoundDrawables(null, drawable2, null,
							null);
				}

			} else if (i == 2) {

				if (isThr) {
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					pass3Text.setTextColor(buColor);
					pass3Text.setCompoundDrawables(null, drawable, null,
							null);
				} else {
					drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
							drawable2.getMinimumHeight());
					pass3Text.setTextColor(buColor2);
					pass3Text.setCompoundDrawables(null, drawable2, null,
							null);
				}

			}
		}

	}

	/**
	 * Type 0 works on the first tab row and type 1 on the second; the tab at index gets the
	 * selected icon and colour and the rest are reset. For (1, 2), tab6 is selected and tab4 and
	 * tab5 are reset.
	 */
	public static void ChangeTextBG(int type, int index) {
		Drawable drawable = main.getResources().getDrawable(
				R.drawable.check_but_play_sel);
		int buColor = main.getResources().getColor(
				R.color.text_ok);
		Drawable drawable2 = main.getResources().getDrawable(
				R.drawable.check_but_play_normal);
		int buColor2 = main.getResources()
				.getColor(R.color.black2);

		if (type == 0) {
			for (int i = 0; i < myTextView.length; i++) {

				if (i == index) {
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					myTextView[i].setTextColor(buColor);
					myTextView[i].setCompoundDrawables(drawable, null, null,
							null);
				} else {
					drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
							drawable2.getMinimumHeight());
					myTextView[i].setTextColor(buColor2);
					myTextView[i].setCompoundDrawables(drawable2, null, null,
							null);
				}

			}
		} else if (type == 1) {

			for (int i = 0; i < playViews.length; i++) {

				if (i == index) {
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					playViews[i].setTextColor(buColor);
					playViews[i].setCompoundDrawables(drawable, null, null,
							null);
				} else {
					drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
							drawable2.getMinimumHeight());
					playViews[i].setTextColor(buColor2);
					playViews[i].setCompoundDrawables(drawable2, null, null,
							null);
				}

			}

		}
	}

	/**
	 * Resets only the first tab row to its unselected look.
	 */
	public static void BackTextBG() {

		Drawable drawable2 = main.getResources().getDrawable(
				R.drawable.check_but_play_normal);
		int buColor2 = main.getResources()
				.getColor(R.color.black2);

		for (int i = 0; i < myTextView.length; i++) {
			drawable2.setBounds(0, 0, drawable2.getMinimumWidth(),
					drawable2.getMinimumHeight());
			myTextView[i].setTextColor(buColor2);
			myTextView[i].setCompoundDrawables(drawable2, null, null, null);
		}

	}

	/**
	 * Throws if id is not a string resource.
	 */
	public static String getResonText(int id) {
		return main.getResources().getString(id);
	}

	static void MyToastInfo(String info, int time) {
		Toast toast = Toast.makeText(main, info, time);
		toast.show();

	}

	/**
	 * Restarts the current user from take 1: clears pass flags and that user's done flag, restores
	 * the cancel label and record button colour, and starts recording with a flush.
	 */
	private static void AgainRecord() {
		 isOne = false;
		 isTwo = false;
		 isThr = false;
		 isAgain = false;
		enrollRequired = false;
		// Only the done flag of the current user is cleared, so the other user's completion
		// stands.
		if (userID == 1) {
			main.OrderOne = false;
		} else if (userID == 2) {
			main.OrderTwo = false;
		}
		scoreLayout.setVisibility(View.GONE);
		paly_layout.setVisibility(View.GONE);
		trainCancel.setText(
				main.getString(R.string.jbl_cancle_btn));
		changeBG();
		int color = main.getResources().getColor(
				R.color.post_bg1);
		trainRecord.setBackgroundColor(color);
		updateEnrollScreen(ENROLLSCREENRESET);
	stopRecord();
	enrollIdx = 1;
	updateEnrollScreen(ENROLLSCREENSTART);
	main.toggleRecord(true);
	}
	
	/**
	 * With sp true the two quality values and the ISOK flag are saved; with sp false the current
	 * user's recordings are deleted instead.
	 */
	public void gotoHome(boolean sp){
		
							// save the recording quality
							if (sp) {
								SharedPreferences preferences = getSharedPreferences("HARMAN", MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putInt("quality_one", QUTOne);
								editor.putInt("quality_two", QUTTwo);
								editor.putBoolean("ISOK", true);
								editor.commit();
							} else {
								deleteDir(extDir,userID);
							}
	
							// The caller receives sp under end with RESULT_OK in both cases.
							Intent intent = new Intent();
							intent.putExtra("end", sp);
							main.setResult(RESULT_OK, intent);
							main.finish();
							main.CheckActivityOut();

	}
	
	/**
	 * Back is always consumed: it asks for confirmation while a session runs and otherwise leaves
	 * without saving; other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // 捕获物理按键

		boolean result = false;

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			if (isRUN) {
				ExitDialog dialog = new ExitDialog(main,postOrCanser, getResources().getString(R.string.jbl_sure_to_cancle));
				dialog.showDialog(1, 1);
			} else {
				gotoHome(false);
			}

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	private BluetoothA2dp a2dp;

	private ConnectedThread daThread;

	/**
	 * The profile proxy is delivered asynchronously, so the returned tDevice is whatever it held
	 * at call time; the device found in the callback is reported through BLECONNECT.
	 */
	public BluetoothDevice getConnectBluetoothDevice() {
		BluetoothProfile.ServiceListener profile = new BluetoothProfile.ServiceListener(){
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
					a2dp = (BluetoothA2dp) proxy;
					if(a2dp != null){
						List<BluetoothDevice> devices = a2dp.getConnectedDevices();
						for (BluetoothDevice d : devices) {
								// Only the first connected A2DP device whose name has this prefix
								// is kept, and BLECONNECT is posted for it.
								if (d.getName().startsWith("JBL")) {
									tDevice = d;
									sendMsg(state.BLECONNECT, null);
									break;
									}
						}
					}
			}
			@Override
			public void onServiceDisconnected(int profile) {
				System.out.println("disconnected");
				a2dp = null;
				sendMsg(state.BLEDISCONNECT_FAIL, null);
			}
		};
		// Uses the application context so the proxy connection is not tied to this activity's
		// context.
		_bluetooth.getProfileProxy(this.getApplicationContext(), profile,BluetoothProfile.A2DP);


		return tDevice;
	}

	// serial port profile UUID
	private static final UUID UUID_ANDROID_DEVICE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Opens an RFCOMM socket to the device and hands it to a new ConnectedThread, which sends the
	 * file header at once; a null device does nothing.
	 */
	public void SocketConnect(BluetoothDevice device){
		if (device != null) {
			BluetoothSocket socket = null;
			try {
				socket = device.createRfcommSocketToServiceRecord(UUID_ANDROID_DEVICE);
				socket.connect();
			} catch (Exception e) {
				try {
					if (socket != null) {
						socket.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					Ilog(TAG ,"SocketConnect error6 ");
				}
				// On a failed connect, the socket is closed, SOCKET_FAIL is posted and no thread
				// is started.
				sendMsg(state.SOCKET_FAIL, null);

				return;
			}

			// A previous transfer thread is interrupted and dropped before the new one starts.
			if (main.daThread != null) {
				daThread.interrupt();
				daThread = null;
			}
			main.daThread = new ConnectedThread(socket);
			main.daThread.start();
		}
	}

	/**
	 * Shared by every ConnectedThread; its read loop runs while this stays true.
	 */
	private boolean isThreadRun = true;

	/**
	 * Owns one connected socket: the constructor sends the header, then run answers each request
	 * from the device with the next chunk of result.bin.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		/**
		 * Index of the next 64-byte chunk; writeData skips tp times 64 bytes into the file.
		 */
		private int tp = 0;
		/**
		 * Bytes sent so far; when it equals the file length, further requests send nothing.
		 */
		private int count = 0;
		private int rc = -1;
		/**
		 * File length captured by writeHeadData; writeData uses it to size the last chunk.
		 */
		private long leng = 0;

		public ConnectedThread(BluetoothSocket socket) {
			// mmSocket is assigned before writeHeadData runs, because a missing file makes
			// writeHeadData call cancel(), which closes this socket.
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
				// Waits half a second after opening the streams, then sends the header.
				Thread.sleep(500);
				// The header goes through tmpOut because the final mmOutStream is only assigned
				// after this block.
				writeHeadData(tmpOut);
			} catch (Exception e) {
				e.printStackTrace();
				Ilog(TAG ,"SocketConnect error8 ");
			}

			// If getting a stream failed, the stream fields hold null.
			mmInStream = tmpIn;
			mmOutStream = tmpOut;

		}

		/**
		 * Reads 3-byte requests until isThreadRun goes false. Both 0xaa 0xca 0x00 and 0xaa 0xcb
		 * 0x00 ask for the next packet, and 0xaa 0xcb 0x02 is only logged. Any other bytes are
		 * ignored, and an IOException, a closed connection among them, is logged and ends the loop.
		 */
		@Override
		public void run() {
			// A null socket ends the thread at once.
			if (mmSocket == null) {
				return;
			} else {
				byte[] bytes = new byte[3];
				// 开始监听
				while (isThreadRun) {
					try {
						// the whole 3-byte request; a closed connection ends the loop
						new DataInputStream(mmInStream).readFully(bytes);
						// Requests must start with 0xaa; the second byte selects header
						// acknowledgement (0xca) or data (0xcb), and a third byte of 0 asks for
						// the next chunk.
						if (bytes != null && bytes[0] == (byte) 0xaa) {
							if (bytes[1] == (byte) 0xca) {
								if (bytes[2] == 0) {
									writeData();
								}
							} else if (bytes[1] == (byte) 0xcb) {
								if (bytes[2] == 0) {
									writeData();
								} else if (bytes[2] == 2) {
									Ilog("TT_DEV", "====\u6587\u4ef6\u4f20\u8f93\u5b8c\u6210=====>");
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						Ilog(TAG ,"====error=====>");
						break;
					}
				}
			}
		}

		// send the next packet of result.bin: 0xaa 0xcb len data crc
		public void writeData() {
			// Each call opens the file afresh, skips to the current chunk, sends one packet and
			// advances tp; returning early because the file is gone or fully sent leaves tp
			// unchanged.
			String dataurl00 = extDir + "/result.bin";
			File file00 = new File(dataurl00);
			boolean isExists = file00.exists();
			FileInputStream fs = null;
			try {
				if (!isExists) return;
				fs = new FileInputStream(dataurl00);
				// Chunks are 64 bytes except the last: with a 150-byte file, calls send 64, 64 and
				// then 22 bytes, and a fourth call sends nothing.
				int num = 64;
				if (leng - count < 64) {
					num = (int) (leng - count);
				}
				if (count == file00.length()) return;
				byte[] byte1 = new byte[]{(byte) 0xaa};
				byte[] byte2 = new byte[]{(byte) 0xcb};
				byte[] byte3 = new byte[]{(byte) num};
				byte[] b = new byte[num];
				byte[] b_16 = new byte[num];
				byte[] check_byte = ByteUtil.byteMerger(byte2, byte3);
				// The skip puts the stream at the start of chunk tp.
				fs.skip(tp * 64);
				BufferedInputStream in = new BufferedInputStream(fs);
				if ((rc = in.read(b, 0, num)) != -1) {
					count += rc;
					// Copies each byte through a two-digit hex string: a negative byte such as -1
					// gives ffffffff, which becomes ff after the replace, and 5 gives 5, which is
					// padded to 05.
					for (int i = 0; i < b.length; i++) {
						String num_16 = Integer.toHexString(b[i]);
						if (num_16.length() == 1) {
							num_16 = "0" + num_16;
						}
						if (num_16.contains("ffffff")) {
							num_16 = num_16.replace("ffffff", "");
						}
						byte[] b_temp = ByteUtil.hexString2Bytes(num_16);
						if (b_temp.length > 0) b_16[i] = b_temp[0];
					}
					// The CRC covers 0xcb, the length byte and the data, but not the leading 0xaa.
					check_byte = ByteUtil.byteMerger(check_byte, b_16);
					String crc_string = Integer.toHexString(CRCUtil.do_crc(check_byte));
					// left-pad the CRC to 4 hex digits
					if (crc_string != null && crc_string.length() < 4) {
						int ls = 4 - crc_string.length();
						String th = "";
						for (int i = 0; i < ls; i++) {
							th = th + "0";
						}
						crc_string = th + crc_string;
					}
					byte[] check_byte2 = ByteUtil.hexStringToBytes(crc_string);
					// Packet layout is 0xaa, 0xcb, length, data, then the padded CRC bytes.
					byte[] send_byte = ByteUtil.byteMerger(byte1, check_byte);
					send_byte = ByteUtil.byteMerger(send_byte, check_byte2);
					mmOutStream.write(send_byte);
					mmOutStream.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (fs != null) fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached after a sent packet and after a caught exception alike, so a failed chunk is
			// not resent.
			tp++;
		}

		// send the header: 0xaa 0xca, file length (4 bytes), crc (2 bytes)
		public void writeHeadData(OutputStream os) {

			// Sends an 8-byte header: 0xaa, 0xca, four length bytes and two CRC bytes; if
			// result.bin does not exist it closes the socket and sends nothing.
			String dataurl00 = extDir + "/result.bin";
			File file00 = new File(dataurl00);
			boolean isExists = file00.exists();
			if (!isExists) {
				cancel();
				return;
			}
			try {
				// The length sent here also bounds every later chunk.
				leng = file00.length();
				byte header0 = (byte) 0xaa;
				byte header1 = (byte) 0xca;
				byte[] send_data = new byte[8];
				send_data[0] = header0;
				send_data[1] = header1;
				// The length is written as hex and left-padded to eight digits, so 300 becomes
				// 0000012c before conversion to bytes.
				String sp = Long.toHexString(leng);
				if (sp != null) {
					// left-pad the length to 8 hex digits
					if (sp.length() < 8) {
						int num = 8 - sp.length();
						String th = "";
						for (int i = 0; i < num; i++) {
							th = th + "0";
						}
						sp = th + sp;
					}
					byte[] check_byte = new byte[5];
					check_byte[0] = header1;
					// The first four converted bytes fill both the header and the CRC input, which
					// starts with 0xca.
					byte[] new_byte = ByteUtil.hexStringToBytes(sp);
					for (int i = 0; i < 4; i++) {
						send_data[i + 2] = new_byte[i];
						check_byte[i + 1] = new_byte[i];
					}
					// CRC over 0xca and the four length bytes; the hex form is left-padded to four
					// digits.
					int tp = CRCUtil.do_crc(check_byte);
					String crc_string = Integer.toHexString(tp);
					// left-pad the CRC to 4 hex digits
					if (crc_string != null && crc_string.length() < 4) {
						int num = 4 - crc_string.length();
						String th = "";
						for (int i = 0; i < num; i++) {
							th = th + "0";
						}
						crc_string = th + crc_string;
					}
					byte[] check_byte2 = ByteUtil.hexStringToBytes(crc_string);
					// If the conversion does not give exactly two bytes, the CRC positions keep
					// their zero defaults.
					if (check_byte2 != null && check_byte2.length == 2) {
						send_data[6] = check_byte2[0];
						send_data[7] = check_byte2[1];
					}
					os.write(send_data);
					os.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Ilog(TAG ,"writeHeadData come error");
			}
		}

		/**
		 * Closes the socket, which makes any blocked read in run fail and end its loop.
		 */
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
