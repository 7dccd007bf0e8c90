package com.belsatia.enrollment;

import android.os.Environment;
import android.util.Log;

import com.quavorio.jblsmartbase.R;
import com.quavorio.source.BaseActivity;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * **RECOG** A simple implementation showing how to access the Sensory udt sid sdk from within a thread.
 * The audio is taken from the buffer queue of AudioRecordAty.audioInstance.
 * The important functions are: initSession (for initializing trigger, general setup ), initRecog (loading the recog params),
 * pipeRecogEnroll - training a model, getResultEnroll to determine if voice is good quality.
 * pipeRecogTest - to run trigger and speaker verification.
 */

class Recog implements Runnable {
	/**
	 * Recog runs on its own thread. Enrollment or test mode is chosen per buffer from
	 * AudioRecordAty.isTest, and results reach the UI only as state codes through
	 * AudioRecordAty.sendMsg.
	 */
	private final static String TAG = "recog";

	// Native methods implemented by the 'udtsid3' native library,
	// which is packaged with this application. SENSORY UDT SID wrapper methods
	public native String getSDKVersion();

	public native int setMode(long trig, short mode);

	public native long initSession();

	public native long initRecog(long trig, String dbName, String enrollDbName, String idMappingFile, String confusionsFile,
								 float alphaStart, float betaStart, float snrFloor,
								 String FTNetFile, String FTSearchFile,
								 String FTAntiDataFile,  float svt, float svtStep,
								 String dumpWavPath, short maxUsers, short maxTrainExamples);

	public native int loadUsers(long trig);

	public native int isEnrolled(long trig);

	public native int checkNewRecordings(long trig, short idx);

	public native int configEnroll(long trig, short pauseEnable);

	public native void resetRecog(long trig);

	public native int pipeRecogEnroll(long trig, ByteBuffer buf, short idx);

	public native int pipeRecogTest(long trig, ByteBuffer bb);

	public native int getResultEnroll(long trig, short rbIdx, short idx);

	public native String getResultTest(long trig, int svLevel, String saveDir);

	public native float getPhraseQuality(long trig, short phraseIdx);

	public native void deleteTune(long trig);

	public native int buildTrigger(long trig);

	public native int configTriggerLevel(long trig, short level, short endptMode);

	public native void setEPQ(long trig, short val);

	public native void closeRecog(long trig);

	public native void closeSession(long trig);

	public native String getExpirationDate();
	public native long secondsUntilExpiration();

	public native String textNorm(long trig, String s);
	public native long[] getFeedbackDetails(long trig, short flags);

	public native int deleteUser(long trig, short idx);
	public native int doEnroll(long trig, String oemFrontEnd, String td, String min, String max);
	public native int MergeFile(String sa, String sb, String sc);

	public native String getUserName(long trig, short idx);
	public native boolean setUserName(boolean save, int idx, int newIdx, String name);

	/**
	 * Checked only at the top of the loop, so a halt takes effect after the blocking getBuffer
	 * call returns.
	 */
	private volatile boolean halt = false;
	/**
	 * Native session handle passed to every SDK call; 0 means initSession failed.
	 */
	public long trig = 0;
	public boolean resetFlag = false;
	public boolean expired = false;
	/**
	 * Static, so the last test result is shared by all instances and overwritten on each completed
	 * test phrase.
	 */
	public static String res=null;
	static
	{
		// Loaded in the static initializer so the native methods are bound before any instance
		// calls them.
		System.loadLibrary("udtsid3");
	}

	public Recog(){}

	public void initSDK()
	{
		trig = initSession();
		//initSession will return 0 if sdk has expired
		if(trig == 0)
			expired = true;

		// With a zero handle no pack is loaded, and run() exits without processing audio.
		if(! expired)
			setPack(AudioRecordAty.langPack,AudioRecordAty.trigPack);
	}

	public void swapPack()
	{
		setPack(AudioRecordAty.langPack,AudioRecordAty.trigPack);
	}

	/**
	 * Shared by initSDK and swapPack. On failure BAIL is sent and enrollment is not configured;
	 * the dump path always gets a trailing "/".
	 */
	private void setPack(LangPackMan.packClass lp,VocabPackMan.packClass tp)
	{
		BaseActivity.Ilog(TAG,"netFile="+lp.netFile);
		BaseActivity.Ilog(TAG,"AudioRecordAty.saveDirFull"+AudioRecordAty.saveDirFull);
		//init recognizer with the language pack values and set in sdk.
		long irt = initRecog(trig, lp.netFile, lp.enrollnetFile, lp.svsidFile, lp.phonemeFile,
				lp.paramAStart, lp.paramBStart, lp.checkSNR, AudioRecordAty.FTnetFile, AudioRecordAty.FTsearchFile, AudioRecordAty.FTantidataFile,
				lp.svThreshold, lp.svThresholdStep, AudioRecordAty.saveDirFull + "/", AudioRecordAty.NUMUSERS, AudioRecordAty.NUMENROLL);

		//if the  sdk failed to load, inform user
		if(irt == 0)
		{
			Log.e(TAG,"InitRecog Failed");
			AudioRecordAty.sendMsg(state.BAIL,AudioRecordAty.getResonText(R.string.jbl_bad_record_reason8_desc));
		}
		else
		{
			//configure for enrollment, and whether or not to pause mid-sample
			configEnroll(trig,(short) (AudioRecordAty.requirePause ? 1 : 0));
		}
	}

	public void run() {
		// Directory for getResultTest output; the result of mkdirs is not checked.
		File sd = Environment.getExternalStorageDirectory();
		File dumpDir = new File(sd + "/sensory/udtsid3");
		dumpDir.mkdirs();
		String dumpWavPath = dumpDir.toString();

		int rcode;
		while(!halt && !expired)
		{
			//get a buffer from the audiorecord buffer queue
			//this method blocks until a buffer is available
			ByteBuffer bb = null;
			Audio audio = AudioRecordAty.audioInstance;
			//leave the thread once the audio instance is gone
			if(audio == null)
				break;
			try
			{
				bb = audio.getBuffer();
			}
			catch(InterruptedException e)
			{
				// bb stays null here, so the loop rechecks halt before waiting again.
				BaseActivity.Elog(TAG, "RecogThread: getBuffer interrupted");
			}
			//if no buffer obtained after interruption retry
			if(bb == null) continue;

			//if the reset flag is set, reset the recognizer
			if(resetFlag)
			{
				// The reset runs on this thread before the buffer is fed, so the current buffer
				// goes to the freshly reset recognizer.
				resetRecog(trig);
				resetFlag = false;
			}

			//leave the thread once the audio instance is gone
			if(AudioRecordAty.audioInstance == null)
				break;
			// Buffers taken while not recording are dropped.
			if(audio.isRecording())
			{
				if(!AudioRecordAty.isTest)
				{
					// The native user index is one-based, e.g. userID 0 is passed as 1.
					int pr = pipeRecogEnroll(trig, bb, (short) (AudioRecordAty.userID + 1));

					// Only a return of 2 leads to scoring the enrollment sample.
					if(pr == 2)
					{
						AudioRecordAty.sendMsg(state.CHECKED_WAIT,AudioRecordAty.getResonText(R.string.jbl_waitting));
						// Recording stops first, so audio arriving during scoring and the failure
						// pause is discarded.
						audio.setRecording(false);
						rcode = getResultEnroll(trig, AudioRecordAty.enrollIdx, (short) (AudioRecordAty.userID + 1));
						BaseActivity.Ilog(TAG,"rcode = "+rcode);
						// rcode is a bit mask of reasons; 0 means the sample was accepted.
						if(rcode == 0)//good enroll, continue
						{
							AudioRecordAty.sendMsg(state.ADDED_WAVE,null);
						}
						else
						{
							// Stays empty if only bits outside the masks below are set, e.g. rcode
							// 0x0008.
							String result = "";

							//the last matching reason bit decides the message
							if((rcode & 0x0003) > 0)
								result = AudioRecordAty.getResonText(R.string.jbl_bad_record_reason1_desc);
							if((rcode & 0x0004) > 0)
								result = AudioRecordAty.getResonText(R.string.jbl_bad_record_reason2_desc);
							// For rcode 0x0014 both this and the 0x0004 check match; this later
							// one sets the message.
							if((rcode & 0x0010) > 0)
								result = AudioRecordAty.getResonText(R.string.jbl_bad_record_reason3_desc);
							if((rcode & 0x00C0) > 0)
								result = AudioRecordAty.getResonText(R.string.jbl_bad_record_reason4_desc);
							if((rcode & 0x0100) > 0)
								result = AudioRecordAty.getResonText(R.string.jbl_bad_record_reason5_desc);
							if((rcode & 0x0400) > 0)
								result = AudioRecordAty.getResonText(R.string.jbl_bad_record_reason6_desc);
							if((rcode & 0x0800) > 0)
								result = AudioRecordAty.getResonText(R.string.jbl_bad_record_reason7_desc);
							BaseActivity.Ilog(TAG,"result = "+result);
							AudioRecordAty.sendMsg(state.CHECKED_REC_FAIL,result);
							try {
								// Keeps the failure message up for 2 s before the restart prompt;
								// no buffers are consumed meanwhile.
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							AudioRecordAty.sendMsg(state.CHECKED_START,AudioRecordAty.getResonText(R.string.jbl_start_record));
							// The audio instance may have been cleared during the sleep.
							if(AudioRecordAty.audioInstance != null){
								AudioRecordAty.audioInstance.setRecording(true);
							}
						}
					}
				}
				else
				{
					int pr = pipeRecogTest(trig, bb);
					if(pr == 2)
					{
						BaseActivity.Ilog(TAG,"SV LEVEL="+AudioRecordAty.svLevel);
						res = getResultTest(trig,AudioRecordAty.svLevel, dumpWavPath);
						BaseActivity.Ilog(TAG,"GOT RES="+res);
						// Only an exact "trigger" or an "Accept"/"Reject" prefix sends a message;
						// other results are ignored.
						if(res != null)
						{
							if(res.equals("trigger"))
							{
								AudioRecordAty.sendMsg(state.TRIGGER, null);
							}
							else if(res.startsWith("Accept"))
							{
								AudioRecordAty.sendMsg(state.SV_ACCEPT, res);
							}
							else if(res.startsWith("Reject"))
							{
								AudioRecordAty.sendMsg(state.SV_REJECT, res);
							}
						}
					}
				}
			}
		}

		closeRecog(trig);
		BaseActivity.Ilog(TAG,"DONE RECOG THREAD");
	}

	/**
	 * notifyAll requires holding this object's monitor, hence synchronized.
	 */
	public  synchronized void exitRecog()
	{
		notifyAll();
		halt = true;
	}
}
