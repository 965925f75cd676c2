/*
 * Implements the remote IAmazonClientManager interface on top of AWS SQS, SNS, DynamoDB and S3
 * transfers, with device credentials from a token vending machine client kept in shared
 * preferences. login and register talk to that client; a successful login may queue follow-up work
 * on an EventProcessor. Every service call goes through an accessor that runs validateCredentials
 * first, which refreshes expired tokens and lazily rebuilds all clients and their adapters. The
 * client fields are the shared state; validateCredentials and clearCredentials are synchronized on
 * this instance, while onDestroy tears the fields down and drops the context.
 */
package com.belnovan.service.aws;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.Log;

import com.amazon.aws.tvmclient.AmazonSharedPreferencesWrapper;
import com.amazon.aws.tvmclient.AmazonTVMClient;
import com.amazon.aws.tvmclient.Response;
import com.amazon.aws.tvmclient.Utilities;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.belnovan.config.AppKeys;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LocalData;
import com.belnovan.event.EventProcessor;
import com.belnovan.event.IBooleanCallBack;
import com.belnovan.event.ICommentListCallBack;
import com.belnovan.event.IDynamicItemListCallBack;
import com.belnovan.event.IEvent;
import com.belnovan.event.IStringCallBack;
import com.belnovan.event.IUploadCallBack;
import com.belnovan.model.message.IFBMessageListCallBack;
import com.belnovan.model.user.User;
import com.belnovan.ui.activity.home.Comment;
import com.belnovan.ui.activity.home.DynamicItem;
import com.belnovan.util.FBLog;

import java.util.List;

public class AmazonClientManager extends IAmazonClientManager.Stub {
	
	private static final String LOGTAG = "AmazonClientManager";
	/**
	 * Static but reassigned by every constructor, so all instances share the LocalData built by
	 * the most recent one.
	 */
	private static LocalData mLocalData = null;
	private Context mContext;
	
	private final boolean isLog = true;
	/**
	 * Background queue for post-login work, created once in the constructor.
	 */
	private EventProcessor mAsyncProcessor;

	public AmazonClientManager(Context context) {
		// Application-context preferences; the same object is handed to every AmazonTVMClient, so
		// tokens stored there by login are what isLoggedIn and validateCredentials read.
		sharedPreferences = context.getApplicationContext().getSharedPreferences(
				"BelnoVanSettings",
				Context.MODE_PRIVATE);
		mContext = context;
		mLocalData = new LocalData(mContext);
		mAsyncProcessor = new EventProcessor("AmazonClientManager");
	}

	/**
	 * Each accessor calls validateCredentials before returning its adapter, so callers get rebuilt
	 * clients after expiry; the adapter can be null when no build has succeeded.
	 */
	public SQSAdapter sqs() {
		validateCredentials();
		return mSQSAdapter;
	}
	
	public void addEvent(IEvent event){
		if(mAsyncProcessor != null)
			mAsyncProcessor.addEvent(event);
	}

	public SNSAdapter sns() {
		validateCredentials();
		return mSNSAdapter;
	}
	
	public TransferManagerAdapter getTransferManager() {
		validateCredentials();
		return mTransferManagerAdapter;
	}
	
	public DynamoDbAdapter getDynamoDbAdapter(){
		validateCredentials();
		return mDynamoDbAdapter;
	}

	/**
	 * Answers from the PropertyLoader configuration, not from the stored device uid and key that
	 * isLoggedIn checks.
	 */
	public boolean hasCredentials() {
		return PropertyLoader.getInstance().hasCredentials();
	}

	public boolean isLoggedIn() {
		// Both the device uid and key must be stored; either one missing counts as logged out.
		if (AmazonSharedPreferencesWrapper.getUidForDevice(sharedPreferences) == null
				|| AmazonSharedPreferencesWrapper
						.getKeyForDevice(sharedPreferences) == null) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean login(final String username, final String password, boolean createQueue) {
		boolean bret = false;
		// A fresh client per call, built from the PropertyLoader URL, app name and SSL flag over
		// the shared preferences.
		AmazonTVMClient tvm = new AmazonTVMClient(sharedPreferences,
				PropertyLoader.getInstance().getTokenVendingMachineURL(),
				PropertyLoader.getInstance().getAppName(),
				PropertyLoader.getInstance().useSSL());
		Response response = tvm.login(username, password);
		// Only HTTP 200 counts; a null response or any other code returns false and stores
		// nothing.
		if (response != null  &&  response.getResponseCode() == 200) {
			mLocalData.putString("userName", username);
			// only a digest marks the account as set up: the device key from the login is what
			// fetches new tokens later
			mLocalData.putString("passWord", Utilities.getSignature(username, password));
			bret = true;
			// Queued in the background: create the user's SQS queue, read its URL from AppSettings
			// under the per-user key, then write the user record with the queue ARN and URL to
			// DynamoDB.
			if(createQueue){
				IEvent event = new IEvent() {
					@Override
					public void process() {
						FBLog.d(true, LOGTAG, "为用户创建SQS:" + username);
						String sqsArn = sqs().createQueue(username);
						String queueUrl = AppSettings.getInstance()
								.getValue(AppKeys.genQueueUrlKey(username));
						FBLog.d(true, LOGTAG, "创建了queue:" + queueUrl 
								+ "," + "将用户保存到服务器" + username);
						addUserToDb(username, password, sqsArn, queueUrl);
					}
				};
				mAsyncProcessor.addEvent(event);
			}
			else{
				// Otherwise the user's families are read from DynamoDB and the queue URL is looked
				// up.
				IEvent event = new IEvent() {
					@Override
					public void process() {
						FBLog.d(true, LOGTAG, "登陆成功，读取用户的家庭信息" + username);
						readFamilyInfoOfUser(username);
						String queueUrl = AppSettings.getInstance()
								.getValue(AppKeys.genQueueUrlKey(username));
						FBLog.d(true, LOGTAG, "创建了queue:" + queueUrl);
					}
				};
				event.process();
				mAsyncProcessor.addEvent(event);
			}
		}
		return bret;
	}
	
	@Override
	public boolean register(final String username, final String password) {
		boolean bret = false;
		AmazonTVMClient tvm = new AmazonTVMClient(sharedPreferences,
				PropertyLoader.getInstance().getTokenVendingMachineURL(),
				PropertyLoader.getInstance().getAppName(),
				PropertyLoader.getInstance().useSSL());
		Response response = tvm.register(username, password);
		if (response != null && response.getResponseCode() == 200) {
			bret = true;
		}
		return bret;
	}

	/**
	 * Two phases: if stored credentials are expired, all clients are dropped and a new token is
	 * requested; then, if that succeeded and any client is missing, all clients and adapters are
	 * rebuilt. Example: expired and getToken fails, so clients stay null, getDynamoDbAdapter
	 * returns null and the service methods skip their work.
	 */
	public synchronized Response validateCredentials() {
		Response ableToGetToken = Response.SUCCESSFUL;
		// Fetch a new token when the stored credentials have expired.
		if (AmazonSharedPreferencesWrapper
				.areCredentialsExpired(sharedPreferences)) {
			// invalidate the credentials.
			Log.i(LOGTAG, "Credentials were expired.");
			clearCredentials();
			AmazonTVMClient tvm = new AmazonTVMClient(sharedPreferences,
					PropertyLoader.getInstance().getTokenVendingMachineURL(),
					PropertyLoader.getInstance().getAppName(),
					PropertyLoader.getInstance().useSSL());
			if (ableToGetToken.requestWasSuccessful()) {
				ableToGetToken = tvm.getToken();
			}
		}

		// Missing any one of the four clients rebuilds all of them from the stored credentials.
		if (ableToGetToken.requestWasSuccessful() && isClientNull()) {
			Log.i(LOGTAG, "Creating New Credentials.");
			AWSCredentials credentials = AmazonSharedPreferencesWrapper
					.getCredentialsFromSharedPreferences(sharedPreferences);
			sqsClient = new AmazonSQSClient(credentials);
			mSQSAdapter = new SQSAdapter(sqsClient, mLocalData, this);

			snsClient = new AmazonSNSClient(credentials);
			mSNSAdapter = new SNSAdapter(snsClient, mLocalData, this);

			mDynamoDBClient = new AmazonDynamoDBClient(credentials);
			// An optional endpoint override is applied to every client, including the S3 client
			// inside the TransferManager; when null the SDK defaults stay.
			String endpoint = PropertyLoader.getInstance().getAwsEndpoint();
			if (endpoint != null) {
				sqsClient.setEndpoint(endpoint);
				snsClient.setEndpoint(endpoint);
				mDynamoDBClient.setEndpoint(endpoint);
			}
			mDynamoDbAdapter = new DynamoDbAdapter(mDynamoDBClient, mLocalData, this, mContext);
			
			mTransferManager = new TransferManager(credentials);
			if (endpoint != null)
				mTransferManager.getAmazonS3Client().setEndpoint(endpoint);
			mTransferManagerAdapter = new TransferManagerAdapter(mTransferManager);
		}

		return ableToGetToken;
	}
	
	/**
	 * Same expiry refresh as validateCredentials without building clients; returns the stored
	 * credentials, or null when the token request failed.
	 */
	public synchronized AWSCredentials getAWSCredentials() {
		Response ableToGetToken = Response.SUCCESSFUL;
		// Fetch a new token when the stored credentials have expired.
		if (AmazonSharedPreferencesWrapper
				.areCredentialsExpired(sharedPreferences)) {
			// invalidate the credentials.
			Log.i(LOGTAG, "Credentials were expired.");
			clearCredentials();
			AmazonTVMClient tvm = new AmazonTVMClient(sharedPreferences,
					PropertyLoader.getInstance().getTokenVendingMachineURL(),
					PropertyLoader.getInstance().getAppName(),
					PropertyLoader.getInstance().useSSL());
			if (ableToGetToken.requestWasSuccessful()) {
				ableToGetToken = tvm.getToken();
			}
		}

		if (ableToGetToken.requestWasSuccessful()) {
			Log.i(LOGTAG, "Creating New Credentials.");
			AWSCredentials credentials = AmazonSharedPreferencesWrapper
					.getCredentialsFromSharedPreferences(sharedPreferences);
			return credentials;
		}
		return null;
	}

	private boolean isClientNull() {
		return (sqsClient == null || snsClient == null || mDynamoDBClient == null || mTransferManager == null);
	}

	/**
	 * The SQS and SNS adapters are left in place; the next rebuild replaces them.
	 */
	public synchronized void clearCredentials() {
		 sqsClient = null;
		 snsClient = null;
		 mTransferManager = null;
		 mTransferManagerAdapter = null;
		 mDynamoDBClient = null;
		 mDynamoDbAdapter = null;
	}

	/**
	 * Unlike clearCredentials, this also destroys the DynamoDB and SQS adapters and drops the
	 * context; any exception is logged rather than thrown.
	 */
	public void onDestroy() {
		try {
			 sqsClient = null;
			 snsClient = null;
			 mTransferManager = null;
			 mTransferManagerAdapter = null;
			 mDynamoDBClient = null;

			if (mDynamoDbAdapter != null) {
				mDynamoDbAdapter.destroy();
				mDynamoDbAdapter = null;
			}
			if (mSQSAdapter != null) {
				mSQSAdapter.destroy();
				mSQSAdapter = null;
			}
			mContext = null;
		} catch (Exception e){
			FBLog.e(e);
		}
	}

	private SQSAdapter mSQSAdapter = null;
	private AmazonSQSClient sqsClient = null;
	private SNSAdapter mSNSAdapter = null;
	private AmazonSNSClient snsClient = null;
	private SharedPreferences sharedPreferences = null;
	private TransferManager mTransferManager = null;
	private TransferManagerAdapter mTransferManagerAdapter = null;
	private AmazonDynamoDBClient mDynamoDBClient = null;
	private DynamoDbAdapter mDynamoDbAdapter = null;

	/**
	 * Only clears the stored TVM data; existing clients remain until credentials are next cleared.
	 */
	public void wipe() {
		AmazonSharedPreferencesWrapper.wipe(sharedPreferences);
	}

	@Override
	public void uploadFile(String filePath, IUploadCallBack callBack) throws RemoteException {
		// Each remote method fetches its adapter through an accessor; when that is null nothing
		// happens and the callback is never called.
		TransferManagerAdapter transfermanager = getTransferManager();
		if(transfermanager != null)
			transfermanager.uploadFile(filePath, callBack);
	}

	@Override
	public void putDynamicItem(DynamicItem dItem, IBooleanCallBack callBack)
			throws RemoteException {
		DynamoDbAdapter dynamoDb = getDynamoDbAdapter();
		if(dynamoDb != null)
			dynamoDb.putDynamicItem(dItem, callBack);
	}

	@Override
	public void putComment(Comment comment, IBooleanCallBack callBack,
			String familyId) throws RemoteException {
		DynamoDbAdapter dynamoDb = getDynamoDbAdapter();
		if(dynamoDb != null)
			dynamoDb.putComment(comment, callBack, familyId);
	}
	
	@Override
	public void createFamily(String userName, String familyName,
			String familyKey, IStringCallBack callBack) throws RemoteException {
		DynamoDbAdapter dynamoDb = getDynamoDbAdapter();
		if(dynamoDb != null){
			String familyId = dynamoDb.createFamily(familyName, userName, familyKey);
			// The callback receives whatever id createFamily returned.
			callBack.onPostExecute(familyId);
		}
	}
	
	private void addUserToDb(String userName, String passWord, String sqsArn, String queueUrl) {
		DynamoDbAdapter dynamoDb = getDynamoDbAdapter();
		if (dynamoDb != null) {
			dynamoDb.addUserToDb(userName, passWord, sqsArn, queueUrl);
		}
	}
	
	@Override
	public void joinToFamily(String userName, String familyId,
			String familyKey, IBooleanCallBack callBack) throws RemoteException {
		DynamoDbAdapter dynamoDb = getDynamoDbAdapter();
		if(dynamoDb != null){
			boolean bret = dynamoDb.addUserToFamily(userName, familyId, familyKey);
			callBack.onPostExecute(bret);
		}
	}
	
	public void readFamilyInfoOfUser(String userName){
		// Exceptions are logged so a failed read does not escape into the login event.
		try {
			DynamoDbAdapter dynamoDb = getDynamoDbAdapter();
			if (dynamoDb != null) {
				dynamoDb.readFamilysOfUser(userName);
			}	
		} catch (Exception e){
			FBLog.e(e);
		}
	}

	@Override
	public void readDynamicItems(String familyId, long startId, int limit,
			IDynamicItemListCallBack callBack) throws RemoteException {
		DynamoDbAdapter dynamoDb = getDynamoDbAdapter();
		if(dynamoDb != null){
			List<DynamicItem> dynamicItems = dynamoDb.readDynamicItems(familyId, startId, limit);
			callBack.onPostExecute(dynamicItems);
		}
	}

	@Override
	public void readGuangChangDynamicItems(String dynamicId, int limit , IDynamicItemListCallBack callBack)
			throws RemoteException {
		DynamoDbAdapter dynamoDb = getDynamoDbAdapter();
		if (dynamoDb != null) {
			List<DynamicItem> dynamicItems = dynamoDb.readPublicDynamics(
					dynamicId, limit);
			callBack.onPostExecute(dynamicItems);
		}
	}

	@Override
	public void readComments(String dynamicId, long startId, int limit,
			ICommentListCallBack callBack) throws RemoteException {
		DynamoDbAdapter dynamoDb = getDynamoDbAdapter();
		if (dynamoDb != null) {
			List<Comment> comments = dynamoDb.readComments(dynamicId, startId, limit);
			callBack.onPostExecute(comments);
		}
	}

	@Override
	public void downloadFile(String urlKey, IBooleanCallBack callBack) throws RemoteException {
		TransferManagerAdapter transfermanager = getTransferManager();
		if (transfermanager != null) {
			transfermanager.downloadFile(urlKey, callBack);
		}
	}

	@Override
	public void updateUserInfo(User user, IBooleanCallBack callBack)
			throws RemoteException {
		DynamoDbAdapter dynamoDb = getDynamoDbAdapter();
		// A null user means no update and no callback.
		if(dynamoDb!= null && user != null){
			boolean bret = dynamoDb.updateUserInfo(user.getUserName(), user.getNickName(),
					user.getEmail(), user.getGender(), user.getAvatarFilePath());
			callBack.onPostExecute(bret);
		}
	}

	@Override
	public void getMessages(String queueUrl, IFBMessageListCallBack callBack) {
		// The SQS adapter takes the callback itself and reports messages through it.
		SQSAdapter sqsAdapter = sqs();
		if(sqsAdapter != null){
			sqsAdapter.getMessages(queueUrl, callBack);
		}
	}
}
