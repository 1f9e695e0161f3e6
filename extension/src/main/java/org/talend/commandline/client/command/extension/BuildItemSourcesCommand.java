/*
 * Builds the command string for a buildItemSources request, taking the item id and version from
 * constructor fields or, when those are null, from values looked up under ITEM_ID and
 * ITEM_VERSION.
 */
package org.talend.commandline.client.command.extension;

import org.talend.commandline.client.util.CommandStringBuilder;

public class BuildItemSourcesCommand extends AbstractServerCommand {

	public static final String BUILD_PROPERTIES_FILE_NAME = "build.properties";

	public static final String LICENSE_PATH_KEY = "license.path";

	public static final String CISETTING_PROPERTIES_FILE_NAME = "ci-setting.properties";

	private String itemId;

	private String version;

	/**
	 * Leaves both fields null, so the getters always use the looked-up values.
	 */
	public BuildItemSourcesCommand() {

	}

	public BuildItemSourcesCommand(String itemId, String version) {
		this.itemId = itemId;
		this.version = version;
	}

	@Override
	public String writeToString() {
		CommandStringBuilder stringBuilder = new CommandStringBuilder("buildItemSources");
		// An id or version that resolves to null is left out of the command string rather than
		// written.
		if (this.getItemId() != null)
			stringBuilder.addArgument(this.getItemId());
		String itemVersion = this.getItemVersion();
		if (itemVersion != null)
			stringBuilder.addOptionWithArgument("iv", itemVersion);
		return stringBuilder.toString();
	}

	public String getItemId() {
		if (itemId != null) {
			return itemId;
		} else {
			return (String) getValue("ITEM_ID");
		}
	}

	public String getItemVersion() {
		if (version != null) {
			return version;
		} else {
			return (String) getValue("ITEM_VERSION");
		}
	}
}
