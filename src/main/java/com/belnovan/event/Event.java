package com.belnovan.event;

/**
 * An IEvent with a key, so callers can tell one kind of pending event from another.
 */
public abstract class Event implements IEvent {
	private final String mKey;

	public Event(String key) {
		mKey = key;
	}

	public String getKey() {
		return mKey;
	}
}
