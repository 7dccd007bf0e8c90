/*
 * Dispatches the enrollment screen's messages by msg.what, reading and writing the static fields
 * of AudioRecordAty: the audio and recognizer instances with their threads, the take counter
 * enrollIdx, quality flags and views. STARTREC and STOPREC switch recording on and off. ADDED_WAVE
 * advances enrollIdx and, once it passes NUMENROLL, runs checkNewRecordings on a worker thread
 * that posts CHECKED_RECS or CHECKED_RECS_FAIL, which rate the phrase quality. ENROLL runs
 * doEnroll on a worker thread that posts ENROLL_DONE, which merges the output files and goes home,
 * or ENROLL_FAILED, which resets the screen. Worker threads report back only through
 * AudioRecordAty.sendMsg.
 */
package com.belsatia.enrollment;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.quavorio.dialog.NoticDialog;
import com.quavorio.jblsmartbase.R;

import java.io.File;

/**
 * Holds no state of its own apart from the log tag, so any instance acts on the same static
 * AudioRecordAty fields. It uses Handler's no-argument constructor, so messages run on the Looper
 * of the thread that creates it.
 */
class AudioRecordHandler extends Handler {

    /**
     * Tag for the Ilog calls and for the Log.e call on unknown message codes.
     */
    private static final String TAG = "AudioRecordAty";

    @Override
    public void handleMessage(Message msg) {
        // Null when the message has no "txt" entry. Only LONG_TOAST, BAIL, ALERT, SV_ACCEPT and
        // CHECKED_REC_FAIL read it.
        String mstr = msg.getData().getString("txt");
        switch (msg.what) {
        // recording permission denied: tear down audio and recognizer
        case 44:
            AudioRecordAty.isPermission = false;
            AudioRecordAty.main.uiToast("请打开录音权限");
            if (AudioRecordAty.audioInstance != null) {

                // The recording flag is cleared before exitAudio. The audio thread is then
                // interrupted and both references set to null, so later null checks in STARTREC,
                // STOPREC and ADDED_WAVE skip the audio instance.
                if (AudioRecordAty.audioInstance.isRecording()) {
                    AudioRecordAty.audioInstance.setRecording(false);
                }
                AudioRecordAty.audioInstance.exitAudio();
                AudioRecordAty.athread.interrupt();
                AudioRecordAty.audioInstance = null;
                AudioRecordAty.athread = null;
            }
            if (AudioRecordAty.recogInstance != null) {
                AudioRecordAty.recogInstance.exitRecog();
                // The recognizer thread is interrupted only while expired is false. Both
                // recognizer references are nulled in either case.
                if (!AudioRecordAty.recogInstance.expired) {
                    AudioRecordAty.rthread.interrupt();
                }
                AudioRecordAty.recogInstance = null;
                AudioRecordAty.rthread = null;
            }

            break;

        case state.LONG_TOAST:
            AudioRecordAty.main.uiToast(mstr);
            break;

        // messages that need no handling here
        case state.TRIGGER:
        case state.ADDBUFF:
        case state.USER_SCREEN:
        case state.DELETE_USER_DIALOG:
        case state.EDIT_NAME_DIALOG:
        case state.SV_REJECT:
        case state.BLEDISCONNECT_FAIL:
            break;

        case state.STARTREC:
            AudioRecordAty.Ilog(TAG, "state.STARTREC come");

            // Any player is stopped before the recording flag is set.
            if (AudioRecordAty.aPlayer != null) {
                AudioRecordAty.aPlayer.stop();
            }
            // The flag is set only when not already recording, so a repeated STARTREC changes
            // nothing but the screen.
            if ((AudioRecordAty.audioInstance != null) && (!AudioRecordAty.audioInstance.isRecording())) {
                AudioRecordAty.audioInstance.setRecording(true);
            }
            AudioRecordAty.updateEnrollScreen(AudioRecordAty.ENROLLSCREENSTART);
            break;

        case state.STOPREC:
            if (AudioRecordAty.audioInstance != null) {
                AudioRecordAty.audioInstance.setRecording(false);
            }
            AudioRecordAty.updateEnrollScreen(AudioRecordAty.ENROLLSCREENSTOP);
            break;

        case state.BAIL:
            AudioRecordAty.main.alert(mstr, true, "OK");
            break;

        // enroll the recordings in the background while the saving dialog is shown
        case state.ENROLL:
            AudioRecordAty.noticDialog = new NoticDialog(AudioRecordAty.main,
                    AudioRecordAty.main.getString(R.string.jbl_in_preservation));
            AudioRecordAty.noticDialog.showDialog(1, 1);
            // Enrollment runs off the handler thread and reports back through sendMsg. A zero
            // return from doEnroll posts ENROLL_FAILED and any other return posts ENROLL_DONE.
            new Thread() {

                @Override
                public void run() {
                    // The path ends in a slash, but File drops trailing separators, so "/a/b/"
                    // gives dirStr "/a/b". The return value of mkdirs is not checked, so doEnroll
                    // runs even if the directory could not be created.
                    File dir = new File(AudioRecordAty.extDir + "/");
                    dir.mkdirs();
                    String dirStr = dir.toString();
                    // includeFixed decides whether the two fixed files go to doEnroll or both
                    // arguments are null.
                    if (AudioRecordAty.recogInstance.doEnroll(AudioRecordAty.recogInstance.trig, dirStr,
                            AudioRecordAty.includeFixed ? AudioRecordAty.FTnetFile : null,
                            AudioRecordAty.includeFixed ? AudioRecordAty.FTsearchFile : null, "cr38") == 0) {
                        AudioRecordAty.sendMsg(state.ENROLL_FAILED, null);
                    } else {
                        AudioRecordAty.sendMsg(state.ENROLL_DONE, null);
                    }
                    // The dialog is dismissed only after the result message has been posted.
                    AudioRecordAty.noticDialog.dismiss();
                }
            }.start();
            break;

        case state.NEED_ENROLL:
            AudioRecordAty.main.alert("Begin by enrolling users", false, "Okay");
            break;

        // merge the enrollment files into result.bin and return home
        case state.ENROLL_DONE:
            // fileName keeps its trailing slash, so the merge reads extDir/gram.bin and
            // extDir/net.bin and writes extDir/result.bin.
            String fileName = AudioRecordAty.extDir + "/";
            // If MergeFile throws, the failure toast shows instead of the success toast and the
            // move to home.
            try {
                // With no recognizer the merge is skipped, but the success toast and gotoHome
                // still run.
                if (AudioRecordAty.recogInstance != null) {
                    AudioRecordAty.recogInstance.MergeFile(fileName + "gram.bin", fileName + "net.bin",
                            fileName + "result.bin");
                }
                AudioRecordAty.MyToastInfo(AudioRecordAty.main.getResources().getString(R.string.jbl_save_success),
                        1000);
                AudioRecordAty.main.gotoHome(true);
            } catch (Exception e) {
                e.printStackTrace();
                AudioRecordAty.MyToastInfo(AudioRecordAty.main.getResources().getString(R.string.jbl_save_fail), 1000);
            }
            break;

        case state.ADDED_WAVE:
            // The result text is cleared, then the screen is set to the pass state and then to the
            // stop state, in that order.
            AudioRecordAty.resultsTV.setText("");
            AudioRecordAty.updateEnrollScreen(AudioRecordAty.ENROLLSCREENPASS);
            AudioRecordAty.updateEnrollScreen(AudioRecordAty.ENROLLSCREENSTOP);

            // Index 99 shows the done screen without advancing or checking anything.
            if (AudioRecordAty.enrollIdx == 99) {
                AudioRecordAty.updateEnrollScreen(AudioRecordAty.ENROLLSCREENDONE);
            } else {
                // A retry jumps enrollIdx straight to 4 instead of adding one, and retryMode is
                // cleared either way. So whenever NUMENROLL is below 4, a retried take goes
                // directly to the check.
                if (AudioRecordAty.retryMode) {
                    AudioRecordAty.enrollIdx = 4;
                } else {
                    AudioRecordAty.enrollIdx++;
                }
                AudioRecordAty.retryMode = false;

                // The check starts on the step that takes enrollIdx past NUMENROLL. For example,
                // with NUMENROLL at 3, enrollIdx going from 3 to 4 stops recording and starts the
                // check.
                if (AudioRecordAty.enrollIdx > AudioRecordAty.NUMENROLL) {
                    AudioRecordAty.updateEnrollScreen(AudioRecordAty.ENROLLSCREENDONE);
                    if (AudioRecordAty.audioInstance != null) {
                        AudioRecordAty.audioInstance.setRecording(false);
                    }

                    AudioRecordAty.noticDialog = new NoticDialog(AudioRecordAty.main,
                            AudioRecordAty.main.getString(R.string.jbl_checking_record));
                    AudioRecordAty.noticDialog.showDialog(1, 1);
                    new Thread() {
                        @Override
                        public void run() {
                            // userID is narrowed to short for the recognizer. The call runs on the
                            // worker thread while the checking dialog is shown.
                            int retVal = AudioRecordAty.recogInstance.checkNewRecordings(
                                    AudioRecordAty.recogInstance.trig, (short) AudioRecordAty.userID);
                            AudioRecordAty.noticDialog.dismiss();
                            // Both results lead to the same quality rating in CHECKED_RECS and
                            // CHECKED_RECS_FAIL.
                            if (retVal != 0) {
                                AudioRecordAty.sendMsg(state.CHECKED_RECS, null);
                            } else {
                                AudioRecordAty.sendMsg(state.CHECKED_RECS_FAIL, null);
                            }
                        }
                    }.start();

                } else {
                    // Otherwise the screen returns to the start state and recording restarts for
                    // the next take.
                    AudioRecordAty.updateEnrollScreen(AudioRecordAty.ENROLLSCREENSTART);
                    AudioRecordAty.main.toggleRecord(true);
                }
            }
            break;

        case state.RUN_TAB:
            AudioRecordAty.main.toggleRecord(true);
            break;

        case state.RECORD_CONFIRM:
            // Plays the take just finished, using enrollIdx minus one. For example, userID 2 with
            // enrollIdx 3 plays saveDirFull + "user2_2.wav", so saveDirFull must end with a
            // separator.
            AudioRecordAty.playAudiofile(Uri.parse("file://" + AudioRecordAty.saveDirFull + "user"
                    + AudioRecordAty.userID + "_" + (AudioRecordAty.enrollIdx - 1) + ".wav"));
            break;

        case state.RERECORD:
            AudioRecordAty.Ilog(TAG, "handleMessage:state.RERECORD");
            AudioRecordAty.main.toggleRecord(true);
            break;

        // reset the enrollment screen after a failed save
        case state.ENROLL_FAILED:
            AudioRecordAty.MyToastInfo(AudioRecordAty.main.getResources().getString(R.string.jbl_save_fail), 1000);
            // All three quality flags, the retry flag and enrollRequired are cleared. enrollIdx
            // goes back to 1, so the next round of takes starts from the first.
            AudioRecordAty.isOne = false;
            AudioRecordAty.isTwo = false;
            AudioRecordAty.isThr = false;
            AudioRecordAty.isAgain=false;
            AudioRecordAty.enrollRequired=false;
            AudioRecordAty.scoreLayout.setVisibility(View.GONE);
            AudioRecordAty.paly_layout.setVisibility(View.GONE);
            AudioRecordAty.trainCancel.setText(AudioRecordAty.main.getString(R.string.jbl_cancle_btn));
            AudioRecordAty.changeBG();
            int color=AudioRecordAty.main.getResources().getColor(R.color.post_bg1);
            AudioRecordAty.trainRecord.setBackgroundColor(color);
            // Recording is stopped before the index and prompt text are reset.
            AudioRecordAty.stopRecord();
            AudioRecordAty.enrollIdx=1;
            AudioRecordAty.trainTV1.setText(AudioRecordAty.main.getString(R.string.jbl_ready_record));
            break;

        case state.ALERT:
            AudioRecordAty.main.alert(mstr, false, "OK");
            break;

        case state.USER_OPTIONS:
            // Whether the user's file at index 98 exists decides which options dialog appears:
            // userOptions when it is absent, userOptions2 when it is present.
            File f = new File(AudioRecordAty.audioFile(AudioRecordAty.userID, 98));
            if (!f.exists()) {
                AudioRecordAty.userOptions.show();
            } else {
                AudioRecordAty.userOptions2.show();
            }
            break;

        case state.SV_ACCEPT:
            String sNum = mstr.substring(mstr.length() - 1);
            int idd = Integer.parseInt(sNum);
            idd--;

            break;

        case state.UPDATE_VU:
            // The spectrum array and its size come from the "fft" and "size" bundle entries.
            AudioRecordAty.main.vuUpdate(msg.getData().getDoubleArray("fft"), msg.getData().getInt("size"));
            msg = null;
            break;

        // rate the phrase quality of the finished recordings
        case state.CHECKED_RECS:
        case state.CHECKED_RECS_FAIL:
            // CHECKED_RECS and CHECKED_RECS_FAIL share this code, so the worker's return value
            // does not change what follows.
            AudioRecordAty.isAll=true;

            AudioRecordAty.score = AudioRecordAty.recogInstance.getPhraseQuality(AudioRecordAty.recogInstance.trig,
                    (short) AudioRecordAty.userID);
            // The loop and the flag tests below read indices 0 to 2, so the feedback array needs
            // at least three entries.
            long[] status1 = AudioRecordAty.recogInstance.getFeedbackDetails(AudioRecordAty.recogInstance.trig,
                    (short) AudioRecordAty.userID);

            // result is the sum of the first three feedback entries. For {0,0,0} the sum is 0 and
            // all three flags become true. For {0,1,0} the sum is 1, only isTwo becomes false, and
            // the bad-record alert is shown.
            int result = 0;
            for (int i = 0; i < 3; i++) {
                result += status1[i];
            }

            if (status1[0] == 0) {
                AudioRecordAty.isOne = true;
            } else {
                AudioRecordAty.isOne = false;
            }
            
            if (status1[1] == 0) {
                AudioRecordAty.isTwo = true;
            } else {
                AudioRecordAty.isTwo = false;
            }
            
            if (status1[2] == 0) {
                AudioRecordAty.isThr = true;
            } else {
                AudioRecordAty.isThr = false;
            }
            AudioRecordAty.changeBG();
            // A zero sum marks enrollment as required and shows the quality rating. Any other sum
            // takes the alert branch at the end.
            if (result == 0) {
                AudioRecordAty.enrollRequired = true;
                
                AudioRecordAty.Ilog(TAG, "Trigger Quality=" + AudioRecordAty.score);

                AudioRecordAty.scoreLayout.setVisibility(View.VISIBLE);
                
                Drawable bar;
                int color1 = 0;
                // The score picks one of four bands, each with its own text colour, description
                // and bar drawable. Below 0.4 uses red; 0.45 falls in the second band; 0.6 in the
                // third; 0.7 and above in the fourth.
                if (AudioRecordAty.score < 0.4) {
                    color1 = AudioRecordAty.main.getResources().getColor(R.color.red);
                    AudioRecordAty.notic=AudioRecordAty.main.getResources().getString(R.string.jbl_recording_quality1_desc);
                    bar = AudioRecordAty.main.getResources().getDrawable(R.drawable.progressbar_color);
                } else if (AudioRecordAty.score < 0.5) {
                    color1 = AudioRecordAty.main.getResources().getColor(R.color.text1);
                    AudioRecordAty.notic=AudioRecordAty.main.getResources().getString(R.string.jbl_recording_quality2_desc);
                    bar = AudioRecordAty.main.getResources().getDrawable(R.drawable.progressbar_color2);
                } else if (AudioRecordAty.score < 0.7) {
                    color1 = AudioRecordAty.main.getResources().getColor(R.color.text2);
                    AudioRecordAty.notic=AudioRecordAty.main.getResources().getString(R.string.jbl_recording_quality3_desc);
                    bar = AudioRecordAty.main.getResources().getDrawable(R.drawable.progressbar_color3);
                } else {
                    color1 = AudioRecordAty.main.getResources().getColor(R.color.text3);
                    AudioRecordAty.notic=AudioRecordAty.main.getResources().getString(R.string.jbl_recording_quality4_desc);
                    bar = AudioRecordAty.main.getResources().getDrawable(R.drawable.progressbar_color4);
                }
                AudioRecordAty.scoreTV.setTextColor(color1);
                AudioRecordAty.scoreTV.setText(AudioRecordAty.notic);

                // The new drawable copies the current bar's bounds so it draws in the same place.
                // Progress is reset to 0 before the real value is set.
                bar.setBounds(AudioRecordAty.scoreBar.getProgressDrawable().getBounds());
                AudioRecordAty.scoreBar.setProgressDrawable(bar);
                AudioRecordAty.scoreBar.setProgress(0);
                AudioRecordAty.Ilog(TAG, "Trigger Quality end =" + AudioRecordAty.score);
                // The score is scaled to a percentage and truncated, so 0.579 gives progress 57.
                AudioRecordAty.scoreBar.setProgress((int) (AudioRecordAty.score * 100.0F));
                
                // Only user IDs 1 and 2 store an order flag and a quality percentage on main. User
                // 1 also turns the cancel button into a next button, while user 2 recolours the
                // record button. Other IDs only see the rating.
                if(AudioRecordAty.userID==1){
                    
                    AudioRecordAty.main.OrderOne=true;
                    AudioRecordAty.main.QUTOne=(int) (AudioRecordAty.score * 100.0F);
                    
                    int color2=AudioRecordAty.main.getResources().getColor(R.color.text_ok);
                    AudioRecordAty.trainCancel.setBackgroundColor(color2);
                    AudioRecordAty.trainCancel.setText(AudioRecordAty.main.getString(R.string.jbl_record_next));
                }else if(AudioRecordAty.userID==2){
                    AudioRecordAty.main.OrderTwo=true;
                    int color3=AudioRecordAty.main.getResources().getColor(R.color.post_bg2);
                    AudioRecordAty.trainRecord.setBackgroundColor(color3);
                    AudioRecordAty.main.QUTTwo=(int) (AudioRecordAty.score * 100.0F);
                }
                
            } else {

                // The alert and button labels come from string resources; enrollRequired stays
                // false, so no rating is shown.
                AudioRecordAty.enrollRequired = false;
                AudioRecordAty.main.alert(AudioRecordAty.main.getResources().getString(R.string.jbl_bad_record_reason9_desc),
                        false, AudioRecordAty.main.getResources().getString(R.string.jbl_ok_btn));
            }
            break;

        case state.CHECKED_REC_FAIL:
            // CHECKED_REC_FAIL, with a singular REC, is a separate code from CHECKED_RECS_FAIL. It
            // only shows the text carried in the message.
            AudioRecordAty.resultsTV.setVisibility(View.VISIBLE);
            AudioRecordAty.resultsTV.setText(mstr);
            break;

        case state.BLECONNECT:
            AudioRecordAty.Ilog("enroll_upload", "开始上传数据");
            // Opens the socket to main.tDevice.
            AudioRecordAty.main.SocketConnect(AudioRecordAty.main.tDevice);
            break;

        case state.SOCKET_FAIL:
            AudioRecordAty.MyToastInfo("Scoket 连接失败", 1000);
            break;
        default:
            // Unknown codes are only logged; no state changes.
            Log.e(TAG, "ERROR: myHandler: undefined msg=" + msg.what);

        }

        // Every message, handled or not, is also passed to the base Handler, whose default
        // handleMessage does nothing.
        super.handleMessage(msg);
    }
    
}
