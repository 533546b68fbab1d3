/*
 * Defines one runnable automation step that reports a boolean outcome.
 */
package com.draterio.test.wrapper.data;

public interface EventWrapper {
	public boolean runAutomation();
}
