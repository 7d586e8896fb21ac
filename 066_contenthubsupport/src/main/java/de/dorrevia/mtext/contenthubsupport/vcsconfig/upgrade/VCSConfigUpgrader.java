/*
 * Brings a stored config JSON string up to a target version by chaining upgrade steps, and
 * provides a recursive helper for renaming fields and values that the steps use. upgradeIfNeeded
 * reads the current version through the parser and looks up the step registered for that version.
 * It applies that step, then continues from the step's versionTo until the target is reached. The
 * save callback runs only when at least one step ran. The step table is built once and keyed by
 * each step's versionFrom.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.upgrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.parsers.VCSConfigParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class VCSConfigUpgrader
{
  private VCSConfigUpgrader()
  {
  }

  /**
   * Built at class load; Collectors.toMap throws IllegalStateException if two steps share a
   * versionFrom.
   */
  private static Map<String, IVCSConfigVersionUpgrade> mVersionUpgrades = createVersionMap(new VCSConfigV0Upgrade());

  public static String upgradeIfNeeded(String config, Consumer<String> saveFunction)
      throws IOException, VCSUpgradeFailure
  {
    // Defaults the target version to "1".
    return upgradeIfNeeded(config, saveFunction, "1");
  }

  public static String upgradeIfNeeded(String config, Consumer<String> saveFunction, String targetVersion)
      throws IOException, VCSUpgradeFailure
  {
    if (config == null)
      // Nothing to do, No config available at all
      return null;

    VCSConfigVersion version = VCSConfigParser.parseVersion(config);
    if (version == null)
      // Nothing to do, no version info found
      return null;

    String currentVersion = version.getVersion();
    if (currentVersion.equals(targetVersion))
      // Already in correct version
      return config;

    String newConfig = config;
    IVCSConfigVersionUpgrade upgrade;
    // Each pass feeds the previous step's output to the step registered for the version it
    // produced, and a version with no registered step aborts the chain before anything is saved.
    do
    {
      upgrade = mVersionUpgrades.get(currentVersion);
      if (upgrade == null)
        throw new VCSUpgradeFailure("No upgrade class for version " + currentVersion + " was found");

      newConfig = upgrade.upgradeVersionn(newConfig);
      currentVersion = upgrade.versionTo();
    } while (!upgrade.versionTo().equals(targetVersion));

    // Reached only after every step in the chain succeeded, so a thrown VCSUpgradeFailure leaves
    // saving undone.
    saveFunction.accept(newConfig);

    return newConfig;
  }

  private static Map<String, IVCSConfigVersionUpgrade> createVersionMap(IVCSConfigVersionUpgrade... upgrades)
  {
    return Arrays.stream(upgrades).collect(Collectors.toMap(IVCSConfigVersionUpgrade::versionFrom, upgrade -> upgrade));
  }

  public static void upgradeFieldsAndValues(ObjectNode node, Map<String, String> fieldReplacements,
      Map<String, Map<String, String>> valueReplacements)
  {
    // The fields are copied first because the loop sets and removes fields on this same node while
    // iterating.
    List<Map.Entry<String, JsonNode>> fieldsSnapshot = new ArrayList<>();
    node.fields().forEachRemaining(fieldsSnapshot::add);
    for (Map.Entry<String, JsonNode> field : fieldsSnapshot)
    {
      String fieldName = field.getKey();
      JsonNode value = field.getValue();

      // Field names are matched ignoring case; if several keys match, whichever the stream yields
      // first is used.
      String newFieldName = fieldReplacements.entrySet().stream()
          .filter(entry -> entry.getKey().equalsIgnoreCase(field.getKey())).map(Map.Entry::getValue).findFirst()
          .orElse(null);
      if (newFieldName != null)
      {
        // Moves the value under the new name, and the value lookup below then uses the new name.
        node.set(newFieldName, value);
        node.remove(fieldName);
        fieldName = newFieldName;
      }

      if (value.isTextual())
      {
        String finalFieldName = fieldName;
        // Values are upper-cased before lookup, so under the V0 tables a permission value of
        // "hidden" matches HIDDEN and becomes INACCESSIBLE.
        String finalfieldValue = value.asText().toUpperCase();
        String newValue = valueReplacements.entrySet().stream()
            .filter(entry -> entry.getKey().equalsIgnoreCase(finalFieldName)).map(Map.Entry::getValue)
            .filter(map -> map.containsKey(finalfieldValue)).map(map -> map.get(finalfieldValue)).findFirst()
            .orElse(null);

        // put replaces the text node stored under the field name, which may be the renamed one.
        if (newValue != null)
          node.put(fieldName, newValue);
      }

      // The original value node is the same node now stored under any new name, so recursing into
      // it updates the tree in place.
      if (value.isObject())
        upgradeFieldsAndValues((ObjectNode) value, fieldReplacements, valueReplacements);

      if (value.isArray())
        for (JsonNode element : value)
          if (element.isObject())
            upgradeFieldsAndValues((ObjectNode) element, fieldReplacements, valueReplacements);
    }
  }
}
