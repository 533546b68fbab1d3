/*
 * Runs tagged events in the order they were added and stores each event's boolean outcome under
 * its tag, so callers add events, call runAutomation, then read getResult. Being an event itself,
 * one automator can be nested inside another.
 */
package com.draterio.test.wrapper;

import com.draterio.test.wrapper.data.EventWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class Automator implements EventWrapper {
	private final LinkedHashMap<
		String,  // Event tag
		EventWrapper> eventWrappers = new LinkedHashMap<String, EventWrapper>();  // Events
	private final LinkedHashMap<
		String,  // Event tag
		Boolean> result = new LinkedHashMap<String, Boolean>();  // Test result

	@Override
	public boolean runAutomation() {
		if (eventWrappers.size() == 0)
			throw new IllegalStateException("No events to be run yet");

		for (Map.Entry<String, EventWrapper> eventWrapper : eventWrappers.entrySet()) {
			result.put(eventWrapper.getKey(), eventWrapper.getValue().runAutomation());
		}
				
		return true;
	}

	public LinkedHashMap<String, Boolean> getResult() {
		if (result.size() == 0)
			throw new IllegalStateException("Test hasnt been run yet");

		return result;
	}

	public void addEvent(String key, EventWrapper eventWrapper) {
		// Re-adding an existing tag replaces its event but keeps the tag's original place in the
		// run order.
		eventWrappers.put(key, eventWrapper);
	}

}
