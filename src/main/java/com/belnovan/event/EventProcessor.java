package com.belnovan.event;

/**
 * Runs IEvents on its own thread.
 */
public class EventProcessor extends Processor<IEvent> {

	public EventProcessor(String name) {
		super(name);
	}

	@Override
	protected void runEvent(IEvent event) {
		event.process();
	}
}
