/*
 * Unpacks the first lang_*.zip asset into a directory and turns each folder's config.txt into a
 * packClass on the static packages list, which getPack then searches. initPacks must run before
 * getPack, because packages stays null until then. Inside unpack, each config.txt is parsed as
 * soon as it is written, so packs are listed in zip entry order.
 */
package com.belsatia.enrollment;

import android.content.res.AssetManager;
import android.util.Log;

import com.quavorio.source.BaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks the first language zip package of the assets (lang_*.zip) into a directory and builds
 * one packClass per <folder>/config.txt, as VocabPackMan does for the trigger packs.
 */
public class LangPackMan {
	/**
	 * Filled only by readPack. A path field whose section is missing stays null, and a number
	 * field stays 0.
	 */
	public static class packClass {
		String name;
		String netFile;
		String enrollnetFile;
		String svsidFile;
		String phonemeFile;
		float paramAStart;
		float paramBStart;
		float checkSNR;
		float svThreshold;
		float svThresholdStep;
	}

	/**
	 * Each initPacks call replaces this list, so packs from an earlier call are dropped.
	 */
	static ArrayList<packClass> packages;
	private static final String TAG = "LangPackMan";
	private static File packsDir = null;

	/**
	 * An IOException from listing or unpacking is only logged, so the list keeps whatever packs
	 * were read before the failure.
	 */
	public static void initPacks(AssetManager amgr, String dir) {
		packages = new ArrayList<packClass>();
		packsDir = new File(dir);
		packsDir.mkdirs();
		try {
			for (String file : amgr.list("")) {
				if (!file.startsWith("lang_") || !file.endsWith(".zip"))
					continue;
				unpack(amgr, file);
				// Only the first matching asset, in the order list returns them, is unpacked.
				break;
			}
		} catch (IOException e) {
			Log.e(TAG, "initPacks: " + e);
		}
	}

	/** The pack of that name, else the first one (so "" gives the default); null when none. */
	public static packClass getPack(String name) {
		// Matching is exact and case-sensitive. With duplicate names, the earliest pack wins.
		for (packClass p : packages) {
			if (p.name.equals(name))
				return p;
		}
		return packages.isEmpty() ? null : packages.get(0);
	}

	private static void unpack(AssetManager amgr, String asset) throws IOException {
		ZipInputStream in = new ZipInputStream(amgr.open(asset));
		try {
			byte[] buffer = new byte[4096];
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				// Entry names resolve under packsDir, so "en/config.txt" lands in
				// <dir>/en/config.txt.
				File dst = new File(packsDir, entry.getName());
				if (entry.isDirectory()) {
					dst.mkdirs();
					continue;
				}
				// Zips may list files without directory entries, so the parent is created here.
				dst.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(dst);
				int length;
				// read returns -1 at the end of the current entry, so this copies just one entry.
				while ((length = in.read(buffer)) > 0)
					fout.write(buffer, 0, length);
				fout.close();
				// A config.txt at the zip's top level has no "/" before it and is not read.
				if (entry.getName().endsWith("/config.txt"))
					readPack(dst);
			}
		} finally {
			in.close();
		}
	}

	/** Reads the "::Section" lines of config.txt; file names are relative to its folder. */
	private static void readPack(File config) throws IOException {
		BaseActivity.Ilog(TAG, "initPack: " + config);
		packClass p = new packClass();
		// A config with no ::Name section keeps "", so getPack("") matches it by name.
		p.name = "";
		// With the config in /d/en, "::Net" followed by "net.raw" gives /d/en/net.raw. readPack
		// only builds paths, so that file may be extracted after the config.
		String folder = config.getParent() + File.separator;
		BufferedReader reader = new BufferedReader(new FileReader(config));
		String line, param = "";
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0)
				continue;
			// Each header sets the section for the value lines after it. A second value line
			// overwrites the first. Lines before any header, or under an unknown header, reach the
			// log branch. A value that is not a number throws NumberFormatException, which
			// initPacks does not catch.
			if (line.startsWith("::"))
				param = line;
			else if (param.equals("::Name"))
				p.name = line;
			else if (param.equals("::Net"))
				p.netFile = folder + line;
			else if (param.equals("::EnrollNet"))
				p.enrollnetFile = folder + line;
			else if (param.equals("::SVSID"))
				p.svsidFile = folder + line;
			else if (param.equals("::Phonemes"))
				p.phonemeFile = folder + line;
			else if (param.equals("::PARAMA_START"))
				p.paramAStart = Float.parseFloat(line);
			else if (param.equals("::PARAMB_START"))
				p.paramBStart = Float.parseFloat(line);
			else if (param.equals("::CheckSNR"))
				p.checkSNR = Float.parseFloat(line);
			else if (param.equals("::SV_THRESHOLD"))
				p.svThreshold = Float.parseFloat(line);
			else if (param.equals("::SV_THRESHOLD_STEP"))
				p.svThresholdStep = Float.parseFloat(line);
			else
				Log.e(TAG, "ERROR: readPack: unexpected entry: " + line);
		}
		reader.close();
		// The pack is added only after the whole file has been read.
		packages.add(p);
	}
}
