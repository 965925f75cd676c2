package com.belnovan.event;

interface IUploadCallBack {
	void onProgressUpdate(int progress);
	void onPostExecute(String retUrl);
}
