package de.dorrevia.mtext.contenthubsupport.vcsconfig.upgrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.parsers.VCSConfigParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Upgrades a stored VCS config string one version step at a time, using upgrade classes looked up
 * by the version they start from.
 */
public class VCSConfigUpgrader {
	
	private VCSConfigUpgrader() {		
	}
	
	// adding all supported upgrade classes
	private static Map<String, IVCSConfigVersionUpgrade> mVersionUpgrades = createVersionMap(new VCSConfigV0Upgrade());
	
	/**
	 * Creates an upgraded VCSConfig based on the given config. If the given config does not need to be upgraded, simply
	 * the given config will be returned without any change.
	 * @param config the config to upgrade
	 * @param saveFunction the function how to save the new upgraded VCSConfig, 
	 * 							it needs a String representation of the VCSConfig as an argument. 
	 * 							This will only be called if the given config has been upgraded
	 * @throws IOException if a low-level error occurs
	 */
	public static String upgradeIfNeeded(String config, Consumer<String> saveFunction) throws IOException, VCSUpgradeFailure {
		// delegate to method which allows to set any version
		return upgradeIfNeeded(config, saveFunction, "1");
	}
	
	/**
	 * Creates an upgraded VCSConfig based on the given config. If the given config does not need to be upgraded, simply
	 * the given config will be returned without any change.
	 * @param config the config to upgrade
	 * @param saveFunction the function how to save the new upgraded VCSConfig, 
	 * 							it needs a String representation of the VCSConfig as an argument. 
	 * 							This will only be called if the given config has been upgraded
	 * @param targetVersion the version to upgrade to
	 * @throws IOException if a low-level error occurs
	 */
	public static String upgradeIfNeeded(String config, Consumer<String> saveFunction, String targetVersion) throws IOException, VCSUpgradeFailure {
		// working copy of the config that is upgraded step by step
		String newConfig = config;
		// safety and preconditions
		if (config == null) {
			return null;
		}
		// check the current version of the config string
		VCSConfigVersion version = VCSConfigParser.parseVersion(config);												
		// A config whose version cannot be parsed yields null rather than the input, and
		// saveFunction is not called.
		if (version == null) {
			// no version could be parsed so nothing to do
			return null;
		}		
		String currentVersion = version.getVersion();
		// Versions are compared as exact strings, so no upgrade step runs for a config already at
		// targetVersion.
		if (currentVersion.equals(targetVersion)) {
			// already at the target version so do not upgrade and return the given config
			return config;
		}
		// now check for a potential upgrade class
		IVCSConfigVersionUpgrade upgrade;
		// At least one step always runs here because the current version differs from the target.
		// Each step's versionTo becomes the next lookup key until it equals targetVersion.
		do {
			upgrade = mVersionUpgrades.get(currentVersion);
			// If a step is missing, this throws before saveFunction runs, so partly upgraded text
			// is never saved.
			if (upgrade == null) {
				// if no upgrade class was found for the current version then inform developer that there is an upgrade missing
				throw new VCSUpgradeFailure("No upgrade class for version " + currentVersion + " was found");
			} else {
				// if there is an upgrade class then use it to create an updated config string
				newConfig = upgrade.upgradeVersionn(newConfig);
				// get the current version from the upgrade class and grab the next upgrade if it is not the target version
				currentVersion = upgrade.versionTo();
			}
		} while (!upgrade.versionTo().equals(targetVersion));
		// save the new config string
		saveFunction.accept(newConfig);
		// return the updated config string (was saved by given function as well)
		return newConfig;
	}
	
	/**
	 * Keys the upgrades by versionFrom. Collectors.toMap throws IllegalStateException on two
	 * upgrades with the same versionFrom, which would fail class initialisation.
	 */
	private static Map<String, IVCSConfigVersionUpgrade> createVersionMap(IVCSConfigVersionUpgrade ... upgrades) {
		return Arrays.stream(upgrades).collect(Collectors.toMap(u -> u.versionFrom(), v -> v));
	}
	
	/**
	 * This method is a utility method to help with the renaming of fields and values inside a JsonNode
	 * @param node the node where to apply the field and value changes
	 * @param fieldReplacements the replacements for fields that are to be renamed
	 * @param valueReplacements the replacements for values that are to be renamed
	 */
	public static void upgradeFieldsAndValues(ObjectNode node, Map<String, String> fieldReplacements, Map<String, Map<String, String>> valueReplacements) {
		// create new list as we otherwise get a concurrent modification exception during upgrade
		List<Entry<String, JsonNode>> fieldsSnapshot = new ArrayList<>();
		node.fields().forEachRemaining(fieldsSnapshot::add);
		for (Entry<String, JsonNode> field : fieldsSnapshot) {
			String fieldName = field.getKey();
			JsonNode value = field.getValue();
			// Field names match case-insensitively. The first matching entry in the map's
			// iteration order wins.
			String newFieldName = fieldReplacements.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(field.getKey()))
					.map(e -> e.getValue())
					.findFirst()
					.orElse(null);
			if (newFieldName != null) {
				node.set(newFieldName, value);
				node.remove(fieldName);
				fieldName = newFieldName;
			}
			// The value is upper-cased before lookup, so inner keys of valueReplacements must be
			// upper case. For example, field "mode" with value "draft" matches key "DRAFT". The
			// lookup uses the renamed field name.
			if (value.isTextual()) {
				String finalFieldName = fieldName;
				String finalfieldValue = value.asText().toUpperCase();
				String newValue = valueReplacements.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(finalFieldName))
						.map(e -> e.getValue())
						.filter(m-> m.containsKey(finalfieldValue))
						.map(m -> m.get(finalfieldValue))
						.findFirst()
						.orElse(null);
				if (newValue != null) {
					// Only textual values are replaced. Numbers, booleans and strings inside
					// arrays keep their values.
					node.put(fieldName, newValue);
				}			
			}
			// value is the same node that was moved under the new name, so changes made by the
			// recursion stay in the tree.
			if (value.isObject()) {
				upgradeFieldsAndValues((ObjectNode) value, fieldReplacements, valueReplacements);
			}
			if (value.isArray()) {
				// Only object elements of an array are descended into. Arrays nested inside arrays
				// are not visited.
				for (JsonNode element : value) {
					if (element.isObject()) {
						upgradeFieldsAndValues((ObjectNode) element, fieldReplacements, valueReplacements);
					}
				}
			}
		}
	}

}
