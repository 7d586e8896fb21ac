/*
 * Walks a JSON Schema loaded through the networknt library depth first and reports its shape to
 * overridable hooks. startRootSchema and endRootSchema wrap the whole walk, startSchema and
 * endSchema wrap the root and each $ref target entered, and startNode and endNode wrap each
 * property and each nested array level. visitSchema drives the walk in visitNodeSchema, which
 * reads the library's compiled validators. visitNode, visitPropertiesNode and visitRefNode form a
 * second walk over raw JSON nodes for subclasses to call. mCurrentJsonSchema is the schema that
 * "#" refs resolve against, and only visitRefNode swaps and restores it.
 */
package de.dorrevia.mtext.workbench.datamapping.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.ItemsValidator;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.JsonSchemaRef;
import com.networknt.schema.JsonType;
import com.networknt.schema.JsonValidator;
import com.networknt.schema.PrefixItemsValidator;
import com.networknt.schema.PropertiesValidator;
import com.networknt.schema.RefValidator;
import com.networknt.schema.SchemaValidatorsConfig;
import com.networknt.schema.SpecVersion;
import com.networknt.schema.SpecVersionDetector;
import com.networknt.schema.TypeFactory;
import com.networknt.schema.ValidatorTypeCode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class JSONSchemaVisitor
{
    public final static String PROPERTIES = ValidatorTypeCode.PROPERTIES.getValue();

    public final static String REF = ValidatorTypeCode.REF.getValue();

    public final static String DEFAULT_METADATA_SCHEMA_URI = "https://json-schema.org/draft/2020-12/schema";

    private JsonSchemaFactory mFactory;

    private JsonSchema mRootJsonSchema;

    private SchemaValidatorsConfig mSchemaValidatorsConfig;

    /**
     * Set to the root by visitRootSchema and stays null until then.
     */
    private JsonSchema mCurrentJsonSchema;

    // Schema nodes of $ref targets currently being walked, compared by identity.
    private final Set<JsonNode> mRefSchemaNodesInProgress = Collections.newSetFromMap(new IdentityHashMap<JsonNode, Boolean>());

    public JSONSchemaVisitor(JsonSchemaFactory factory, JsonSchema jsonSchema, SchemaValidatorsConfig schemaValidatorsConfig)
    {
        mFactory = factory;
        mRootJsonSchema = jsonSchema;
        mSchemaValidatorsConfig = schemaValidatorsConfig;
    }

    /**
     * Reads the document only to detect its spec version, using draft 2020-12 when none is
     * detected, then has that version's factory load the schema again from the same URI.
     */
    public JSONSchemaVisitor(URI schemaURI) throws IOException
    {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode schemaNode = mapper.readTree(schemaURI.toURL());
        SpecVersion.VersionFlag versionFlag = SpecVersionDetector.detect(schemaNode);
        mFactory = JsonSchemaFactory.getInstance(versionFlag != null ? versionFlag : SpecVersion.VersionFlag.V202012);
        mSchemaValidatorsConfig = new SchemaValidatorsConfig();
        mRootJsonSchema = mFactory.getSchema(schemaURI, mSchemaValidatorsConfig);
    }

    public void visitSchema()
    {
        visitRootSchema();
    }

    protected void visitRootSchema()
    {
        // Assigned before the hooks run, so startRootSchema overrides already see the root as
        // current.
        mCurrentJsonSchema = mRootJsonSchema;

        startRootSchema(mRootJsonSchema);
        visitSchema(mCurrentJsonSchema);
        endRootSchema();
    }

    protected void visitSchema(JsonSchema schema)
    {
        startSchema(schema);
        visitNodeSchema(schema, null, true);
        endSchema(schema);
    }

    /**
     * Takes the first shape that matches. A $ref is followed and nothing else in that schema is
     * walked; otherwise an object schema walks its properties and an array schema walks its item
     * schema. Any other schema, or an object without properties, adds no hooks. Validators are
     * looked up by schema path plus keyword, so for "#/properties/address" the properties
     * validator key is "#/properties/address/properties". schemaName and rootSchemaNode are not
     * read here.
     */
    protected void visitNodeSchema(JsonSchema jsonSchema, String schemaName, boolean rootSchemaNode)
    {
        JsonNode jsonSchemaNode = jsonSchema.getSchemaNode();

        boolean sarray = isArray(jsonSchemaNode);
        boolean sobject = isObject(jsonSchemaNode);
        Map<String, JsonValidator> validators = jsonSchema.getValidators();
        String schemaPath = jsonSchema.getSchemaPath();
        JsonNode refNode = getNode(jsonSchemaNode, ValidatorTypeCode.REF);

        if(refNode != null)
        {
            String refPath = getValidatorPath(schemaPath, ValidatorTypeCode.REF);
            RefValidator refValidator = (RefValidator)validators.get(refPath);
            // Forces the reference to resolve so that getSchemaRef returns the loaded target.
            refValidator.preloadJsonSchema();
            JsonSchemaRef schemaRef = refValidator.getSchemaRef();
            JsonSchema refSchema = schemaRef.getSchema();
            JsonNode refSchemaNode = refSchema.getSchemaNode();
            // A target that is already being walked further up is not entered again.
            if(!mRefSchemaNodesInProgress.add(refSchemaNode))
            {
                return;
            }
            try
            {
                visitSchema(refSchema);
            }
            finally
            {
                // Removed on every exit, so only ancestors block re-entry. Two sibling properties
                // that point to the same definition are both walked, while a definition that
                // refers back to itself stops at the first repeat.
                mRefSchemaNodesInProgress.remove(refSchemaNode);
            }
        }
        else if(sobject)
        {
            String propertiesPath = getValidatorPath(schemaPath, ValidatorTypeCode.PROPERTIES);
            PropertiesValidator propertiesValidator = (PropertiesValidator)validators.get(propertiesPath);

            // object schema without "properties"
            if(propertiesValidator == null)
            {
                return;
            }

            Map<String, JsonSchema> childSchemas = propertiesValidator.getSchemas();
            for(Map.Entry<String, JsonSchema> childEntry : childSchemas.entrySet())
            {
                String childName = childEntry.getKey();
                JsonSchema childSchema = childEntry.getValue();

                JsonNode childNode = childSchema.getSchemaNode();
                boolean childIsArray = isArray(childNode);
                // multiple is true when the property itself has array type; endNode below receives
                // the enclosing schema node, not the property's node.
                startNode(childName, childNode, childIsArray, false);

                visitNodeSchema(childSchema, childName, false);
                endNode(childName, jsonSchemaNode);
            }
        }
        else if(sarray)
        {
            JsonNode prefixItemsNode = getNode(jsonSchemaNode, ValidatorTypeCode.PREFIX_ITEMS);
            JsonNode itemsNode = getNode(jsonSchemaNode, ValidatorTypeCode.ITEMS);
            JsonSchema itemsSchema;

            // prefixItems is used before items. If the chosen keyword has no validator, there is
            // no item schema and the array adds nothing.
            if(prefixItemsNode != null)
            {
                String prefixItemsPath = getValidatorPath(schemaPath, ValidatorTypeCode.PREFIX_ITEMS);
                PrefixItemsValidator prefixItemsValidator = (PrefixItemsValidator)validators.get(prefixItemsPath);
                itemsSchema = prefixItemsValidator != null ? prefixItemsValidator.getSchema() : null;
            }
            else if(itemsNode != null)
            {
                String itemsPath = getValidatorPath(schemaPath, ValidatorTypeCode.ITEMS);
                ItemsValidator itemsValidator = (ItemsValidator)validators.get(itemsPath);
                itemsSchema = itemsValidator != null ? itemsValidator.getSchema() : null;
            }
            else
            {
                itemsSchema = null;
            }

            if(itemsSchema != null)
            {
                JsonNode itemsSchemaNode = itemsSchema.getSchemaNode();
                boolean itemIsArray = isArray(itemsSchemaNode);
                boolean itemIsObject = isObject(itemsSchemaNode);
                boolean itemIsRef = isRef(itemsSchemaNode);

                // Object and $ref items get no node of their own, so their properties land
                // directly inside the array property's start/end pair. An array of arrays adds one
                // unnamed multiple node for each nested level. Items of any other type, or with
                // neither a type nor a $ref, add nothing.
                if(itemIsObject || itemIsRef)
                {
                    visitNodeSchema(itemsSchema, null, false);
                }
                else if(itemIsArray)
                {
                    startNode(null, jsonSchemaNode, true, false);
                    visitNodeSchema(itemsSchema, null, false);
                    endNode(null, jsonSchemaNode);
                }
            }
        }
    }

    /**
     * Descends only when "properties" exists and is a JSON object; the name argument is not read.
     */
    protected void visitNode(String name, JsonNode node)
    {
        JsonNode propertiesNode = node.get(PROPERTIES);
        if(propertiesNode != null && propertiesNode.isObject())
        {
            visitPropertiesNode(propertiesNode);
        }
    }

    /**
     * multiple is always false because this walk never reads "type". A property with $ref follows
     * the reference instead of its own properties.
     */
    protected void visitPropertiesNode(JsonNode propertiesNode)
    {
        Iterator<Map.Entry<String, JsonNode>> fields = propertiesNode.fields();

        while(fields.hasNext())
        {
            Map.Entry<String, JsonNode> entry = fields.next();
            String name = entry.getKey();
            JsonNode childNode = entry.getValue();
            JsonNode childRef = childNode.get(REF);
            startNode(name, childNode, false, false);
            if(childRef != null)
            {
                visitRefNode(childRef);
            }
            else
            {
                visitNode(PROPERTIES, childNode);
            }
            endNode(name, childNode);
        }
    }

    /**
     * Refs starting with "#" are looked up in the current schema's document. Other text is parsed
     * as a URI and loaded through the factory, and text that is not a valid URI is skipped without
     * a hook.
     */
    protected void visitRefNode(JsonNode refNode)
    {
        String ref = refNode.asText();
        if(ref.startsWith("#"))
        {
            JsonNode refSchemaNode = mCurrentJsonSchema.getRefSchemaNode(ref);
            visitNode(ref, refSchemaNode);
        }
        else
        {
            URI uri;
            try
            {
                uri = new URI(ref);
            }
            catch(URISyntaxException e)
            {
                uri = null;
            }
            if(uri != null)
            {
                JsonSchema prevSchema = mCurrentJsonSchema;
                // The loaded schema becomes current so that "#" refs inside it resolve against
                // that document; finally restores the caller's schema even if a hook throws.
                mCurrentJsonSchema = mFactory.getSchema(uri, mSchemaValidatorsConfig);
                try
                {
                    JsonNode schemaNode = mCurrentJsonSchema.getSchemaNode();
                    visitNode("#", schemaNode);
                }
                finally
                {
                    mCurrentJsonSchema = prevSchema;
                }
            }
        }
    }

    /**
     * The default hooks do nothing. The walk in this class ignores the boolean that the start
     * methods return.
     */
    protected boolean startSchema(JsonSchema schema)
    {
        return true;
    }

    protected void endSchema(JsonSchema schema)
    {
    }

    /**
     * Every call in this class passes rootSchemaNode as false.
     */
    protected boolean startNode(String name, JsonNode node, boolean multiple, boolean rootSchemaNode)
    {
        return true;
    }

    protected void endNode(String name, JsonNode node)
    {
    }

    protected void endRootSchema()
    {
    }

    protected boolean startRootSchema(JsonSchema rootSchema)
    {
        return true;
    }

    protected JsonSchema getRootJsonSchema()
    {
        return mRootJsonSchema;
    }

    protected JsonSchema getCurrentJsonSchema()
    {
        return mCurrentJsonSchema;
    }

    public static JsonNode getNode(JsonNode parent, ValidatorTypeCode code)
    {
        String name = code.getValue();
        JsonNode node = parent.get(name);
        return node;
    }

    /**
     * Returns null when there is no "type" keyword; otherwise the library maps the type value to a
     * JsonType.
     */
    public static JsonType getNodeType(JsonNode node)
    {
        JsonNode typeNode = getNode(node, ValidatorTypeCode.TYPE);
        JsonType type = typeNode != null ? TypeFactory.getSchemaNodeType(typeNode) : null;
        return type;
    }

    public static boolean isArray(JsonNode node)
    {
        JsonType nodeType = getNodeType(node);
        boolean sarray = JsonType.ARRAY == nodeType;
        return sarray;
    }

    public static boolean isRef(JsonNode node)
    {
        JsonNode refNode = getNode(node, ValidatorTypeCode.REF);
        if(refNode != null)
        {
            return true;
        }
        return false;
    }

    /**
     * A node without "type" gives false, but a type value that maps to UNKNOWN counts as an
     * object, so its properties are still walked.
     */
    public static boolean isObject(JsonNode node)
    {
        JsonType nodeType = getNodeType(node);
        boolean sobject = JsonType.OBJECT == nodeType || JsonType.UNKNOWN == nodeType;
        return sobject;
    }

    public static String getValidatorPath(String schemaPath, ValidatorTypeCode code)
    {
        String path = schemaPath + "/" + code.getValue();
        return path;
    }
}
