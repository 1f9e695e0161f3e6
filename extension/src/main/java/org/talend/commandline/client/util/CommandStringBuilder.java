/*
 * Builds a command line as the command name followed by space-separated arguments, with each
 * option written as a dash flag followed by its value.
 */
package org.talend.commandline.client.util;

public class CommandStringBuilder {

	private final StringBuilder builder;

	public CommandStringBuilder(String commandName) {
		builder = new StringBuilder(commandName);
	}

	public void addArgument(String argument) {
		builder.append(' ').append(argument);
	}

	public void addOptionWithArgument(String option, String argument) {
		// For example, option "iv" with argument "0.1" appends " -iv 0.1".
		addArgument("-" + option);
		addArgument(argument);
	}

	@Override
	public String toString() {
		return builder.toString();
	}
}
