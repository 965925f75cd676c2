/*
 * Wraps an SQS client to create a per-user queue, look up its URL and ARN, send messages, let an
 * SNS topic send to the queue, and pull and filter incoming messages. Queue URLs, ARNs, a
 * permission flag and per-family dynamic-id high-water marks are kept in the LocalData store under
 * per-user or per-family keys, so later calls can skip lookups. Fetching is wrapped in an Event
 * handed to the client manager. The receive, filter and batch-delete steps run inside that event's
 * process method.
 */
package com.belnovan.service.aws;

import android.os.RemoteException;

import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.CreateQueueRequest;
import com.amazonaws.services.sqs.model.CreateQueueResult;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequest;
import com.amazonaws.services.sqs.model.DeleteMessageBatchRequestEntry;
import com.amazonaws.services.sqs.model.DeleteMessageBatchResult;
import com.amazonaws.services.sqs.model.GetQueueAttributesRequest;
import com.amazonaws.services.sqs.model.ListQueuesRequest;
import com.amazonaws.services.sqs.model.ListQueuesResult;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.amazonaws.services.sqs.model.SetQueueAttributesRequest;
import com.belnovan.config.AppKeys;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LocalData;
import com.belnovan.event.Event;
import com.belnovan.model.message.FBMessage;
import com.belnovan.model.message.IFBMessageListCallBack;
import com.belnovan.util.FBLog;
import com.belnovan.util.UtilFuncs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SQSAdapter {
	private final boolean isLog = true;
	private final String LOGTAG = "SQSAdapter";
	private AmazonSQSClient mSQSClient;
	private LocalData mLocalData;
	/**
	 * Supplies the event queue used by getMessages and the credentials attached to the
	 * queue-policy request.
	 */
	private AmazonClientManager mClietManager;
	public SQSAdapter(AmazonSQSClient sqsClient,LocalData localData,AmazonClientManager clientManager)
	{
		mSQSClient = sqsClient;
		mLocalData = localData;
		mClietManager = clientManager;
	}
	
	public void destroy(){
		mSQSClient = null;
		mLocalData = null;
	}
	
	
	/**
	 * Names the queue as userName plus "_queue" (user "ann" gives "ann_queue"), caches its URL and
	 * then its ARN under per-user keys, and returns the ARN.
	 */
	public String createQueue(String userName) {
		CreateQueueRequest cqr = new CreateQueueRequest().withQueueName(userName+"_queue");
		CreateQueueResult cqResult = mSQSClient.createQueue(cqr);
		String queueUrl = cqResult.getQueueUrl();
		mLocalData.putString(AppKeys.genQueueUrlKey(userName), queueUrl);
		String arn = getQueueArn(queueUrl);
		FBLog.d(isLog, LOGTAG, "createQueue: arn="+arn);
		mLocalData.putString(AppKeys.genSqsArnKey(userName), arn);
		return arn;
	}
	/**
	 * Returns true only when the send call returns without throwing; any exception is logged and
	 * yields false.
	 */
	public boolean sendMessage(String queueUrl,String msgBody){
		boolean bret = false;
		try{
			SendMessageRequest smr = new SendMessageRequest().withQueueUrl(queueUrl).withMessageBody(msgBody);
			mSQSClient.sendMessage(smr);
			bret = true;
		}catch(Exception e){
			FBLog.e(e);
		}
		return bret;
	}
	
	/**
	 * Asks SQS for only the QueueArn attribute of the queue at this URL and returns it as a
	 * string.
	 */
	private String getQueueArn(String queueUrl){
		GetQueueAttributesRequest req = new GetQueueAttributesRequest(queueUrl).withAttributeNames("QueueArn");
		return mSQSClient.getQueueAttributes(req).getAttributes().get("QueueArn").toString();
	}
	
	/**
	 * Lists queues whose names start with username plus "_queue". A prefix can match several
	 * queues, and then the first listed URL is taken. An empty string is returned when none match
	 * or the result has no list.
	 */
	public String getQueueUrl(String username){
		ListQueuesRequest lqr = new ListQueuesRequest().withQueueNamePrefix(username+"_queue");
		ListQueuesResult result = mSQSClient.listQueues(lqr);
		String s = "";
		if(result!=null){
			if(result.getQueueUrls()!=null){
				List<String> retList = result.getQueueUrls();
				if(retList.size()==1){
					s = retList.get(0);
				}else if(retList.size()>1){
					FBLog.d(true, LOGTAG, "getQueueUrl::用户:"+username+"存在多个queueurl");
					s = retList.get(0);
				}else{
					FBLog.d(true, LOGTAG, "getQueueUrl::用户:"+username+"不存在queueurl");
					s = "";
				}
			}
		}
		return s;
	}
	/**
	 * Accepts only "system_new_dynamic" messages whose dynamic id is above the stored maximum for
	 * their family, which defaults to 0. If the stored max is 42, id 42 is rejected and 43
	 * accepted. An id that fails to parse leaves the answer true, while any other type or a null
	 * message gives false.
	 */
	private boolean neednotify(FBMessage fbMsg){
		boolean bret = true;
		if(fbMsg!=null){
			if(fbMsg.getType().equals("system_new_dynamic")){
				try{
					long dynamicId = Long.parseLong(fbMsg.getDynamicId());
					if(fbMsg.getType().equals("system_new_dynamic")){
						long localMaxId = mLocalData.getLong(AppKeys.genFamilyMaxDynamicIdKey(fbMsg.getFamilyId()), 0);
						if(dynamicId<=localMaxId){
							bret = false;
						}
					}
				}catch(Exception e){
					FBLog.e(e);
				}
			}else{
				bret = false;
			}
		}else{
			bret = false;
		}
		return bret;
	}
	/**
	 * Queues an Event whose process method receives up to ten messages, deletes them all, and
	 * passes the accepted ones to the callback. Outside the event, the callback is then called
	 * with null.
	 */
	public void getMessages(final String queueurl,final IFBMessageListCallBack callBack){
		try{
			Event event = new Event("getMessage"){
				
				@Override
				public void process() {
					try{
						String queueUrl = queueurl;
						FBLog.d(true, LOGTAG, "getMessages:queueurl="+queueurl);
						// With no URL given, the current user's queue is looked up and cached. The
						// cached value is an empty string when no queue exists, which skips the
						// receive below.
						if(UtilFuncs.isStrNullOrEmpty(queueUrl)){
							String username = AppSettings.getInstance().getUserName();
							queueUrl = getQueueUrl(username);
							mLocalData.putString(AppKeys.genQueueUrlKey(username), queueUrl);
						}
						if(!UtilFuncs.isStrNullOrEmpty(queueUrl)){
							ReceiveMessageRequest rmr = new ReceiveMessageRequest().withQueueUrl(queueUrl).withMaxNumberOfMessages(10);
							ReceiveMessageResult result = mSQSClient.receiveMessage(rmr);
							if(result!=null){
								List<Message> msgList = result.getMessages();
								FBLog.d(true, LOGTAG, "getMessages:size="+msgList.size());
								List<FBMessage> fbMsgList = new ArrayList<>();
								if(msgList!=null && msgList.size()>0){
									List<DeleteMessageBatchRequestEntry> dmbrList = new ArrayList<>();
									for(Message msg : msgList){
										// Each received message is added to the delete batch
										// before its body is parsed, so messages that fail to
										// parse or are filtered out are deleted as well.
										DeleteMessageBatchRequestEntry dmbr = new DeleteMessageBatchRequestEntry().withId(msg.getMessageId()).withReceiptHandle(msg.getReceiptHandle());
										dmbrList.add(dmbr);
										try{
											String msgbody = msg.getBody();
											JSONObject jsonObj = new JSONObject(msgbody);
											// The body is a JSON envelope whose "Message" field
											// holds the actual payload as a string, already
											// unescaped by this parse.
											String bodyStr = jsonObj.getString("Message");
											FBLog.d(true, LOGTAG, "bodyStr="+bodyStr);
											FBMessage fbMsg = FBMessage.FBMessage(bodyStr);
											// Keeps only messages that have a sender id, where
											// that id is not the current user's name and
											// neednotify accepts the message.
											if((!UtilFuncs.isStrNullOrEmpty(fbMsg.getFromId())) && (!fbMsg.getFromId().equals(AppSettings.getInstance().getUserName())) ){
												if(neednotify(fbMsg)){
													fbMsgList.add(fbMsg);
													FBLog.d(true, LOGTAG, "getMessages::"+fbMsg.toString());
												}
											}
										}catch(Exception e){
											FBLog.e(e);
										}
									}
									// The receive asks for at most ten messages, which stays
									// within the ten-entry limit of one batch delete.
									DeleteMessageBatchResult deleteRet = mSQSClient.deleteMessageBatch(new DeleteMessageBatchRequest().
									        withEntries(dmbrList).withQueueUrl(queueUrl));
									FBLog.d(true, LOGTAG, "deleteRet="+deleteRet.toString());
									// The list may be empty when every message was filtered out.
									// When nothing was received, process ends without calling the
									// callback.
									callBack.onPostExecute(fbMsgList);
									return;
								}
							}
						}
					}catch(Exception e){
						FBLog.e(e);
					}
				}			
			};
			mClietManager.addEvent(event);
		}catch(Exception e){
			FBLog.e(e);
		}
		// This call runs right after the event is queued, whether or not process has run yet.
		try {
			callBack.onPostExecute(null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sets a queue policy letting topicArn send to the queue, at most once per user. A stored
	 * has_setpermission_ flag skips the work after the first success. A missing URL or ARN is
	 * looked up from SQS. The flag is stored only after setQueueAttributes returns, so a failure
	 * leaves it unset and a later call tries again.
	 */
	public void allowNotifications(final String queueUrl,final String topicArn,final String queueArn) {
		FBLog.d(true, LOGTAG, "添加允许的权限:queueUrl="+queueUrl+",topicArn="+topicArn+",queueArn="+queueArn);
		try {
			String username = AppSettings.getInstance().getUserName();
			boolean hasSetPermission = mLocalData.getBoolean("has_setpermission_"+username, false);
			if(!hasSetPermission){
				String url = queueUrl;
				if(UtilFuncs.isStrNullOrEmpty(url)){
					url = getQueueUrl(username);
					mLocalData.putString(AppKeys.genQueueUrlKey(username), url);
				}
				if(!UtilFuncs.isStrNullOrEmpty(url)){
					String arn = queueArn;
					if(UtilFuncs.isStrNullOrEmpty(arn)){
						arn = getQueueArn(url);
					}
					if(!UtilFuncs.isStrNullOrEmpty(arn)){
						HashMap<String, String> attributes = new HashMap<String, String>();
				        attributes.put("Policy", generateSqsPolicyForTopic(arn,topicArn));
				        FBLog.d(true, LOGTAG, "添加允许的权限:"+attributes.toString());
				        SetQueueAttributesRequest sqar = new SetQueueAttributesRequest().withAttributes(attributes).withQueueUrl(url);
						// The request carries the client manager's credentials explicitly instead
						// of relying only on the client's own.
						sqar.setRequestCredentials(mClietManager.getAWSCredentials());
				        mSQSClient.setQueueAttributes(sqar);
				        mLocalData.putBoolean("has_setpermission_"+username, true);
					}		
				}
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
	}
	/**
	 * Builds a policy allowing SQS:SendMessage on queueArn from any principal, but only when the
	 * request's aws:SourceArn equals topicArn. The policy Id is the queue ARN plus "/policyId",
	 * and the Sid embeds the current time in milliseconds.
	 */
	private String generateSqsPolicyForTopic(String queueArn, String topicArn) {
		String policy = "{"
			+ "   \"Version\":\"2008-10-17\","
			+ "  \"Id\":\""+queueArn+"/policyId\",  "
			+ "\"Statement\": [    {"
			+ "        \"Sid\":\"sid:"+new Date().getTime()+"/statementId\","
			+ "        \"Effect\":\"Allow\","
			+ "        \"Principal\":{\"AWS\":\"*\"},"
			+ "        \"Action\":\"SQS:SendMessage\","
			+ "        \"Resource\": \""+queueArn+"\","
			+ "        \"Condition\":{"
			+ "            \"StringEquals\":{\"aws:SourceArn\":\""+topicArn+"\"}"
			+ "        }"
			+ "    }"
			+ "  ]"
			+ "}";
		return policy;
	}
		
	private String generateSqsPolicyForUser() {
		return "{\"Version\": \"2008-10-17\", \"Id\": \"Queue1_Policy_UUID\""
				+ ",\"Statement\": {\"Sid\":\"Queue1_AllActions\""
				+ ",\"Effect\": \"Allow\",\"Principal\": {\"AWS\": \"*\"}"
				+ ",\"Action\": \"sqs:*\""
				+ ",\"Resource\": \"arn:aws:sqs:us-east-1:123456789012:queue1\"}}";
	}
	
}
