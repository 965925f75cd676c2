package com.belnovan.event;

import com.belnovan.ui.activity.home.DynamicItem;

interface IDynamicItemListCallBack {
	void onPostExecute(in List<DynamicItem> dynamicItems);
}
