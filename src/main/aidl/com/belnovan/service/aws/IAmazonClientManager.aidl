package com.belnovan.service.aws;

import com.belnovan.event.IBooleanCallBack;
import com.belnovan.event.ICommentListCallBack;
import com.belnovan.event.IDynamicItemListCallBack;
import com.belnovan.event.IStringCallBack;
import com.belnovan.event.IUploadCallBack;
import com.belnovan.model.message.IFBMessageListCallBack;
import com.belnovan.model.user.User;
import com.belnovan.ui.activity.home.Comment;
import com.belnovan.ui.activity.home.DynamicItem;

interface IAmazonClientManager {
	boolean login(String username, String password, boolean createQueue);
	boolean register(String username, String password);
	void uploadFile(String filePath, IUploadCallBack callBack);
	void putDynamicItem(in DynamicItem dItem, IBooleanCallBack callBack);
	void putComment(in Comment comment, IBooleanCallBack callBack, String familyId);
	void createFamily(String userName, String familyName, String familyKey, IStringCallBack callBack);
	void joinToFamily(String userName, String familyId, String familyKey, IBooleanCallBack callBack);
	void readDynamicItems(String familyId, long startId, int limit, IDynamicItemListCallBack callBack);
	void readGuangChangDynamicItems(String dynamicId, int limit, IDynamicItemListCallBack callBack);
	void readComments(String dynamicId, long startId, int limit, ICommentListCallBack callBack);
	void downloadFile(String urlKey, IBooleanCallBack callBack);
	void updateUserInfo(in User user, IBooleanCallBack callBack);
	void getMessages(String queueUrl, IFBMessageListCallBack callBack);
}
