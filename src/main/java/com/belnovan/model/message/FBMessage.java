/*
 * Holds one family notification: its type, family, item id, sender and update time. The static
 * FBMessage(String) fills one from JSON, and toString writes the same seven keys back out.
 * Parcelling sends that JSON string, and genTips turns the fields into display text with a string
 * resource chosen by type.
 */
package com.belnovan.model.message;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.belnovan.R;
import com.belnovan.util.UtilFuncs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message published to a family's topic. toString() gives the JSON that is published, and
 * FBMessage(String) reads it back.
 */
public class FBMessage implements Parcelable {
	/**
	 * The string fields start as "", so a message made with the no-arg constructor writes empty
	 * strings instead of nulls.
	 */
	private String mType = "";
	private String mFamilyId = "";
	private String mFamilyName = "";
	private String mDynamicId = "";
	private String mFromId = "";
	private String mFromNickName = "";
	private long mUpdateTime;

	public FBMessage() {
	}

	/**
	 * optString and optLong never fail on a missing key: an absent field reads as "" and an absent
	 * updateTime as 0, so only text that is not a JSON object throws.
	 */
	public static FBMessage FBMessage(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		FBMessage msg = new FBMessage();
		msg.mType = obj.optString("type");
		msg.mFamilyId = obj.optString("familyId");
		msg.mFamilyName = obj.optString("familyName");
		msg.mDynamicId = obj.optString("dynamicId");
		msg.mFromId = obj.optString("fromId");
		msg.mFromNickName = obj.optString("fromNickName");
		msg.mUpdateTime = obj.optLong("updateTime");
		return msg;
	}

	@Override
	public String toString() {
		try {
			return new JSONObject().put("type", mType).put("familyId", mFamilyId)
					.put("familyName", mFamilyName).put("dynamicId", mDynamicId)
					.put("fromId", mFromId).put("fromNickName", mFromNickName)
					.put("updateTime", mUpdateTime).toString();
		} catch (JSONException e) {
			// If the JSON cannot be built, the result is "", which the parcel creator then reads
			// back as an empty message.
			return "";
		}
	}

	/**
	 * The notification text: who did what, and in which family when it is known.
	 */
	public String genTips(Context context) {
		// Any type other than the two checked below, including "", gets the new-dynamic text.
		int action = R.string.publish_new_dynamic;
		if ("system_new_comment".equals(mType)) {
			action = R.string.publish_new_comment;
		} else if ("system_new_join".equals(mType)) {
			action = R.string.publish_new_join;
		}
		String from = UtilFuncs.isStrNullOrEmpty(mFromNickName) ? mFromId : mFromNickName;
		// With family name "Home" and nickname "Ann", the result is "[Home]Ann" followed by the
		// action text; with no nickname, the sender id is used instead.
		String family = UtilFuncs.isStrNullOrEmpty(mFamilyName) ? "" : "[" + mFamilyName + "]";
		return family + from + context.getString(action);
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getFamilyId() {
		return mFamilyId;
	}

	public void setFamilyId(String familyId) {
		mFamilyId = familyId;
	}

	public String getFamilyName() {
		return mFamilyName;
	}

	public void setFamilyName(String familyName) {
		mFamilyName = familyName;
	}

	public String getDynamicId() {
		return mDynamicId;
	}

	public void setDynamicId(String dynamicId) {
		mDynamicId = dynamicId;
	}

	public String getFromId() {
		return mFromId;
	}

	public void setFromId(String fromId) {
		mFromId = fromId;
	}

	public void setFromNickName(String fromNickName) {
		mFromNickName = fromNickName;
	}

	public void setUpdateTime(long updateTime) {
		mUpdateTime = updateTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the JSON string is written, so the parcel carries exactly the fields that toString
		// writes.
		dest.writeString(toString());
	}

	public static final Parcelable.Creator<FBMessage> CREATOR = new Creator<FBMessage>() {
		@Override
		public FBMessage createFromParcel(Parcel in) {
			try {
				return FBMessage(in.readString());
			} catch (JSONException e) {
				// A string that is not valid JSON gives an empty message instead of an exception.
				return new FBMessage();
			}
		}

		@Override
		public FBMessage[] newArray(int size) {
			return new FBMessage[size];
		}
	};
}
