package com.belnovan.event;

interface IBooleanCallBack {
	void onPostExecute(boolean result);
}
