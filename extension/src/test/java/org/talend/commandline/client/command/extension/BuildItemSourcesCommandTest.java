/*
 * Checks that the buildItemSources command text takes an item id and an optional version from
 * constructor arguments, or else from values set afterwards, and adds the version as "-iv" only
 * when one is present.
 */
package org.talend.commandline.client.command.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BuildItemSourcesCommandTest {

	@Test
	void writesIdAndVersionFromConstructorOrValues() {
		assertEquals("buildItemSources _a1 -iv 0.1", new BuildItemSourcesCommand("_a1", "0.1").writeToString());

		BuildItemSourcesCommand command = new BuildItemSourcesCommand();
		assertEquals("buildItemSources", command.writeToString());
		command.setValue("ITEM_ID", "_b2");
		assertEquals("buildItemSources _b2", command.writeToString());
		command.setValue("ITEM_VERSION", "2.0");
		assertEquals("buildItemSources _b2 -iv 2.0", command.writeToString());

		// Values set after the constructor supplied an id and version leave the output unchanged,
		// so the constructor arguments take precedence.
		BuildItemSourcesCommand given = new BuildItemSourcesCommand("_a1", "0.1");
		given.setValue("ITEM_ID", "_b2");
		given.setValue("ITEM_VERSION", "2.0");
		assertEquals("buildItemSources _a1 -iv 0.1", given.writeToString());
	}
}
