package com.belnovan.event;

/**
 * A piece of work that an EventProcessor runs on its own thread.
 */
public interface IEvent {
	public void process();
}
