package com.belnovan.util;

import android.os.RemoteException;

import com.belnovan.event.IAwsEvent;
import com.belnovan.service.IBBFacade;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Keeps the number of HTTP events handed to the service at a time small: the rest wait here, once
 * per key, and go on as those in flight complete. An urgent event waits at the front.
 */
public class AwsEventUtil {
	private static final int MAX_RUNNING = 3;
	private final LinkedList<String> mKeys = new LinkedList<String>();
	private final HashMap<String, IAwsEvent> mPending = new HashMap<String, IAwsEvent>();
	private int mRunning = 0;

	public synchronized void addEvent(String key, IBBFacade facade, IAwsEvent event,
			boolean urgent) throws RemoteException {
		if (mPending.containsKey(key)) {
			return;
		}
		if (urgent) {
			mKeys.addFirst(key);
		} else {
			mKeys.addLast(key);
		}
		mPending.put(key, event);
		next(facade);
	}

	public synchronized void completeHttpEvent(IBBFacade facade) throws RemoteException {
		if (mRunning > 0) {
			mRunning--;
		}
		next(facade);
	}

	public synchronized void removeEvent(String key) {
		mKeys.remove(key);
		mPending.remove(key);
	}

	private void next(IBBFacade facade) throws RemoteException {
		while (facade != null && mRunning < MAX_RUNNING && !mKeys.isEmpty()) {
			mRunning++;
			facade.addAwsEvent(mPending.remove(mKeys.removeFirst()));
		}
	}
}
