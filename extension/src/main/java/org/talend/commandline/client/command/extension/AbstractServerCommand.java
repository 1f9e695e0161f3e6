/*
 * Holds each command's named values in its own map and leaves producing the command text to
 * subclasses through writeToString.
 */
package org.talend.commandline.client.command.extension;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractServerCommand {

	private final Map<String, Object> values = new HashMap<String, Object>();

	public abstract String writeToString();

	public Object getValue(String key) {
		// A key that was never set gives null.
		return values.get(key);
	}

	public void setValue(String key, Object value) {
		values.put(key, value);
	}
}
