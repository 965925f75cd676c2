package com.belnovan.event;

interface IStringCallBack {
	void onPostExecute(String result);
}
