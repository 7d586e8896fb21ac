/*
 * Upgrade step to version 1. It parses the JSON and renames legacy field names through the shared
 * upgrader helper. The same helper maps legacy values to their new ones. The step then stamps the
 * version field and returns indented JSON. Parse and write errors are wrapped in a
 * VCSUpgradeFailure that names both versions.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.upgrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.util.Map;

/**
 * Version 0 of a config is the undefined version (empty version string); this upgrades it to version 1.
 */
public class VCSConfigV0Upgrade implements IVCSConfigVersionUpgrade
{
  /**
   * Old field name to new name, matched ignoring case in every nested object and in objects inside
   * arrays.
   */
  private static final Map<String, String> FIELD_REPLACEMENTS = Map.of("repositoryGitUrl", "cloneUrl", //
      "endpointAuthUri", "hostAuthUri", //
      "endpointAccessToken", "hostAccessTokenUri", //
      "endpointRedirectUri", "contentHubRedirectUri"//
  );
  /**
   * For each field name, maps an upper-cased old value to its new value; for example, hostType
   * NOT_SET becomes NOT_CONFIGURED.
   */
  private static final Map<String, Map<String, String>> VALUE_REPLACEMENTS = Map.of("type", //
      Map.of("NOT_SET", "NOT_CONFIGURED"), //
      "hostType", Map.of("NOT_SET", "NOT_CONFIGURED"), //
      "permission", Map.of("VISIBLE", "READ_ONLY", "HIDDEN", "INACCESSIBLE", "NOT_SET", "NOT_CONFIGURED")//
  );

  @Override
  public String upgradeVersionn(String originalJson) throws VCSUpgradeFailure
  {
    try
    {
      ObjectMapper objectMapper = new ObjectMapper();
      // Makes writeValueAsString emit indented JSON.
      objectMapper.enable(SerializationFeature.INDENT_OUTPUT);

      JsonNode rootNode = objectMapper.readTree(originalJson);

      VCSConfigUpgrader.upgradeFieldsAndValues((ObjectNode) rootNode, FIELD_REPLACEMENTS, VALUE_REPLACEMENTS);

      if (!rootNode.isObject())
        throw new VCSUpgradeFailure("Unable to write new version into config");

      ObjectNode objectNode = (ObjectNode) rootNode;
      // Replaces any existing version field with versionTo, which here is "1".
      objectNode.set("version", TextNode.valueOf(versionTo()));
      return objectMapper.writeValueAsString(rootNode);
    }
    catch (IOException e)
    {
      throw new VCSUpgradeFailure("Failed to update VCS config from " + versionFrom() + " to " + versionTo(), e);
    }
  }

  @Override
  public String versionFrom()
  {
    return "";
  }

  @Override
  public String versionTo()
  {
    return "1";
  }
}
