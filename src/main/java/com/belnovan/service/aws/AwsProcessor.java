package com.belnovan.service.aws;

import android.content.Context;
import android.os.RemoteException;

import com.belnovan.event.IAwsEvent;
import com.belnovan.event.Processor;
import com.belnovan.util.FBLog;

public class AwsProcessor extends Processor<IAwsEvent>{
	
	private static AmazonClientManager sAmazonClientManager;
	
	private final boolean isLog = true;
	private final String LOGTAG = "AwsProcessor";

	public AwsProcessor(Context context) {
		super("AwsProcessor");
		sAmazonClientManager = new AmazonClientManager(context);
	}

	@Override
	protected void runEvent(IAwsEvent event) throws RemoteException {
		if(sAmazonClientManager != null && event != null){
			if(isLog)
				FBLog.d(isLog, LOGTAG, "runEvent");
			event.onExecute(sAmazonClientManager);
		}
	}

	@Override
	public void destroy() {
		super.destroy();
		sAmazonClientManager.onDestroy();
		sAmazonClientManager = null;
	}
	
	
}
