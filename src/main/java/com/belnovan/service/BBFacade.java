package com.belnovan.service;

import com.belnovan.data.DbProcessor;
import com.belnovan.event.IAwsEvent;
import com.belnovan.event.IDBEvent;
import com.belnovan.service.aws.AwsProcessor;

/**
 * The service's binder: hands AWS events to the AWS processor and database events to the
 * database processor.
 */
public class BBFacade extends IBBFacade.Stub {
	private AwsProcessor mAwsProcessor;
	private DbProcessor mDbProcessor;

	public BBFacade(AwsProcessor awsProcessor, DbProcessor dbProcessor) {
		mAwsProcessor = awsProcessor;
		mDbProcessor = dbProcessor;
	}

	@Override
	public void addAwsEvent(IAwsEvent event) {
		mAwsProcessor.addEvent(event);
	}

	@Override
	public void addDBEvent(IDBEvent event) {
		mDbProcessor.addEvent(event);
	}
}
