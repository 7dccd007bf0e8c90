/*
 * Captures 16-bit mono PCM on a worker thread, queues each captured frame for consumers, and posts
 * an FFT of every frame to the recording activity's handler. run() sleeps on mutex until
 * setRecording(true), opens the device through initAudio (up to five tries), then reads frames
 * into fresh direct buffers while isRecording holds. When the loop ends it stops and releases the
 * device, sets isStopped and signals recordingStopped, which unblocks setRecording(false).
 * Consumers take frames with getBuffer, which waits on this object's monitor that addBuffer
 * notifies. exitAudio ends the outer loop.
 */
package com.belsatia.enrollment;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.quavorio.source.BaseActivity;
import com.quavorio.utils.CheckPermissionUtils;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

/**
 * class to do low level audio recording. Uses either the
 * VR AudioSource or Mic AudioSource, depending on the
 * mode. Supports FFT to be computed on each audio frame.
 */
class Audio implements Runnable {
	static private final String TAG = "Audio-";

	static private final int chan = AudioFormat.CHANNEL_IN_MONO;
	static private final int encoding = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Static and set by every constructor call: 8000 on the two emulator model names, 16000
	 * otherwise.
	 */
	static public long samplerate;

	public final int recsrcVR = MediaRecorder.AudioSource.VOICE_RECOGNITION;
	public final int audioScale = 1;
	
	public final int recsrcMIC = MediaRecorder.AudioSource.MIC;
	/**
	 * Overwritten in initAudio with the activity's chosen source before each recorder is built.
	 */
	public int recsrc = recsrcVR;

		
	/**
	 * Static, so every Audio instance shares one queue; access goes through this instance's
	 * synchronized methods.
	 */
	private static Vector<ByteBuffer> buffers = new Vector<ByteBuffer>();
		
	AudioTrack oTrack = null;
	byte[] playData = null;

	AudioRecord aud = null;
	/**
	 * Serves both as the FFT length and, doubled, as the byte size of each read buffer.
	 */
	private int bufferSize;
	/**
	 * When the queue reaches this many frames, addBuffer discards all of them, not just the
	 * oldest.
	 */
	private int MAXQUEUE = 100;

	private RealDoubleFFT transformer;


	/**
	 * Written by run() just before addBuffer reads it, as the count of 16-bit samples in the
	 * current frame.
	 */
	private int numSamples = 0;

	private volatile boolean isRecording = false;
	private volatile boolean isStopped = true;

	/**
	 * run() waits here for a recording request; the flag getters and setStopped also lock it.
	 */
	private final Object mutex = new Object();
	private final Object recordingStopped = new Object();
	/**
	 * Largest sample of the latest frame, reset to 0 per frame, so a frame of only negative
	 * samples reports 0.
	 */
	public int maxamp = 0;

	private volatile boolean done = false;
	public Vector<String> tuneQ = null;

	private CheckPermissionUtils permissionUtils;
    private Context context;

	public Audio(Context tContext) {


        BaseActivity.Ilog(TAG, "MODEL=" + Build.MODEL);
		permissionUtils = CheckPermissionUtils.getinstance();
		context = tContext;
		if (Build.MODEL.equals("google_sdk") || Build.MODEL.equals("sdk")){
				samplerate=8000;
				bufferSize=8000;
		} else{
				samplerate=16000;
			bufferSize = AudioRecord.getMinBufferSize((int)samplerate,chan, encoding);
		}
		// The transformer length matches the toTransform array built in addBuffer.
		transformer = new RealDoubleFFT(bufferSize);

	}

	/**
	 * clear all queued audio buffers
	 */
	public synchronized void flushAudio(){
		BaseActivity.Ilog(TAG, "flush audio");
		buffers.removeAllElements();
	}
	
	public synchronized int getSize(){
		return buffers.size();
	}
		
	public synchronized ByteBuffer getBuffer() throws InterruptedException
	{
		// The loop re-waits because a wakeup, such as exitAudio's notifyAll, can come while the
		// queue is still empty.
		while (buffers.size() == 0)
				wait();
		ByteBuffer buf = buffers.firstElement();
		buffers.removeElement(buf);
		return buf;
	}
	
	
	private synchronized void addBuffer(ByteBuffer buf){
		//compute an FFT of the buffer and post it to the UI handler

		double[] toTransform = new double[bufferSize];
		// A new ByteBuffer reads big-endian, so each short is byte-swapped to get the
		// low-byte-first PCM sample; stored bytes 0x34 0x12 read as 0x3412 and swap to 0x1234.
		ShortBuffer sb = buf.asShortBuffer();

		int val;
		maxamp = 0;
		for(int i=0; i<numSamples; i++)
		{
			val = Short.reverseBytes(sb.get(i));
			if (val > maxamp)
					maxamp = val;
			// Scales into [-1, 1): -32768 gives -1.0 and 16384 gives 0.5.
			toTransform[i] = val / 32768.0; // signed
		}

		// Transforms in place; slots past numSamples stay zero.
		transformer.ft(toTransform);

		Message m = new Message();
		m.what = state.UPDATE_VU;
		Bundle b = new Bundle();
		b.putDoubleArray("fft", toTransform);
		b.putInt("size", numSamples);
		m.setData(b);
		AudioRecordAty.myHandler.sendMessage(m);

		AudioRecordAty.sendMsg(state.ADDBUFF, null);

		// At 100 queued frames the queue is emptied, so after this frame is added it holds one.
		if (buffers.size() == MAXQUEUE)
				buffers.removeAllElements();

		buffers.addElement(buf);
		
		// Wakes one thread blocked in getBuffer.
		notify();
	}
	
	private boolean initAudio() {

		aud = null;
		boolean success = false;

		boolean hasPermission = permissionUtils.isHasAudioRecordingPermission(context);

		// Without permission no recorder is built and STARTREC is not sent; run() then sends BAIL
		// and exits.
		if ( hasPermission == false ) return false;

		for (int tries = 0; !success && tries < 5; tries++)
		{
			try {
				if (AudioRecordAty.recsrc == recsrcVR )
						BaseActivity.Ilog(TAG, "AUDIO: VR MODE");
				else if (AudioRecordAty.recsrc == recsrcMIC)
						BaseActivity.Ilog(TAG, "AUDIO: MIC MODE");
				else
						BaseActivity.Elog(TAG,"AUDIO: UNKNOWN MODE");
				recsrc = AudioRecordAty.recsrc;
				aud = new AudioRecord(
						AudioRecordAty.recsrc,
						(int) samplerate,
						chan,
						encoding,
						bufferSize);
				aud.startRecording();
				success = true;
			} catch (Exception e) {
				// Releases a partly built recorder before the next attempt.
				if (aud != null)
					aud.release();
				aud = null;
				e.printStackTrace();
				success = false;
				BaseActivity.Ilog(TAG, "Audio init failed: attempt " + (tries + 1));

				try {
					// Pauses 250 ms between attempts; a notify on this object can end the pause
					// early.
					synchronized(this){
						wait(250);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

			}
		}
		if(success)
		{
				AudioRecordAty.sendMsg(state.STARTREC, null);
		}

		return success;
	}


 
	@Override
	public void run(){
		// Urgent audio priority keeps reads from falling behind the device.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				
		while (!done){
			//wait until recording is requested, unless it already was
			synchronized(mutex){
				try {
					while (!isRecording && !done)
						mutex.wait();
				} catch (InterruptedException e) {
					BaseActivity.Elog(TAG, "AudioThread: interrupted");
				}
			}
			if (done)
				break;
			if (initAudio())  {
				setStopped(false);
				
				while (isRecording) {
					// A new buffer per frame is needed because each one is handed to consumers
					// through the queue; reusing one would overwrite queued data.
					ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize*2);

					// The ByteBuffer overload returns bytes, hence the halving below: 640 bytes
					// gives 320 samples.
					numSamples = aud.read(buffer, bufferSize*2);
					try {
						if (numSamples == AudioRecord.ERROR_INVALID_OPERATION) {
								AudioRecordAty.sendMsg(44, null);
								throw new IllegalStateException(
										"read() returned AudioRecord.ERROR_INVALID_OPERATION");
						}
						else if (numSamples == AudioRecord.ERROR_BAD_VALUE) {
								throw new IllegalStateException(
										"read() returned AudioRecord.ERROR_BAD_VALUE");
						}
						else if (numSamples < 0) {
								throw new IllegalStateException(
										"read() returned error " + numSamples);
						}
					}catch (Exception e){
						// the recorder is gone (or was never usable): stop this recording
						e.printStackTrace();
						// Ending the loop here still lets the stop-and-release steps below run.
						isRecording = false;
						break;
					}

					numSamples = numSamples/2; //shorts
					
					addBuffer(buffer);
				}
				
				aud.stop();
				aud.release();
				aud = null;
				// isStopped must be true before the notifyAll, since setRecording(false) re-checks
				// it after waking.
				setStopped(true);
				synchronized(recordingStopped){
						BaseActivity.Ilog(TAG, "audio run: notify recordStopped");
						recordingStopped.notifyAll();
				}
			}
			else {
					AudioRecordAty.sendMsg(state.BAIL, "Failed to initialize audio device");
					// A failed init ends the thread, so later setRecording(true) calls start
					// nothing.
					break;
			}
		}
		
	}

	/** start/stop recording */
	public void setRecording(boolean val)
	{
		// True wakes run() through mutex; false blocks the caller until run() has released the
		// device, and returns at once when isStopped is already true.
		isRecording = val;
		if (isRecording){
			synchronized(mutex){
				mutex.notify();
			}
		}else{
			synchronized(recordingStopped){
				try {
					while (isStopped == false)
						recordingStopped.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/** returns whether recording */
	public boolean isRecording(){
		synchronized(mutex){
			return isRecording;
		}
	}
	
	public boolean isStopped(){
		synchronized(mutex){
			return isStopped;
		}
	}
	
	public void setStopped(boolean val){
		synchronized(mutex){
			BaseActivity.Ilog(TAG, "setStopped: notify");
			isStopped = val;
		}
	}
	
	/**
	 * Wakes threads waiting on this object, and run() if it waits for a recording request.
	 */
	public synchronized void exitAudio(){
		notifyAll();
		// done alone does not end an active read loop; isRecording must also be cleared.
		done = true;
		synchronized(mutex){
			mutex.notifyAll();
		}
	}
}
