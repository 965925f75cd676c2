/*
 * Models one feed entry and converts it between an Android Parcel, a DynamoDB attribute map and
 * Android ContentValues, while the getters and setters expose the same fields. The Parcel
 * constructor and writeToParcel share one fixed field order. The attribute-map constructor and
 * toAttributeMap share one set of key names, and toContentValues reuses those keys. Missing keys
 * are read as empty strings, and empty or null values are left out when writing the map. mState is
 * carried by none of the three forms. The local image path goes only to the Parcel and to
 * ContentValues.
 */
package com.belnovan.ui.activity.home;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.services.dynamodb.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

public class DynamicItem implements Parcelable {

    public static final int LIKE_THIS_BOTH = 3;
    public static final int LIKE_THIS_ME = 1;
    public static final int LIKE_THIS_NONE = 0;
    public static final int LIKE_THIS_TA = 2;
    /**
     * These are the values for mIsPublic. The field starts as PRIVATE.
     */
    public static final int PRIVATE = 0;
    public static final int PUBLIC = 1;

    public static final class DYNAMIC_TYPE {
        public static final String TYPE_UNKOWN = "type_unknown";
        public static final String TYPE_TEXT = "type_text";
        public static final String TYPE_PHOTO = "type_photo";

    }

    /**
     * Values for mState; a fresh item starts at UNINITIALIZED and only setState changes it.
     */
    public static final class DSTATE{
    	public static final int UNINITIALIZED = -2;
    	public static final int DELETE = -1;
    	public static final int LOCAL = 0;
    	public static final int UPLOADED = 1;
    	public static final int DOWNLOAD = 2;
    }
	/**
	 * String fields default to empty rather than null, so a no-arg item converts without null
	 * values except where a setter stores null.
	 */
	private long mLastUpdateTime;
	private String mDynamicId = "";
	private String mPublishId = "";
	private String mContent = "";
	/**
	 * Starts as TYPE_UNKOWN, but the attribute-map constructor replaces it with an empty string
	 * when dynamicType is missing.
	 */
	private String mDynamicType = DYNAMIC_TYPE.TYPE_UNKOWN;
	private String mPicUrl = "";
	/**
	 * Written to the Parcel and to ContentValues under imgPath, but neither read from nor written
	 * to the attribute map.
	 */
	private String mPicFilePath="";
	private int mCommentNum = 0;
	private int mIsPublic = PRIVATE;
	private String mFamilyId = "";
	private String mPublishName = "";
	/**
	 * Not parceled, so an item rebuilt from a Parcel is UNINITIALIZED again whatever state the
	 * sender held.
	 */
	private int mState = DSTATE.UNINITIALIZED;
	private String mAvatarUrl = "";

	
	public DynamicItem(){}
	
	/**
	 * Field order must match writeToParcel exactly: one long, six strings, two ints, three
	 * strings.
	 */
	public DynamicItem(Parcel in) {
		mLastUpdateTime = in.readLong();
		mDynamicId = in.readString();
		mPublishId = in.readString();
		mContent = in.readString();
		mDynamicType = in.readString();
		mPicUrl = in.readString();
		mPicFilePath = in.readString();
		mCommentNum = in.readInt();
		mIsPublic = in.readInt();
		mFamilyId = in.readString();
		mPublishName = in.readString();
		mAvatarUrl = in.readString();
	}
	
	/**
	 * String and id keys tolerate absence, but updateTime, commentNum and isPublic are parsed
	 * directly and must each be present and numeric.
	 */
	public DynamicItem(Map<String, AttributeValue> item){
		mAvatarUrl = getStrFromMap(item,"avatarUrl");
		mDynamicId = getNFromMap(item,"dynamicGid");
		// Missing updateTime throws NullPointerException; a malformed N value throws
		// NumberFormatException.
		mLastUpdateTime = Long.parseLong(item.get("updateTime").getN());
		mPublishId = getStrFromMap(item,"publishId");
		mContent = getStrFromMap(item,"content");
		mPicUrl = getStrFromMap(item,"imgUrl");
		mFamilyId = getNFromMap(item,"familyId");
		// Integer.parseInt rejects values beyond int range, so a stored count above 2147483647
		// throws here.
		mCommentNum = Integer.parseInt(item.get("commentNum").getN());
		mPublishName = getStrFromMap(item,"publishName");
		mDynamicType = getStrFromMap(item,"dynamicType");
		mIsPublic = Integer.parseInt(item.get("isPublic").getN());
		mAvatarUrl = getStrFromMap(item,"avatarUrl");
	}
	
	public void setState(int state){
		mState = state;
	}
	public int getState(){
		return mState;
	}
	
	public long getUpdateTime() {
		return mLastUpdateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.mLastUpdateTime = updateTime;
	}

	public String getDynamicId() {
		return mDynamicId;
	}

	public void setDynamicId(String dynamicId) {
		this.mDynamicId = dynamicId;
	}

	public String getPublishId() {
		return mPublishId;
	}

	public void setPublishId(String publishId) {
		this.mPublishId = publishId;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		this.mContent = content;
	}
	
	public String getDynamicType() {
		return mDynamicType;
	}

	public void setDynamicType(String dynamicType) {
		this.mDynamicType = dynamicType;
	}

	public int getCommentNum() {
		return mCommentNum;
	}

	public void setCommentNum(int commentNum) {
		this.mCommentNum = commentNum;
	}

	public String getLargePicUrl() {
		return mPicUrl;
	}

	public void setLargePicUrl(String largePicUrl) {
		this.mPicUrl = largePicUrl;
	}
	
	public String getLargePicFilePath(){
		return mPicFilePath;
	}
	
	public int getIsPulibc(){
		return mIsPublic;
	}
	

	public void setIsPublic(int isPublic){
		this.mIsPublic = isPublic;
	}
	
	public void setLargePicFilePath(String path){
		mPicFilePath= path;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This sequence is the Parcel layout the Parcel constructor relies on; mState is not part of
	 * it.
	 */
	@Override
	public void writeToParcel(Parcel dest, int parcelableFlags) {
		dest.writeLong(mLastUpdateTime);
		dest.writeString(mDynamicId);
		dest.writeString(mPublishId);
		dest.writeString(mContent);
		dest.writeString(mDynamicType);
		dest.writeString(mPicUrl);
		dest.writeString(mPicFilePath);
		dest.writeInt(mCommentNum);
		dest.writeInt(mIsPublic);
		dest.writeString(mFamilyId);
		dest.writeString(mPublishName);
		dest.writeString(mAvatarUrl);
	}

	/**
	 * Android uses this to recreate items sent in a Bundle or Intent; it goes through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<DynamicItem> CREATOR = new Creator<DynamicItem>() {

		@Override
		public DynamicItem createFromParcel(Parcel source) {
			return new DynamicItem(source);
		}

		@Override
		public DynamicItem[] newArray(int size) {
			return new DynamicItem[size];
		}
	};
	
	/**
	 * Null and empty strings are dropped, so the returned map carries only non-empty attributes.
	 */
	private void putStrToMap(Map<String, AttributeValue> retMap,String key,String value){
		if(value != null && !"".equals(value)){
			retMap.put(key,new AttributeValue().withS(value));
		}
	}
	private void putNToMap(Map<String, AttributeValue> retMap,String key,String value){
		if(value != null && !"".equals(value)){
			retMap.put(key,new AttributeValue().withN(value));
		}
	}
	
	/**
	 * A missing key yields an empty string, matching what putStrToMap leaves out.
	 */
	private String getStrFromMap(Map<String, AttributeValue> item,String field){
		return item.containsKey(field)?item.get(field).getS():"";
	}
	private String getNFromMap(Map<String, AttributeValue> item,String field){
		return item.containsKey(field)?item.get(field).getN():"";
	}
	
	/**
	 * updateTime, commentNum and isPublic are always written because String.valueOf of a number is
	 * never empty, e.g. commentNum 0 becomes "0"; empty ids and text are skipped.
	 */
	public Map<String, AttributeValue> toAttributeMap(){
		Map<String, AttributeValue> retMap = new HashMap<String, AttributeValue>();
		putNToMap(retMap,"dynamicGid",this.mDynamicId);
		putNToMap(retMap,"updateTime",String.valueOf(this.mLastUpdateTime));
		putStrToMap(retMap,"publishId",this.mPublishId);
		putStrToMap(retMap,"content",this.mContent);
		putStrToMap(retMap,"imgUrl",this.mPicUrl);
		putNToMap(retMap,"familyId",this.mFamilyId);
		putNToMap(retMap,"commentNum",String.valueOf(this.mCommentNum));
		putStrToMap(retMap,"publishName",this.mPublishName);
		putStrToMap(retMap,"dynamicType",this.mDynamicType);
		putNToMap(retMap,"isPublic",String.valueOf(this.mIsPublic));
		putStrToMap(retMap,"avatarUrl",mAvatarUrl);
		return retMap;
	}
	
	
	/**
	 * The int overload below keeps count and visibility as integer values in ContentValues instead
	 * of strings.
	 */
	private void putToContentValues(ContentValues contentValues,String key,String value){
			contentValues.put(key, value);
	}
	private void putToContentValues(ContentValues contentValues,String key,int value){
			contentValues.put(key, value);

	}
	
	/**
	 * Writes twelve keys whether values are empty or not; updateTime goes in as a string,
	 * commentNum and isPublic as ints, and imgPath carries the local picture path.
	 */
	public ContentValues toContentValues(){
		ContentValues retMap = new ContentValues();
		putToContentValues(retMap,"dynamicGid",this.mDynamicId);
		putToContentValues(retMap,"updateTime",String.valueOf(this.mLastUpdateTime));
		putToContentValues(retMap,"publishId",this.mPublishId);
		putToContentValues(retMap,"content",this.mContent);
		putToContentValues(retMap,"imgUrl",this.mPicUrl);
		putToContentValues(retMap,"familyId",this.mFamilyId);
		putToContentValues(retMap,"commentNum",this.mCommentNum);
		putToContentValues(retMap,"publishName",this.mPublishName);
		putToContentValues(retMap,"dynamicType",this.mDynamicType);
		putToContentValues(retMap,"isPublic",this.mIsPublic);
		putToContentValues(retMap,"avatarUrl",this.mAvatarUrl);
		putToContentValues(retMap,"imgPath",this.mPicFilePath);
		return retMap;
	}
	
	public String getmFamilyId() {
		return mFamilyId;
	}

	public void setmFamilyId(String mFamilyId) {
		this.mFamilyId = mFamilyId;
	}

	public String getmPublishName() {
		return mPublishName;
	}

	public void setmPublishName(String mPublishName) {
		this.mPublishName = mPublishName;
	}

	public String getmAvatarUrl() {
		return mAvatarUrl;
	}

	public void setmAvatarUrl(String mAvatarUrl) {
		this.mAvatarUrl = mAvatarUrl;
	}

	@Override
	public String toString() {
		return "DynamicItem [mLastUpdateTime=" + mLastUpdateTime
				+ ", mDynamicId=" + mDynamicId + ", mPublishId=" + mPublishId
				+ ", mContent=" + mContent + ", mDynamicType=" + mDynamicType
				+ ", mPicUrl=" + mPicUrl + ", mPicFilePath=" + mPicFilePath
				+ ", mCommentNum=" + mCommentNum + ", mIsPublic=" + mIsPublic
				+ ", mFamilyId=" + mFamilyId + ", mPublishName=" + mPublishName 
				+ ", mState=" + mState
				+ ", mAvatarUrl=" + mAvatarUrl + "]";
	}

}
