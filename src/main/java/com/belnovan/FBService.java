/*
 * Runs in the background to poll a message queue every minute and raises a notification for each
 * message received. onCreate builds the AWS and database processors and exposes them to bound
 * clients through one facade. It also registers a receiver for storage changes and on-demand
 * fetches, and starts the self-reposting poll task. Every fetch goes through getMessages, and a
 * marker in mEvents keeps at most one fetch outstanding until its callback fires. onDestroy stops
 * polling, destroys both processors and unregisters the receiver.
 */
package com.belnovan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.belnovan.config.AppKeys;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LocalData;
import com.belnovan.data.DbProcessor;
import com.belnovan.event.IAwsEvent;
import com.belnovan.model.message.FBMessage;
import com.belnovan.model.message.IFBMessageListCallBack;
import com.belnovan.service.BBFacade;
import com.belnovan.service.IBBFacade;
import com.belnovan.service.aws.AwsProcessor;
import com.belnovan.service.aws.IAmazonClientManager;
import com.belnovan.ui.activity.Welcome;
import com.belnovan.util.CwConnectivity;
import com.belnovan.util.FBLog;
import com.belnovan.util.UtilFuncs;

import java.util.ArrayList;
import java.util.List;

public class FBService extends Service {
    /**
     * Action other components can broadcast to trigger an immediate fetch outside the one-minute
     * cycle.
     */
    public static final String GET_MESSAGE_BROADCAST = "get_message_broadcast";
	private IBBFacade.Stub mFacade;
    private final boolean isLog = true;
    private final String LOGTAG = "FBService";
    private final String ADSWITCHER = "AdSwitcher";
    
    private NotificationManager mNotificationManager;
    
    /**
     * 60,000 ms: the delay before the first poll and between later polls.
     */
    private final long GET_MSG_GAP = 1000 * 60;
    
    private AwsProcessor mAwsProcessor;
    private DbProcessor mDbProcessor;
    /**
     * Names of operations currently queued on the AWS processor; used to stop duplicate
     * getMessages events.
     */
    private List<String> mEvents;
    private boolean mIsShowAd = false;
    
    @Override
    public IBinder onBind(Intent arg0) {
    	// Bound clients get the facade built in init; it is null after onDestroy.
    	return mFacade;
    }
    
    private Handler mHandler;
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created before runGetMsg because the poll task is posted to this handler.
    	mHandler = new Handler(Looper.myLooper());
    	init();
    	initReceiver();
    	runGetMsg();
    }
    

    private FBBroadcastReceiver mFBBroadcastReceiver;
    class FBBroadcastReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                    String intentAction;
                    try {
                            intentAction = intent.getAction();

                            // A null action makes equals throw, which the catch below logs.
                            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
                            {
                                    AppSettings.getInstance().createLocalFolder();
                            }
                            else if ((intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED))||
                                            (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))||
                                            (intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL))||
                                            (intent.getAction().equals(Intent.ACTION_MEDIA_SHARED)))
                            {
                                    // storage state changed, recreate the local folder
                                    AppSettings.getInstance().createLocalFolder();
                            }
                            else if (intentAction.equals(GET_MESSAGE_BROADCAST)) {
                                    // Same path as the timed poll, but without its connectivity
                                    // check.
                                    getMessages();
                            }

                    } catch (Exception e) {
                            FBLog.e(e);
                    }
            }
    }
    
    private void initReceiver() {
            mFBBroadcastReceiver = new FBBroadcastReceiver();
            IntentFilter inF = new IntentFilter();
            inF.addAction(Intent.ACTION_MEDIA_MOUNTED);
            inF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            inF.addAction(Intent.ACTION_MEDIA_REMOVED);
            inF.addAction(Intent.ACTION_MEDIA_SHARED);
            inF.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            inF.addAction(GET_MESSAGE_BROADCAST);

            // Registered in onCreate and unregistered in onDestroy; the two calls must stay paired
            // or unregisterReceiver throws.
            registerReceiver(mFBBroadcastReceiver, inF);
    }
    
    private void init() {
    	mAwsProcessor = new AwsProcessor(this);
    	mDbProcessor = new DbProcessor(this);
    	mFacade = new BBFacade(mAwsProcessor, mDbProcessor);
    	mEvents = new ArrayList<String>();
    	mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	FBLog.d(isLog, LOGTAG, "onDestroy");
    	// Stops the repeating poll; without this the task would keep reposting itself after the
    	// service is gone.
    	mHandler.removeCallbacks(mGetMsgTask);
    	mAwsProcessor.destroy();
    	mDbProcessor.destroy();
    	mFacade = null;
    	unregisterReceiver(mFBBroadcastReceiver);
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
    	super.onStart(intent, startId);
    	// Each start posts another callback to the same handler, 120,000 ms (two minutes) later.
    	mHandler.postDelayed(new Runnable() {
	    	@Override
		    public void run() {
	     		initWanPu();
		    }
	} , 120000);
    }
    
    private void initWanPu() {
    }
    
    private void showAd() {
    }
	
	private void runGetMsg() {
		try {
			mHandler.postDelayed(mGetMsgTask, GET_MSG_GAP);
		}
		catch (Exception e) {
			FBLog.e(e);
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
	    return super.onUnbind(intent);
	}
	
	private Runnable mGetMsgTask = new Runnable() {
		public void run() {
			FBLog.d(isLog, LOGTAG, "runGetMsg");
			if (CwConnectivity.isConnected(FBService.this)) {
				getMessages();
			}
			// Reposts itself whether or not the device was online, so polling continues until
			// onDestroy removes it.
			mHandler.postDelayed(this, GET_MSG_GAP);
		}
	};
	
    /**
     * Prepare basic pending intent for notification
     */
	private PendingIntent makeMainIntent() {
		Intent chatIntent = new Intent(this, Welcome.class);
		// NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses
		// Welcome if it is already on top.
		chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		
		// With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
		// PendingIntent, which is updated in place.
		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 0, chatIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		return contentIntent;
	}

	private void notifyNewEvent(FBMessage msg) {
		try {
		String tips = msg.genTips(this);
		String tickerText = UtilFuncs.getStrFromRes(R.string.notification, this);
		final int icon = R.drawable.family_book_icon;
		Notification notifi = new Notification(icon, tickerText,
				System.currentTimeMillis());
		
		// The assignment replaces any default flags; sendNotify then ORs in the lights flag, so
		// the flags end as AUTO_CANCEL | SHOW_LIGHTS.
		notifi.flags = Notification.FLAG_AUTO_CANCEL;
		notifi.setLatestEventInfo(this, tickerText, tips, makeMainIntent());
		// one notification id per message type
		sendNotify(notifi, msg.getType().hashCode());
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	private void sendNotify(Notification notif, int id) {
		notif.flags |= Notification.FLAG_SHOW_LIGHTS;
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.defaults |= Notification.DEFAULT_SOUND;
		notif.defaults |= Notification.DEFAULT_VIBRATE;
		// cancel old notification first
		mNotificationManager.cancel(id);
		// Because the id is the same for each type, a later message of a given type replaces the
		// earlier notification rather than stacking.
		mNotificationManager.notify(id, notif);
	}
	
	private void getMessages() {
		LocalData ld = new LocalData(this);
		final String userName = ld.getString("userName", "");
		// Without a stored user name there is no queue to read, so nothing is queued and mEvents
		// is left unchanged.
		if (UtilFuncs.isStrNullOrEmpty(userName))
			return;

			final IFBMessageListCallBack callBack = new IFBMessageListCallBack.Stub() {
				@Override
				public void onPostExecute(List<FBMessage> msgList)
						throws RemoteException {
					// This is the only place the guard is cleared; the next poll or broadcast can
					// queue another fetch only after it runs.
					mEvents.remove("getMessages");

					if (msgList != null && msgList.size() > 0) {
						for (FBMessage msg : msgList) {
							notifyNewEvent(msg);
						}
					}
				}
			};

			// The queue URL is stored under a per-user key; it is an empty string if none was
			// saved.
			final String queueUrl = ld.getString(AppKeys.genQueueUrlKey(
					userName), "");
			IAwsEvent awsEvent = new IAwsEvent.Stub() {
				@Override
				public void onExecute(IAmazonClientManager amazonClientManager)
						throws RemoteException {
					// Invoked with a client manager; the fetched list comes back through callBack,
					// which notifies and clears the guard.
					amazonClientManager.getMessages(queueUrl, callBack);
				}

			};
			
			// only one pending message fetch at a time
			if (!mEvents.contains("getMessages")) {
				// The marker is added before queuing, so a broadcast arriving while this event
				// waits sees it and queues nothing.
				mEvents.add("getMessages");
				mAwsProcessor.addEvent(awsEvent);
			}
	}
	

}
