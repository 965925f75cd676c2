package com.belnovan.event;

import com.belnovan.service.aws.IAmazonClientManager;

interface IAwsEvent {
	void onExecute(IAmazonClientManager amazonClientManager);
}
