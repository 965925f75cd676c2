/*
 * Runs queued IAwsEvent objects on a Processor, passing each one the single AmazonClientManager
 * created with this processor; destroy stops the processor and then releases the manager's
 * clients.
 */
package com.belnovan.service.aws;

import android.content.Context;
import android.os.RemoteException;

import com.belnovan.event.IAwsEvent;
import com.belnovan.event.Processor;
import com.belnovan.util.FBLog;

public class AwsProcessor extends Processor<IAwsEvent>{
	
	private AmazonClientManager mAmazonClientManager;
	
	private final boolean isLog = true;
	private final String LOGTAG = "AwsProcessor";

	public AwsProcessor(Context context) {
		super("AwsProcessor");
		mAmazonClientManager = new AmazonClientManager(context);
	}

	@Override
	protected void runEvent(IAwsEvent event) throws RemoteException {
		// Null events, or events arriving after destroy, are skipped.
		if(mAmazonClientManager != null && event != null){
			if(isLog)
				FBLog.d(isLog, LOGTAG, "runEvent");
			event.onExecute(mAmazonClientManager);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		if(mAmazonClientManager != null){
			mAmazonClientManager.onDestroy();
			mAmazonClientManager = null;
		}
	}
	
	
}
