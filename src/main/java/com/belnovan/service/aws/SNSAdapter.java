package com.belnovan.service.aws;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.UnsubscribeRequest;
import com.belnovan.config.LocalData;
import com.belnovan.model.message.FBMessage;
import com.belnovan.util.FBLog;
import com.belnovan.util.UtilFuncs;

/**
 * Wraps the SNS client. Each family has a topic named "family_" plus its id; the users' queues
 * subscribe to it, and the subscription ARN is kept in LocalData under the topic ARN.
 */
public class SNSAdapter {
	private final boolean isLog = true;
	private final String LOGTAG = "SNSAdapter";
	private AmazonSNSClient mSNSClient;
	private LocalData mLocalData;
	private AmazonClientManager mClietManager;

	public SNSAdapter(AmazonSNSClient snsClient, LocalData localData, AmazonClientManager clientManager) {
		mSNSClient = snsClient;
		mLocalData = localData;
		mClietManager = clientManager;
	}

	/**
	 * Returns the topic ARN; failures are thrown to the caller.
	 */
	public String createFamilyTopic(String familyId) {
		String arn = mSNSClient.createTopic(new CreateTopicRequest("family_" + familyId)).getTopicArn();
		FBLog.d(isLog, LOGTAG, "createFamilyTopic: arn=" + arn);
		return arn;
	}

	public void publishToTopic(String snsArn, FBMessage msg) {
		try {
			mSNSClient.publish(new PublishRequest(snsArn, msg.toString()));
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	/**
	 * Subscribes the queue to the topic and lets the topic send to the queue.
	 */
	public boolean subscribe(String snsArn, String sqsArn, String queueUrl) {
		boolean bret = false;
		try {
			String subscriptionArn = mSNSClient.subscribe(new SubscribeRequest(snsArn, "sqs", sqsArn))
					.getSubscriptionArn();
			mLocalData.putString(genSubscriptionArnKey(snsArn), subscriptionArn);
			mClietManager.sqs().allowNotifications(queueUrl, snsArn, sqsArn);
			bret = true;
		} catch (Exception e) {
			FBLog.e(e);
		}
		return bret;
	}

	public boolean unSubscribe(String snsArn) {
		boolean bret = false;
		try {
			String subscriptionArn = mLocalData.getString(genSubscriptionArnKey(snsArn), "");
			if (!UtilFuncs.isStrNullOrEmpty(subscriptionArn)) {
				mSNSClient.unsubscribe(new UnsubscribeRequest(subscriptionArn));
				mLocalData.putString(genSubscriptionArnKey(snsArn), "");
				bret = true;
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
		return bret;
	}

	private String genSubscriptionArnKey(String snsArn) {
		return "subscriptionArn_" + snsArn;
	}
}
