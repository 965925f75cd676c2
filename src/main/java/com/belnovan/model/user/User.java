/*
 * Holds a user's name, nickname, email, gender and avatar file path as plain fields. It is passed
 * between components as a Parcelable, and the creator reads the fields back in the order
 * writeToParcel writes them.
 */
package com.belnovan.model.user;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's personal information, handed to the service to be saved.
 */
public class User implements Parcelable {
	private String mUserName;
	private String mNickName;
	private String mEmail;
	private int mGender;
	private String mAvatarFilePath;

	public User() {
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String nickName) {
		mNickName = nickName;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public int getGender() {
		return mGender;
	}

	public void setGender(int gender) {
		mGender = gender;
	}

	public String getAvatarFilePath() {
		return mAvatarFilePath;
	}

	public void setAvatarFilePath(String avatarFilePath) {
		mAvatarFilePath = avatarFilePath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in createFromParcel, or the fields end up
		// swapped.
		dest.writeString(mUserName);
		dest.writeString(mNickName);
		dest.writeString(mEmail);
		dest.writeInt(mGender);
		dest.writeString(mAvatarFilePath);
	}

	public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			User user = new User();
			user.mUserName = in.readString();
			user.mNickName = in.readString();
			user.mEmail = in.readString();
			// The gender is an int written between the strings, so it must be read at this same
			// position.
			user.mGender = in.readInt();
			user.mAvatarFilePath = in.readString();
			return user;
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
