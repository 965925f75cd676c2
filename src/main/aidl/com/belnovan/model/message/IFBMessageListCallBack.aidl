package com.belnovan.model.message;

import com.belnovan.model.message.FBMessage;

interface IFBMessageListCallBack {
	void onPostExecute(in List<FBMessage> msgList);
}
