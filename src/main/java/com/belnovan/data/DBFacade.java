/*
 * Exposes FBDataBase through the IDBFacade binder stub and forwards each insert and read call
 * unchanged. Callers across the interface get the same boolean results and callback deliveries.
 * destroy() releases the database and drops the reference, so no call may follow it.
 */
package com.belnovan.data;

import android.content.Context;
import android.os.RemoteException;

import com.belnovan.event.ICommentListCallBack;
import com.belnovan.event.IDynamicItemListCallBack;
import com.belnovan.ui.activity.home.Comment;
import com.belnovan.ui.activity.home.DynamicItem;

public class DBFacade extends IDBFacade.Stub {
	
//  --------------------------------------属性-------------------------------------------//	
	
	private final boolean isLog = true;
	
	private final String LOGTAG = "DBFacade";
	
	private FBDataBase mDataBase;
	
//  --------------------------------------构造——析构-------------------------------------------//	
	public DBFacade(Context context) {

		// Each facade owns its own FBDataBase, and with it its own open helper and lock.
		mDataBase = new FBDataBase(context);
	}
	
	
//  ---------------------------------------成员方法-------------------------------------------//	

	@Override
	public boolean insertDynamicItem(DynamicItem dItem) throws RemoteException {
		
		return mDataBase.insertDynamicItem(dItem);
	}
	
	
	
	

	@Override
	public boolean readDynamicItems(long startGid, boolean isLarge, String familyId,
	                                IDynamicItemListCallBack callBack) throws RemoteException {
	    
	    // The list reaches the caller through callBack; the return value only says whether at
	    // least one item was found.
	    return mDataBase.readDynamicItems(startGid, isLarge, familyId, callBack);
	}
	
	public void destroy() {
	    
	    mDataBase.destroy();
	    
	    mDataBase = null;
	}

	@Override
	public boolean readComments(long startTime, String dynamicId,
	                            ICommentListCallBack callBack)
	                                                              throws RemoteException {
	    
	    // Same pattern for comments: rows arrive through callBack, and the boolean only tells
	    // whether the page was non-empty.
	    return mDataBase.readComments(startTime, dynamicId, callBack);
	}

	@Override
	public boolean insertComment(Comment comment) throws RemoteException {

	    return mDataBase.insertComment(comment);
	}

}
