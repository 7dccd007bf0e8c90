/*
 * Integer message codes sent through AudioRecordAty.sendMsg. Recog uses them to report enrollment
 * checks, trigger hits, and verification accept or reject results.
 */
package com.belsatia.enrollment;

public class state {
	public static final int LONG_TOAST = 0x102;
    public static final int TRIGGER = 0x103;
    public static final int ADDBUFF=0x104;
    public static final int STARTREC = 0x105;
    public static final int STOPREC = 0x106;
    public static final int BAIL = 0x107;
    public static final int ENROLL=0x108;
    public static final int NEED_ENROLL=0x109;
    /**
     * The values jump from 0x109 to 0x110, so 0x10A through 0x10F are not assigned.
     */
    public static final int ENROLL_DONE=0x110;
    public static final int ADDED_WAVE=0x111;
    public static final int MAIN_SCREEN=0x112;
    public static final int RUN_TAB=0x113;
    public static final int RECORD_CONFIRM=0x114;
    public static final int RERECORD=0x115;
    public static final int ENROLL_FAILED=0x116;
    public static final int USER_SCREEN=0x117;
    public static final int DELETE_USER_DIALOG=0x118;
    public static final int EDIT_NAME_DIALOG=0x119;
    public static final int ALERT=0x120;
    public static final int USER_OPTIONS=0x121;
    public static final int SV_ACCEPT=0x122;
    public static final int SV_REJECT=0x123;
    public static final int UPDATE_VU=0x124;
    public static final int CHECKED_RECS=0x125;
    public static final int CHECKED_RECS_FAIL=0x126;
    public static final int CHECKED_REC_FAIL=0x127;
    /**
     * These two codes sit at 0x140 and 0x141, apart from their neighbours, while 0x128 through
     * 0x139 are used by the codes below. Check new values against all codes, not just the ones
     * nearby.
     */
    public static final int CHECKED_WAIT=0x140;
    public static final int CHECKED_START=0x141;
    public static final int BLECONNECT=0x128;
    public static final int BLEDISCONNECT_FAIL=0x129;
    public static final int SOCKET_FAIL=0x130;
    public static final int ANTHER=0x139;
    public static final int SHOWDIALOG=0x132;
    public static final int LOADSUCCESS=0x133;
    public static final int LOADFAIL=0x134;
    public static final int BLECONNECTAGAIN=0x135;
    public static final int BLENOTCONECTJBL=0x136;
    public static final int RECORDTIME=0x138;
    public static final int SENDDATAOVERTIME=0x137;
    /**
     * Declared last but holds 0x131, which lies inside the range used above; the codes here are
     * not in numeric order.
     */
    public static final int UPDATA_PRO=0x131;
}
