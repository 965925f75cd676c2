/*
 * Holds one family's id, key and name as plain strings, with a getter and setter for each.
 */
package com.belnovan.ui.activity.Login;

/**
 * One family of the user: its id, key and name.
 */
public class FamilyItem {
	/**
	 * The fields start as "", so the getters return "" instead of null until a value is set.
	 */
	private String mFamilyId = "";
	private String mFamilyKey = "";
	private String mFamilyName = "";

	public String getFamilyId() {
		return mFamilyId;
	}

	public void setFamilyId(String familyId) {
		mFamilyId = familyId;
	}

	public String getFamilyKey() {
		return mFamilyKey;
	}

	public void setFamilyKey(String familyKey) {
		mFamilyKey = familyKey;
	}

	public String getFamilyName() {
		return mFamilyName;
	}

	public void setFamilyName(String familyName) {
		mFamilyName = familyName;
	}
}
