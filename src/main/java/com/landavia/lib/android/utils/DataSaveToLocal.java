/*
 * Keeps a newest-first history of up to 15 key/type string pairs in its own preferences file,
 * using the buffered editor from DataSaveToXml. Slot n is stored as LocalKeyn and LocalTypen, and
 * LocalNum holds the count; the highest slot is the newest. The constructor loads the slots into
 * mList newest first. addToLacal changes both mList and the buffered preferences and commits once
 * at its end, so the list and the stored slots must stay in step.
 */
package com.landavia.lib.android.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DataSaveToLocal extends DataSaveToXml {
	public static final String PREFERENCES_NAME = "com_landavia_mobile_doctor_key";
	/**
	 * mLocalNum mirrors the stored LocalNum count; mSaveNum caps it at 15, and past that cap the
	 * oldest pair is dropped.
	 */
	private int mLocalNum = 0, mSaveNum = 15;
	public List<KeyValueModel> mList;
	
	
	public class KeyValueModel{
		private String Kkey;
		private String Kvalue;
		private String Tkey;
		private String Tvalue;
		public String getKkey() {
			return Kkey;
		}
		public void setKkey(String kkey) {
			Kkey = kkey;
		}
		public String getKvalue() {
			return Kvalue;
		}
		public void setKvalue(String kvalue) {
			Kvalue = kvalue;
		}
		public String getTkey() {
			return Tkey;
		}
		public void setTkey(String tkey) {
			Tkey = tkey;
		}
		public String getTvalue() {
			return Tvalue;
		}
		public void setTvalue(String tvalue) {
			Tvalue = tvalue;
		}
	}

	public DataSaveToLocal(Context context) {
		super(context, PREFERENCES_NAME);
		// read returns an empty string when LocalNum was never written, so a fresh file leaves
		// mLocalNum at 0 and mList null.
		if(!read("LocalNum").equals("")) {
			mLocalNum = Integer.parseInt(read("LocalNum").toString());
			if(mLocalNum != 0) {
				mList  = new ArrayList<KeyValueModel>();
				// Reads slots from highest to lowest, so with a count of 3 the list holds slots 2,
				// 1, 0 in that order.
				for(int i = 0 ; i < mLocalNum; i++) {
					KeyValueModel mKeyValue = new KeyValueModel();
					mKeyValue.setKkey("LocalKey"+(mLocalNum - i - 1));
					mKeyValue.setKvalue(read("LocalKey"+(mLocalNum - i - 1)));
					mKeyValue.setTkey("LocalType"+(mLocalNum - i-1));
					mKeyValue.setTvalue(read("LocalType"+(mLocalNum - i - 1)));
					mList.add(mKeyValue);
				}
			}
		}
	}
	
	public void addToLacal(String key, String type) {
		if(mLocalNum < mSaveNum) {
			mLocalNum ++;
			super.add("LocalNum", mLocalNum);
		} else {
			// Reached only when mLocalNum has reached mSaveNum, so mList holds mSaveNum entries.
			super.remove(mList.get(mLocalNum-1).getKkey());
			super.remove(mList.get(mLocalNum-1).getTkey());
			mList.remove(mLocalNum-1);
			// With 15 stored, the 14 remaining pairs are rewritten to slots 0 to 13 from oldest to
			// newest, which frees slot 14 for the new pair.
			for(int i = 0; i < mList.size(); i++) {
				super.add("LocalKey"+i, mList.get(mList.size() - i - 1).getKvalue());
				super.add("LocalType"+i, mList.get(mList.size() - i - 1).getTvalue());
			}
		}
		 if(mList != null) {
			 for(int i = 0; i < mList.size(); i++) {
				// A pair equal to the new one in both key and type is removed, so the pair is kept
				// once, as the newest.
				if(key.equals(mList.get(i).getKvalue()) && type.equals(mList.get(i).getTvalue())) {
					mLocalNum --;
					super.add("LocalNum", mLocalNum);
					super.remove(mList.get(i).getKkey());
					super.remove(mList.get(i).getTkey());
					mList.remove(i);
					// Pairs newer than the removed one shift down one slot. Example: slots 0=C,
					// 1=B, 2=A and adding B: the count goes 3→4→3, slot 1 becomes A, and B is then
					// written to slot 2.
					for(int j = 0; j < i; j ++) {
						super.add("LocalKey"+(mLocalNum - i - 1+j), mList.get(i-1-j).getKvalue());
						super.add("LocalType"+(mLocalNum - i - 1+j), mList.get(i-1-j).getTvalue());
					}
				}
			 }
		 }

		super.add("LocalKey"+(mLocalNum-1), key);
		super.add("LocalType"+(mLocalNum-1), type);
		// The new entry is the newest, so it goes first in mList as the constructor orders them.
		if(mList == null) {
			mList = new ArrayList<KeyValueModel>();
		}
		KeyValueModel mKeyValue = new KeyValueModel();
		mKeyValue.setKkey("LocalKey"+(mLocalNum-1));
		mKeyValue.setKvalue(key);
		mKeyValue.setTkey("LocalType"+(mLocalNum-1));
		mKeyValue.setTvalue(type);
		mList.add(0, mKeyValue);
		// None of the adds and removes above reach storage until this commit.
		super.commit();
	}
	
	public List<KeyValueModel> getList() {
		return mList;
	}
}
