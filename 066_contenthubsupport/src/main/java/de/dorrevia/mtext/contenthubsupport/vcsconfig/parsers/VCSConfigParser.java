/*
 * Converts VCS configuration between JSON and the global and user config objects through one
 * shared Jackson mapper. String input goes through VCSConfigUpgrader before binding, which may
 * rewrite the JSON and is handed the caller's consumer. Path input and version reads bind
 * directly, with no upgrade step. Output is indented JSON, and the minimal writers serialize an
 * empty config at the latest version. The validity checks require a top-level hosts or hostrefs
 * key before attempting a full parse.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.parsers;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSGlobalConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSUserConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.upgrade.VCSConfigUpgrader;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.upgrade.VCSConfigVersion;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.upgrade.VCSUpgradeFailure;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.json.JSONObject;

public class VCSConfigParser {

    private static final Log LOG = LogFactory.getLog(VCSConfigParser.class);

    /**
     * Only public getters and setters take part in binding, since all other auto-detection is
     * turned off. Unknown properties are ignored, enum names match in any case, and unrecognized
     * enum values fall back to the enum's default. Output leaves out null and empty values.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper
            .builder()
            .enable(SerializationFeature.INDENT_OUTPUT)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS)
            .enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .visibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .visibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .visibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY)
            .serializationInclusion(JsonInclude.Include.NON_EMPTY)
            .build();
    /**
     * Built once from the mapper; Jackson readers and writers are immutable and can be shared
     * across threads.
     */
    private static final ObjectReader READER = OBJECT_MAPPER.reader();
    private static final ObjectWriter WRITER = OBJECT_MAPPER.writer();

    private VCSConfigParser() {}

    public static VCSGlobalConfig parseGlobalJson(String json) throws IOException, VCSUpgradeFailure {
        // The no-op consumer discards whatever the upgrader reports.
        return parseGlobalJson(json, u -> {}, false);
    }

    public static VCSGlobalConfig parseGlobalJson(String json, Consumer<String> updateConsumer) throws IOException, VCSUpgradeFailure {
        return parseGlobalJson(json, updateConsumer, false);
    }

    public static VCSGlobalConfig parseGlobalJson(String json, boolean skipUpdate) throws IOException, VCSUpgradeFailure {
        return parseGlobalJson(json, u -> {}, skipUpdate);
    }

    /**
     * Null input yields null, and blank text such as "   " yields an empty config at the latest
     * version. Any other text is upgraded unless skipUpdate is true, then bound to
     * VCSGlobalConfig.
     */
    private static VCSGlobalConfig parseGlobalJson(String json, Consumer<String> updateConsumer, boolean skipUpdate) throws IOException, VCSUpgradeFailure {
        if (null == json) {
            return null;
        }

        if (json.isBlank()) {
            return VCSGlobalConfig.getEmptyWithLatestVersion();
        }

        if (!skipUpdate) {
            // The upgrader may return null, and that is passed back as a null result rather than
            // parsed.
            json = VCSConfigUpgrader.upgradeIfNeeded(json, updateConsumer);

            if (null == json) {
                return null;
            }
        }

        return READER.readValue(json, VCSGlobalConfig.class);
    }

    public static VCSUserConfig parseUserJson(String json) throws IOException, VCSUpgradeFailure {
        return parseUserJson(json, u -> {});
    }

    /**
     * Unlike the global parser, this path offers no way to skip the upgrade step.
     */
    public static VCSUserConfig parseUserJson(String json, Consumer<String> updateConsumer) throws IOException, VCSUpgradeFailure {
        if (null == json) {
            return null;
        }

        if (json.isBlank()) {
            return VCSUserConfig.getEmptyWithLatestVersion();
        }

        json = VCSConfigUpgrader.upgradeIfNeeded(json, updateConsumer);

        if (null == json) {
            return null;
        }

        return READER.readValue(json, VCSUserConfig.class);
    }

    public static String writeGlobalJson(VCSGlobalConfig config) throws IOException {
        return WRITER.writeValueAsString(config);
    }

    public static String writeUserJson(VCSUserConfig config) throws IOException {
        return WRITER.writeValueAsString(config);
    }

    /**
     * A serialization error is logged and turned into an empty string, so callers never see the
     * exception.
     */
    public static String writeMinimalGlobalJson() {
        try {
            return writeGlobalJson(VCSGlobalConfig.getEmptyWithLatestVersion());
        } catch (IOException e) {
            LOG.error("Error serializing empty global VCS config", e);
            return "";
        }
    }

    public static String writeMinimalUserJson() {
        try {
            return writeUserJson(VCSUserConfig.getEmptyWithLatestVersion());
        } catch (IOException e) {
            LOG.error("Error serializing empty user VCS config", e);
            return "";
        }
    }

    /**
     * Binds the file as it stands, bypassing VCSConfigUpgrader, so an older layout is not upgraded
     * first.
     */
    public static VCSGlobalConfig parseGlobalJson(Path path) throws IOException {
        return READER.readValue(path.toFile(), VCSGlobalConfig.class);
    }

    public static VCSUserConfig parseUserJson(Path path) throws IOException {
        return READER.readValue(path.toFile(), VCSUserConfig.class);
    }

    /**
     * Binds only the version fields, and other keys are skipped because unknown properties are
     * ignored, so a full config document can be passed in.
     */
    public static VCSConfigVersion parseVersion(String json) throws IOException {
        return READER.readValue(json, VCSConfigVersion.class);
    }

    public static VCSConfigVersion parseVersion(Path path) throws IOException {
        return READER.readValue(path.toFile(), VCSConfigVersion.class);
    }

    /**
     * Text that is not a JSON object makes the JSONObject constructor throw instead of returning
     * false. A key such as "Hosts" also passes the key check because matching ignores case. Any
     * IOException or VCSUpgradeFailure raised by the full parse, including the upgrade, gives
     * false.
     */
    public static boolean isValidGlobalJson(String json) {
        final JSONObject jsonObject = new JSONObject(json);

        if (jsonObject.keySet().stream().anyMatch(key -> key.equalsIgnoreCase("hosts"))) {
            try {
                VCSConfigParser.parseGlobalJson(json);
                return true;
            } catch (IOException | VCSUpgradeFailure e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Works like isValidGlobalJson, but checks for a top-level "hostrefs" key and runs the user
     * parse, which always upgrades.
     */
    public static boolean isValidUserJson(String json) {
        final JSONObject jsonObject = new JSONObject(json);

        if (jsonObject.keySet().stream().anyMatch(key -> key.equalsIgnoreCase("hostrefs"))) {
            try {
                VCSConfigParser.parseUserJson(json);
                return true;
            } catch (IOException | VCSUpgradeFailure e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
