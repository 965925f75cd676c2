package com.belnovan.data;

import com.belnovan.event.ICommentListCallBack;
import com.belnovan.event.IDynamicItemListCallBack;
import com.belnovan.ui.activity.home.Comment;
import com.belnovan.ui.activity.home.DynamicItem;

interface IDBFacade {
	boolean insertDynamicItem(in DynamicItem dItem);
	boolean readDynamicItems(long startGid, boolean isLarge, String familyId, IDynamicItemListCallBack callBack);
	boolean readComments(long startTime, String dynamicId, ICommentListCallBack callBack);
	boolean insertComment(in Comment comment);
}
