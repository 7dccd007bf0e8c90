package com.quavorio.Bluetooth;

import com.quavorio.utils.CRCUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/*
 * Stand-in for the Bluetooth speaker (a device), on the test class path only. Given the two ends
 * of the RFCOMM socket, it runs the speaker's side of the upload: the header frame 0xAA 0xCA, the
 * length in 4 bytes and a CRC; then chunks 0xAA 0xCB, a length byte, the data and a CRC, each
 * answered with 0xAA 0xCB 0x00 (next), 0x02 (the last) or 0x01 (bad CRC). A file longer than its
 * room is refused with 0xAA 0xCA 0xEE. It keeps the bytes it received.
 */
public class Speaker extends Thread {
	public static final int OK = 0x00, BAD_CRC = 0x01, DONE = 0x02, NO_ROOM = 0xEE;

	private final InputStream fromApp;
	private final OutputStream toApp;
	private final long room;
	private final long replyDelayMs;
	public final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public Speaker(InputStream fromApp, OutputStream toApp, long room, long replyDelayMs) {
		this.fromApp = fromApp;
		this.toApp = toApp;
		this.room = room;
		this.replyDelayMs = replyDelayMs;
		setDaemon(true);
	}

	/**
	 * Robolectric's socket is a Java pipe, which says "Write end dead" when the app's thread that
	 * wrote last has ended, though another of its threads writes next: that one is waited for.
	 */
	private void readFully(byte[] b, int off, int len) throws IOException, InterruptedException {
		long end = System.currentTimeMillis() + 15_000;
		while (len > 0) {
			try {
				int n = fromApp.read(b, off, len);
				if (n < 0)
					throw new IOException("closed");
				off += n;
				len -= n;
			} catch (IOException e) {
				if (!"Write end dead".equals(e.getMessage()) || System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(5);
			}
		}
	}

	/** True when the last two bytes are the CRC-16/ARC, high byte first, of the bytes from 1 on. */
	private static boolean crcOk(byte[] frame) {
		int n = frame.length;
		int crc = CRCUtil.do_crc(Arrays.copyOfRange(frame, 1, n - 2));
		return crc == ((frame[n - 2] & 0xff) << 8 | (frame[n - 1] & 0xff));
	}

	private void reply(int command, int code) throws IOException, InterruptedException {
		Thread.sleep(replyDelayMs);
		toApp.write(new byte[] { (byte) 0xAA, (byte) command, (byte) code });
		toApp.flush();
	}

	@Override
	public void run() {
		try {
			byte[] head = new byte[8];
			readFully(head, 0, 8);
			long length = (head[2] & 0xffL) << 24 | (head[3] & 0xff) << 16 | (head[4] & 0xff) << 8 | (head[5] & 0xff);
			if (!crcOk(head)) {
				reply(0xCA, BAD_CRC);
				return;
			}
			if (length > room) {
				reply(0xCA, NO_ROOM);
				return;
			}
			reply(0xCA, OK);
			while (received.size() < length) {
				byte[] start = new byte[3];
				readFully(start, 0, 3);
				byte[] frame = Arrays.copyOf(start, 3 + (start[2] & 0xff) + 2);
				readFully(frame, 3, frame.length - 3);
				if (!crcOk(frame)) {
					reply(0xCB, BAD_CRC);
					return;
				}
				received.write(frame, 3, frame.length - 5);
				reply(0xCB, received.size() < length ? OK : DONE);
			}
		} catch (IOException | InterruptedException e) {
			// the app closed the connection
		}
	}
}
