/*
 * Loads the vocabulary packs that ship as zip assets. initPacks creates the external folders,
 * resets the shared static pack list and sets the extraction root. readPacks then picks the first
 * asset named like "trigger_*.zip" and hands it to unpack, which writes its entries under that
 * root. Each entry ending in "/config.txt" is parsed by readPack into a packClass and appended to
 * the list. The lookup methods only read that list, so initPacks must run before any of them. A
 * config file is a series of "::Key" headers, and the lines after each header fill the matching
 * field.
 */
package com.belsatia.enrollment;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.quavorio.source.BaseActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class VocabPackMan {
	/**
	 * One parsed config.txt. readPack fills each field from the section with the matching key.
	 * Path fields are made absolute under the config file's folder, and numeric fields stay 0 when
	 * their section is absent.
	 */
	public static class packClass
	{
		String file;
		String name;
		ArrayList<String> vocabulary;
		ArrayList<String> search;
		ArrayList<String> sensitivity;
		String netFile;
		String antiDataFile;
		String genderFile;
		float paramAOffset;
		float durMinFactor;
		float durMaxFactor;
		float triggerSampPerCat;
		float sampPerCatWithin;
		float targetSNR;
		float learnRate;
		float learnRateWithin;
		float dropoutWithin;
		float epqMin;
		float useFeat;
		float checkSNR;
		float checkVowelDur;
		boolean isTrigger;
	}
	/**
	 * Shared by every lookup. initPacks replaces it and readPack appends to it in zip entry order,
	 * so the indexes used by getPack and getIndex follow that order.
	 */
	static ArrayList<packClass> packages;
	private static final String TAG = "VocabPackMan";
	private static File externalAppDir = null;
	/**
	 * Extraction root, set from initPacks' second argument; every zip entry name and config path
	 * is resolved against it.
	 */
	private static File packsDir = null;

	/**
	 * Builds a new list holding the name of each loaded pack in list order, so packs loaded as A
	 * then B give [A, B].
	 */
	public static ArrayList<String> getVocabNames(boolean trigger)
	{
		ArrayList<String> ret = new ArrayList<String>();
		ret.clear();
		for(packClass p : packages)
		{
			ret.add(p.name);
		}
		return ret;
	}
	/**
	 * Maps a position in the name list back to a pack, and gives null for a negative or too-large
	 * selection. With duplicate names, getPack(String) returns the first pack of that name even
	 * when a later index was chosen.
	 */
	public static packClass getPack(int selection, boolean trigger)
	{
		packClass ret = null;
		ArrayList<String> names = getVocabNames(trigger);
		if(selection >= 0 && selection < names.size())
			ret = getPack(names.get(selection));
		return ret;
	}
	/**
	 * Counts the packs before the first one with this name. When none matches, the count reaches
	 * the list size and is reset to 0. With packs [A, B], "B" gives 1, while "C" gives 2 and then
	 * 0.
	 */
	public static int getIndex(String name, boolean trigger)
	{
		int ret = 0;
		ArrayList<String> names = getVocabNames(trigger);

		for(packClass p : packages)
		{
			if(p.name.equals(name)) break;
			ret++;
		}
		if(ret >= names.size()) ret = 0;

		return ret;
	}
	/**
	 * Linear search on exact name; the first match wins, and null comes back when nothing matches.
	 */
	public static packClass getPack(String name)
	{
		packClass ret = null;
		for(packClass p : packages)
		{
			BaseActivity.Ilog(TAG,p.name+"="+name);
			if(p.name.equals(name))
			{
				ret = p;
				break;
			}
		}
		if(ret != null)
			BaseActivity.Ilog(TAG,"pack="+ret.name);
		BaseActivity.Ilog(TAG,"getPack:Exit result = "+ret);
		return ret;
	}
	/**
	 * Walks the list, so the result always equals the number of loaded packs.
	 */
	public static int getNumPacks(boolean trigger)
	{
		int cnt = 0;
		for(packClass p : packages)
			cnt++;
		return cnt;
	}
	
	/**
	 * Joins the vocabulary lines, each followed by a newline, so [hi, go] becomes "hi\ngo\n". Any
	 * exception is printed and the text built so far is returned.
	 */
	public static String getVocabulary(packClass pack)
	{
		String ret = "";
		try
		{
			for(int i = 0; i < pack.vocabulary.size(); i++)
				ret += pack.vocabulary.get(i) + "\n";
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		BaseActivity.Ilog(TAG,"getVocabulary="+ret);
		return ret;
	}
	/**
	 * Copies each sensitivity line with a newline appended; on an exception the partial list is
	 * returned without logging.
	 */
	public static ArrayList<String> getSensitivity(packClass pack)
	{
		ArrayList<String> ret = new ArrayList<String>();
		ret.clear();
		try
		{
			for(int i = 0; i < pack.sensitivity.size(); i++){
				ret.add(pack.sensitivity.get(i)+"\n");
			}
		}
		catch(Exception e)
		{
		}
		return ret;
	}

	public static String[] initPacks(AssetManager assets_in, String appDirFull_in)
	{
		// mkdirs is called for the parent folder first and then for its child; each call returns
		// quietly if the folder already exists.
		String extPath = Environment.getExternalStorageDirectory().toString();
		externalAppDir = new File(extPath + "/sensory");
		externalAppDir.mkdirs();

		externalAppDir = new File(extPath + "/sensory/enrollment");
		externalAppDir.mkdirs();

		packages = new ArrayList<packClass>();
		packages.clear();
		packsDir = new File(appDirFull_in);
		
		//get trigger packs
		readPacks(assets_in, "trigger", true);
		
		// Returns null in every case; results are read through the static lookups instead.
		return null;
	}
	
	private static String[] readPacks(AssetManager amgr, String type, boolean trigger)
	{
		//
		// Fetch packages.
		//
		String[] files = null;
		try
		{
			// Lists only the top level of the assets, so packs must sit directly at the asset
			// root.
			files = amgr.list("");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		for (String file : files)
		{
			//skip any assets that are not zip packages of this type
			if(!file.startsWith(type+"_") || !file.endsWith(".zip")) continue;
			//unpack the first matching zip package
			unpack(amgr, file, trigger);
			break;
		}
		return files;
	}
	/**
	 * Opens the asset as a zip stream and passes it to the stream overload. The stream is closed
	 * in finally even when extraction fails, and an IOException is only logged.
	 */
	static void unpack(AssetManager amgr, String asset, boolean trigger)
	{
		ZipInputStream in = null;
		try
		{
			in = new ZipInputStream(amgr.open(asset));
			//unpack the package from the apk into the packs directory
			unpack(in, trigger);
		}
		catch (IOException e)
		{
			Log.e(TAG, "unpack(String): " + e);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}
	static void unpack(ZipInputStream in, boolean trigger)
	{
		try
		{
			ZipEntry entry = in.getNextEntry();
			while (entry != null)
			{
				int length;
				byte[] buffer = new byte[1024];
				FileOutputStream fout;
				// The entry's parent folder plus a trailing separator, so nested entries such as
				// "pack/config.txt" get "pack/" created first.
				String dstEntryDir = new File(packsDir + File.separator + entry.getName()).getParent() + File.separator;
				String dstEntryFile = packsDir + File.separator + entry.getName();
			
				//make sure any subdirectories are created Here
				if(!new File(dstEntryDir).exists())
				{
					new File(dstEntryDir).mkdirs();
				}
					
				//write the unzipped file Here 
				if(!new File(dstEntryFile).exists())
				{
					fout = new FileOutputStream(dstEntryFile);
					while ((length = in.read(buffer)) > 0)
					{
						fout.write(buffer, 0, length);
					}
					in.closeEntry();
					fout.close();
				}
				
				// The config is parsed from the extracted copy under packsDir, not from the zip
				// stream. An entry that already existed is therefore read from the copy kept on
				// disk.
				if(entry.getName().endsWith("/config.txt"))
					readPack(entry.getName(), trigger);
				entry = in.getNextEntry();
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, e.getMessage());
		}
	}
	static void readPack(String file, boolean trigger)
	{
		packClass p;
		FileInputStream fis = null;
			
		BaseActivity.Ilog(TAG,"initPack: " + file);
		if (!packages.contains(file))
		{
			try
			{
				p = new packClass();
				p.file = file;
				p.name = "";
				p.vocabulary = new ArrayList<String>();
				p.vocabulary.clear();
				p.sensitivity = new ArrayList<String>();
				p.sensitivity.clear();
				p.search = new ArrayList<String>();
				p.search.clear();
				p.isTrigger = trigger;

				File fi = new File(packsDir + File.separator + file);
				fis = new FileInputStream(fi);
				
				BufferedReader dataIO = new BufferedReader(new InputStreamReader(fis));
				String line, param = null;
				while ((line = dataIO.readLine()) != null)
				{
					line = line.trim();
					if (line.length() == 0) continue;
					// A "::" line switches the current section, and each later line goes to it
					// until the next header. List sections gain one item per line, while a scalar
					// key repeated in the file keeps its last value.
					if (line.startsWith("::"))
					{
						param = line;
					}
					else if (param.equals("::Name"))
					{
						p.name = line;
					}
					else if (param.equals("::Vocabulary"))
					{
						p.vocabulary.add(line);
					}
					else if(param.equals("::Sensitivity"))
					{
						p.sensitivity.add(line);
					}
					else if(param.equals("::Search"))
					{
						// Search, net, gender and anti-data names are resolved against the config
						// file's folder, so "net.raw" becomes "<that folder>/net.raw".
						p.search.add(fi.getParent()+File.separator+line);
					}
					else if(param.equals("::Net"))
					{
						p.netFile = fi.getParent()+File.separator+line;
					}
					else if(param.equals("::Gender"))
					{
						p.genderFile = fi.getParent()+File.separator+line;
					}
					else if(param.equals("::AntiData"))
					{
						p.antiDataFile = fi.getParent()+File.separator+line;
					}
					else if(param.equals("::PARAMA_OFFSET"))
					{
						// A malformed number throws NumberFormatException, which the catch below
						// handles, and that pack is not added.
						p.paramAOffset = Float.parseFloat(line);
					}
					else if(param.equals("::DUR_MIN_FACTOR"))
					{
						p.durMinFactor = Float.parseFloat(line);
					}
					else if(param.equals("::DUR_MAX_FACTOR"))
					{
						p.durMaxFactor = Float.parseFloat(line);
					}
					else if(param.equals("::TRIGGER_SAMP_PER_CAT"))
					{
						p.triggerSampPerCat = Float.parseFloat(line);
					}
					else if(param.equals("::SAMP_PER_CAT_WITHIN"))
					{
						p.sampPerCatWithin = Float.parseFloat(line);
					}
					else if(param.equals("::TARGET_SNR"))
					{
						p.targetSNR = Float.parseFloat(line);
					}
					else if(param.equals("::LEARN_RATE"))
					{
						p.learnRate = Float.parseFloat(line);
					}
					else if(param.equals("::LEARN_RATE_WITHIN"))
					{
						p.learnRateWithin = Float.parseFloat(line);
					}
					else if(param.equals("::DROPOUT_WITHIN"))
					{
						p.dropoutWithin = Float.parseFloat(line);
					}
					else if(param.equals("::EPQ_MIN"))
					{
						p.epqMin = Float.parseFloat(line);
					}
					else if(param.equals("::USE_FEAT"))
					{
						p.useFeat = Float.parseFloat(line);
					}
					else if(param.equals("::CheckSNR"))
					{
						p.checkSNR = Float.parseFloat(line);
					}
					else if(param.equals("::CheckVowelDur"))
					{
						p.checkVowelDur = Float.parseFloat(line);
					}
					else
					{
						Log.e(TAG, "ERROR: parsePack: unexpected entry: " + line);
					}
				}
				// The pack is added only after the whole file has been read without an exception.
				packages.add(p);
				dataIO.close();
				fis.close();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// closing the stream also frees the reader when parsing stopped early
				try { if (fis != null) fis.close(); } catch (IOException e) { }
			}
		}
	}
}
