/*
 * Turns a JSON schema walk into a SourceModel of ELEMENT nodes that is flagged as a JSON source.
 * The base visitor calls startRootSchema, then startNode and endNode for nested schema nodes, then
 * endRootSchema. A stack holds the current parent, so each startNode push must be matched by one
 * endNode pop. An added "root" element always wraps the content, with a multiple "array" element
 * beneath it for an array schema, and at the end the wrapper is dropped again when it holds
 * exactly one non-multiple child.
 */
package de.dorrevia.mtext.workbench.datamapping.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SchemaValidatorsConfig;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModel;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNodeType;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Stack;

public class XMLTemplateJSONSchemaVisitor extends JSONSchemaVisitor
{

	private static final String ROOT_OBJECT_ELEMENT_NAME = "root";
	private static final String ARRAY_ITEM_ELEMENT_NAME = "array";
	private SourceModel mSourceModel;
	private final Stack<SourceModelNode> mParentStack = new Stack<SourceModelNode>();
	private boolean mRootIsArray = false;

	public XMLTemplateJSONSchemaVisitor(JsonSchemaFactory factory, JsonSchema jsonSchema,
			SchemaValidatorsConfig schemaValidatorsConfig)
	{
		super(factory, jsonSchema, schemaValidatorsConfig);
	}

	public XMLTemplateJSONSchemaVisitor(URI schemaURI)
			throws IOException
	{
		super(schemaURI);
	}

	@Override
	public void visitSchema()
	{
		// A new model per visit, so getSourceModel returns null before the first visitSchema and
		// each visit replaces the previous model.
		mSourceModel = new SourceModel(true);
		mSourceModel.setJsonSource(true);
		mRootIsArray = false;
		super.visitSchema();

	}

	public SourceModel getSourceModel()
	{
		return mSourceModel;
	}

	private boolean addNewNode(SourceModelNode xmlTemplateNode)
	{
		boolean result;
		// The first node added becomes the root; every later one is appended under the top of the
		// parent stack.
		if (mSourceModel.getRoot() == null)
		{
			mSourceModel.setRoot(xmlTemplateNode);
			result = true;
		}
		else
		{
			SourceModelNode currentParent = getCurrentParent();
			// A false result from appendChild is passed up so startNode pushes the existing parent
			// instead of the refused node.
			result = currentParent.appendChild(xmlTemplateNode);
		}

		return result;
	}

	private SourceModelNode getCurrentParent()
	{
		return mParentStack.peek();
	}

	public void clear()
	{
		// Needs visitSchema to have run and set a root.
		mSourceModel.getRoot().clearDataRecursive();
	}

	@Override
	protected boolean startRootSchema(JsonSchema jsonSchema)
	{
		JsonNode schemaNode = jsonSchema.getSchemaNode();
		boolean isArray = isArray(schemaNode);

		if (isArray)
		{
			// wrap the array in a root element
			SourceModelNode xmlTemplateNode = new SourceModelNode(ROOT_OBJECT_ELEMENT_NAME, false,
					SourceModelNodeType.ELEMENT);
			addNewNode(xmlTemplateNode);
			// Records on the model that the root element was added and does not come from the
			// schema.
			mSourceModel.setJsonRootElementAdded(true);
			mParentStack.push(xmlTemplateNode);

			// insert the multiple array item element
			mRootIsArray = true;
			// Example: a schema of type array gives root > array (multiple), and the item content
			// is added under "array".
			xmlTemplateNode = new SourceModelNode(ARRAY_ITEM_ELEMENT_NAME, true,
					SourceModelNodeType.ELEMENT);
			addNewNode(xmlTemplateNode);
			mParentStack.push(xmlTemplateNode);
		}
		else
		{
			SourceModelNode xmlTemplateNode = new SourceModelNode(ROOT_OBJECT_ELEMENT_NAME, false,
					SourceModelNodeType.ELEMENT);
			addNewNode(xmlTemplateNode);
			mSourceModel.setJsonRootElementAdded(true);
			mParentStack.push(xmlTemplateNode);
		}

		return true;
	}

	@Override
	protected void endRootSchema()
	{
		if (!mParentStack.isEmpty())
			mParentStack.clear();

		SourceModelNode root = mSourceModel.getRoot();
		String name = root.getName();

		// Example: an object schema whose only property is a non-multiple "order" ends up rooted
		// at "order" with the added-root flag reset; with two properties or a multiple child,
		// "root" stays.
		if (!mRootIsArray && name.equals(ROOT_OBJECT_ELEMENT_NAME))
		{
			List<SourceModelNode> children = root.getChildren();
			if (children.size() == 1)
			{
				SourceModelNode child = children.get(0);
				if (!child.isMultiple())
				{
					// remove 'root' node
					root.removeChild(child);
					mSourceModel.setRoot(child);
					mSourceModel.setJsonRootElementAdded(false);
				}
			}
		}
	}

	@Override
	protected boolean startNode(String name, JsonNode node, boolean multiple, boolean rootSchemaNode)
	{
		if (!rootSchemaNode)
		{
			String nodeName;
			// A multiple node without a name, such as an array item, is named "array".
			if (multiple && StringUtilities.isEmpty(name))
			{
				nodeName = ARRAY_ITEM_ELEMENT_NAME;
			}
			else
			{
				nodeName = name;
			}
			SourceModelNode xmlTemplateNode = new SourceModelNode(nodeName, multiple,
					SourceModelNodeType.ELEMENT);
			boolean newNode = addNewNode(xmlTemplateNode);
			if (newNode)
			{
				mParentStack.push(xmlTemplateNode);
			}
			else
			{
				// The current parent is pushed again so that the matching endNode pop stays
				// balanced.
				mParentStack.push(getCurrentParent());
			}
		}
		else
		{
			// The root schema node's elements were already pushed in startRootSchema, so only a
			// balancing push is needed here.
			mParentStack.push(getCurrentParent());
		}

		return true;
	}

	@Override
	protected void endNode(String name, JsonNode node)
	{
		mParentStack.pop();
	}

}
