/*
 * Builds one binary file from two input files: a 42-byte header of 21 little-endian 16-bit words,
 * then all bytes of the search file, then all bytes of the net file. Returns true once the output
 * is written and false on FileNotFoundException from any of the three paths; other I/O errors
 * propagate to the caller.
 */
package com.quavorio.utils;

import com.quavorio.source.BaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MyUtils {

	private static String TAG = "MyUtils";
	/**
	 * File sizes and paramAOffset enter the header through AddWord, which keeps only their low 16
	 * bits; a 70000-byte search file (0x11170) is recorded as 0x1170. A null paramAOffset throws
	 * on unboxing.
	 */
	public  static boolean CombineBinary(String netFileName, String searchFileName,Integer paramAOffset,String outputFileName) throws IOException {

		BaseActivity.Ilog(TAG, "CombineBinary:entry");
		try {
			
			File searchFile = new File(searchFileName);
			// A missing file has length 0; opening it below then throws FileNotFoundException, so
			// the method returns false.
			int searchSize = (int) searchFile.length();
			
			BaseActivity.Ilog(TAG, "CombineBinary:searchFile, searchSize = " + searchFile + "," + searchSize);
			
			File netFile = new File(netFileName);
			int netSize = (int) netFile.length();
			
			BaseActivity.Ilog(TAG, "CombineBinary:netFile, netSize = " + netFile + "," + netSize);
			
			ArrayList<Byte> vocab = new ArrayList<Byte>();

	    	//header: 21 little-endian 16-bit words
	    	AddWord(vocab, 2);
	    	AddWord(vocab, 0x28);
	    	AddWord(vocab, searchSize);
	    	AddWord(vocab, searchSize+40);
	    	AddWord(vocab, netSize);
	    	AddWord(vocab, 2);
	    	AddWord(vocab, 0);
	    	AddWord(vocab, 0);
	    	AddWord(vocab, 0);
	    	AddWord(vocab, 6);
	    	AddWord(vocab, 250);
	    	AddWord(vocab, 3);
	    	AddWord(vocab, paramAOffset);
	    	AddWord(vocab, 0);
	    	AddWord(vocab, 0);
	    	AddWord(vocab, 0);
	    	AddWord(vocab, 0);
	    	AddWord(vocab, 0x0000);
	    	AddWord(vocab, 0x0000);
	    	AddWord(vocab, 0xFFFF);
	    	AddWord(vocab, 0x099C);

			BaseActivity.Ilog(TAG, "CombineBinary:vocabSize = " + vocab.size());
			
			FileInputStream searchFIS = new FileInputStream(searchFile);
			byte[] searchBytes = new byte[searchSize];
			try {
				searchFIS.read(searchBytes);
			} finally {
				searchFIS.close();
			}

			BaseActivity.Ilog(TAG, "CombineBinary:searchBytes.length = " + searchBytes.length);
			
			AddArray(vocab,searchBytes);
			
			FileInputStream netFIS = new FileInputStream(netFile);
			byte[] netBytes = new byte[netSize];
			try {
				netFIS.read(netBytes);
			} finally {
				netFIS.close();
			}

			BaseActivity.Ilog(TAG, "CombineBinary:netBytes.length = " + netBytes.length);
			
			AddArray(vocab,netBytes);

			// Copies the boxed list into a plain array so it can be written in one call.
			byte[] vocabss = new byte[vocab.size()];
			for(int i = 0 ; i < vocab.size() ; i ++ ) {
				vocabss[i] = vocab.get(i);
			}

			// Creates or overwrites the output file.
			FileOutputStream fout = new FileOutputStream(outputFileName);
			try {
				fout.write(vocabss);
			} finally {
				fout.close();
			}
					

			BaseActivity.Ilog(TAG, "CombineBinary:exit with success");			
			return true;    		
				
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			
			BaseActivity.Ilog(TAG, "CombineBinary   :exit with error");			
			return false;

		}

	}
		
	/**
	 * Writes the low byte first; 0x099C becomes 0x9C, 0x09, and any bits above 16 are dropped.
	 */
	private static void AddWord (ArrayList<Byte> vocab, int value){
		vocab.add((byte)(value&0xff));
		vocab.add((byte)((value>>8)&0xff));
	}
	/**
	 * Appends each byte in order, so the output follows the order of the AddArray calls.
	 */
	private static void AddArray (ArrayList<Byte> vocab, byte[] values){
		for (int i=0;i<values.length;i++){
			vocab.add(values[i]);
		}
	}	
}
