/*
 * Holds the base stack data that is sent to the client: name, optional description, extension
 * names, optional online settings and the parallel-start flag. The data is serialized through
 * writeFields. Optional values are stored as null and left out of the JSON, and the getters wrap
 * them in Optional.
 */
package de.dorrevia.moms.configuration.viewmodel.stackcascade;

import de.dorrevia.moms.configuration.viewmodel.stackcascade.json.AbstractJsonSerializable;
import de.dorrevia.moms.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Stack base class for client-server communication
 */
public class CfgRtCascadeStack extends AbstractJsonSerializable {
	static final long serialVersionUID = 1L;
	protected String name;
	private String description;
	private List<ExtensionName> extensionNames = new ArrayList<>();
	private String onlineStackCronPattern;
	private Integer onlineStackSleepSeconds;
	private boolean startsParallelStacks;

	protected CfgRtCascadeStack(String name, String description, boolean startsParallelStacks) {
		this.name = name;
		// An empty description is stored as null, so writeFields leaves it out and getDescription
		// returns an empty Optional.
		this.description = description!=null && !description.isEmpty() ? description : null;
		this.startsParallelStacks = startsParallelStacks;
	}

	/**
	 * Name-only form. Description and the online fields stay null, and startsParallelStacks stays
	 * false.
	 */
	protected CfgRtCascadeStack(String name) {
		this.name = name;
	}

	/**
	 * Chains to the three-argument constructor so the description is normalized the same way
	 * there.
	 */
	public CfgRtCascadeStack(String name, String description,
													 String onlineStackCronPattern, Integer onlineStackSleepSeconds,
													 boolean startsParallelStacks) {
		this(name, description, startsParallelStacks);
		this.onlineStackCronPattern = onlineStackCronPattern;
		this.onlineStackSleepSeconds = onlineStackSleepSeconds;
	}

	@Override
	public void writeFields(JsonWriter jsonWriter) throws IOException {
		jsonWriter.stringField("name", name);
		if (description!=null) {
			jsonWriter.stringField("description", description);
		}
		jsonWriter.booleanField("startsParallelStacks", startsParallelStacks);
		// The extensionNames array is always written, and is empty when no names were set.
		jsonWriter.startArrayField("extensionNames");
		for (ExtensionName extensionName : extensionNames) {
			jsonWriter.string(extensionName.toString());
		}
		jsonWriter.endArray();
		if (onlineStackCronPattern!=null) {
			jsonWriter.stringField("onlineStackCronPattern", onlineStackCronPattern);
		}
		if (onlineStackSleepSeconds!=null) {
			// Left out when null. StackCascadesFactory passes null for a configured sleep below 1.
			jsonWriter.numberField("onlineStackSleepSeconds", onlineStackSleepSeconds);
		}
	}

	@Override
	public String toString() {
		return name;
	}

	public String getName() {
		return name;
	}

	public Optional<String> getDescription() {
		return Optional.ofNullable(description);
	}

	public List<ExtensionName> getExtensionNames() {
		return extensionNames;
	}

	public void setExtensionNames(List<ExtensionName> extensionNames) {
		this.extensionNames = extensionNames;
	}

	public Optional<String> getOnlineStackCronPattern() {
		return Optional.ofNullable(onlineStackCronPattern);
	}

	public Optional<Integer> getOnlineStackSleepSeconds() {
		return Optional.ofNullable(onlineStackSleepSeconds);
	}

	/**
	 * A stack counts as online when either a cron pattern or a sleep interval is set.
	 */
	public boolean isOnlineStack() {
		return onlineStackCronPattern!=null || onlineStackSleepSeconds!=null;
	}

	public boolean isStartsParallelStacks() {
		return startsParallelStacks;
	}
}
