package com.belnovan.event;

import android.os.RemoteException;

import com.belnovan.util.FBLog;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues events and runs them one after another, in the order they were added, on a thread of its
 * own. destroy() stops the thread; events still queued are dropped.
 */
public abstract class Processor<T> {
	private final LinkedBlockingQueue<T> mQueue = new LinkedBlockingQueue<T>();
	private final Thread mThread;
	private volatile boolean mRunning = true;

	public Processor(String name) {
		mThread = new Thread(name) {
			@Override
			public void run() {
				while (mRunning) {
					try {
						T event = mQueue.take();
						runEvent(event);
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						FBLog.e(e);
					}
				}
			}
		};
		mThread.setDaemon(true);
		mThread.start();
	}

	public void addEvent(T event) {
		if (event != null && mRunning) {
			mQueue.add(event);
		}
	}

	protected abstract void runEvent(T event) throws RemoteException;

	public void destroy() {
		mRunning = false;
		mQueue.clear();
		mThread.interrupt();
	}
}
