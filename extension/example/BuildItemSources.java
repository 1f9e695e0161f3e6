import org.talend.commandline.client.command.extension.BuildItemSourcesCommand;

// Prints the buildItemSources command line for an item id and an optional version.
public class BuildItemSources {

	public static void main(String[] args) {
		String version = args.length > 1 ? args[1] : null;
		System.out.println(new BuildItemSourcesCommand(args[0], version).writeToString());
	}
}
