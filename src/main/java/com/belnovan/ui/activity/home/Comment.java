/*
 * Holds one comment's fields and converts them between four forms: an Android Parcel, a DynamoDB
 * attribute map, Android ContentValues and the plain fields behind the getters and setters. The
 * Parcel constructor and writeToParcel must read and write the same fields in the same order. The
 * attribute-map constructor and toAttributeMap use the same key names, and toContentValue uses
 * them too. A key that is missing on read becomes an empty string. An empty or null field is left
 * out on write, so those values survive a round trip through the map.
 */
package com.belnovan.ui.activity.home;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.services.dynamodb.model.AttributeValue;

import java.util.HashMap;
import java.util.Map;

public class Comment implements Parcelable {
	public static class CommentState{
		public static int NEW = 100;
		public static int  READ = 101;
		public static int DELETE = 102;
	}
	
	/**
	 * Android calls this to rebuild a Comment from a Parcel; it delegates to the Parcel
	 * constructor, so field order there decides correctness.
	 */
	public static final Parcelable.Creator<Comment> CREATOR = new Creator<Comment>() {

		@Override
		public Comment createFromParcel(Parcel source) {
			return new Comment(source);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};
	/**
	 * These defaults mean a no-arg Comment returns empty strings, not null, for ids and content;
	 * avatar key and nickname start as null.
	 */
	private String mCommentId = "";
	private String mPostId = "";
	private String mDynamicId = "";
	private long mUpdateTime = 0;
	private String mContent = "";
	private String mAvatarFileKey;
	private String mPublishNickName;
	
	public Comment(){};
	/**
	 * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
	 * every later value.
	 */
	public Comment(Parcel in) {
		mCommentId = in.readString();
		mPostId = in.readString();
		mDynamicId = in.readString();
		mUpdateTime = in.readLong();
		mContent = in.readString();
		mAvatarFileKey = in.readString();
		mPublishNickName = in.readString();
	}
	
	/**
	 * Missing string or number keys fall back to an empty string through the helpers below;
	 * addTime is read directly and so must exist.
	 */
	public Comment(Map<String, AttributeValue> item){
		mAvatarFileKey = getStrFromMap(item,"avatarUrl");
		mCommentId = getNFromMap(item,"commentGid");
		// If addTime is absent this throws NullPointerException, and a non-numeric N value throws
		// NumberFormatException.
		mUpdateTime = Long.parseLong(item.get("addTime").getN());
		mPostId = getStrFromMap(item,"publishId");
		mContent = getStrFromMap(item,"commentContent");
		mPublishNickName = getStrFromMap(item,"publishName");
		mDynamicId = getNFromMap(item,"dynamicGid");
	}
	
	public void setContent(String content) {
		this.mContent = content;
	}

	public String getContent() {
		return mContent;
	}

	public void setUpdateTime(long updateTime) {
		this.mUpdateTime = updateTime;
	}

	public long getUpdateTime() {
		return mUpdateTime;
	}
	
	public void setDynamicId(String dynamicId) {
		this.mDynamicId = dynamicId;
	}

	public String getDynamicId() {
		return mDynamicId;
	}
	
	public String getCommentId() {
		return mCommentId;
	}

	public void setCommentId(String commentId) {
		this.mCommentId = commentId;
	}

	public String getPostId() {
		return mPostId;
	}

	public void setPostId(String postId) {
		this.mPostId = postId;
	}

	public void setPublicNickName(String publicNickName) {
		this.mPublishNickName = publicNickName;
	}

	public String getPublicNickName(){
		return mPublishNickName;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order here is the wire contract with the Parcel constructor: three strings, one long, then
	 * three strings.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mCommentId);
		dest.writeString(mPostId);
		dest.writeString(mDynamicId);
		dest.writeLong(mUpdateTime);
		dest.writeString(mContent);
		dest.writeString(mAvatarFileKey);
		dest.writeString(mPublishNickName);
	}

	public String getmAvatarFileKey() {
		return mAvatarFileKey;
	}

	public void setmAvatarFileKey(String mAvatarFileKey) {
		this.mAvatarFileKey = mAvatarFileKey;
	}

	@Override
	public String toString() {
		return "Comment [mCommentId=" + mCommentId + ", mPostId=" + mPostId
				+ ", mDynamicId=" + mDynamicId + ", mUpdateTime=" + mUpdateTime
				+ ", mContent=" + mContent + ", mAvatarFileKey="
				+ mAvatarFileKey + "]";
	}
	

	private void putToContentValues(ContentValues contentValues, String key,String value){
		contentValues.put(key, value);
	}
	
	/**
	 * Writes all seven keys even when a value is null or empty; addTime becomes a decimal string,
	 * e.g. 1500 becomes "1500".
	 */
	public ContentValues toContentValue(){
	
		ContentValues retMap = new ContentValues();
		putToContentValues(retMap,"commentGid",this.mCommentId);
		putToContentValues(retMap,"addTime",String.valueOf(this.mUpdateTime));
		putToContentValues(retMap,"publishId",this.mPostId);
		putToContentValues(retMap,"commentContent",this.mContent);
		putToContentValues(retMap,"avatarUrl",this.mAvatarFileKey);
		putToContentValues(retMap,"dynamicGid",this.mDynamicId);
		putToContentValues(retMap,"publishName",this.mPublishNickName);
		return retMap;
	}
	/**
	 * Returns an empty string only when the key is absent; a present key is returned via getS as
	 * stored.
	 */
	private String getStrFromMap(Map<String, AttributeValue> item,String field){
		return item.containsKey(field)?item.get(field).getS():"";
	}
	private String getNFromMap(Map<String, AttributeValue> item,String field){
		return item.containsKey(field)?item.get(field).getN():"";
	}
	/**
	 * Ids and addTime go out as DynamoDB numbers (N), text as strings (S); addTime is always
	 * present because String.valueOf of a long is never empty, even 0 gives "0".
	 */
	public Map<String, AttributeValue> toAttributeMap(){
		Map<String, AttributeValue> retMap = new HashMap<String, AttributeValue>();
		putNToMap(retMap,"commentGid",this.mCommentId);
		putNToMap(retMap,"addTime",String.valueOf(this.mUpdateTime));
		putStrToMap(retMap,"publishId",this.mPostId);
		putStrToMap(retMap,"commentContent",this.mContent);
		putNToMap(retMap,"dynamicGid",this.mDynamicId);
		putStrToMap(retMap,"publishName",this.mPublishNickName);
		putStrToMap(retMap,"avatarUrl",this.mAvatarFileKey);
		return retMap;
	}
	
	/**
	 * Skips null and empty values, so the map holds only non-empty attributes and reading them
	 * back yields empty strings again.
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
	
}
