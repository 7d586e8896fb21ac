/*
 * Writes a JSON schema whose tree property refers to a node definition that refers to itself
 * through parent. It walks the schema and checks the root of the resulting source model.
 */
package de.dorrevia.mtext.workbench.datamapping.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The source model that the JSON schema walk builds.
 */
class JSONSchemaVisitorTest
{
    @Test
    void recursiveDefinitionIsWalkedOnce(@TempDir Path dir) throws Exception
    {
        Path schema = dir.resolve("tree.json");
        // The parent property points back to #/$defs/node, so a walk that expanded every reference
        // would never end.
        Files.writeString(schema, "{\"$schema\": \"https://json-schema.org/draft/2020-12/schema\", \"type\": \"object\","
                + " \"properties\": {\"tree\": {\"$ref\": \"#/$defs/node\"}},"
                + " \"$defs\": {\"node\": {\"type\": \"object\", \"properties\": {\"name\": {\"type\": \"string\"},"
                + " \"parent\": {\"$ref\": \"#/$defs/node\"}}}}}");

        XMLTemplateJSONSchemaVisitor visitor = new XMLTemplateJSONSchemaVisitor(schema.toUri());
        visitor.visitSchema();

        SourceModelNode tree = visitor.getSourceModel().getRoot();
        assertEquals("tree", tree.getName());
        // Two children, name and parent, show that the definition was expanded once below tree.
        assertEquals(2, tree.getChildren().size());
    }
}
