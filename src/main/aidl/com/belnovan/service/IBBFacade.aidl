package com.belnovan.service;

import com.belnovan.event.IAwsEvent;
import com.belnovan.event.IDBEvent;

interface IBBFacade {
	void addAwsEvent(IAwsEvent event);
	void addDBEvent(IDBEvent event);
}
