/*
 * Wraps one data node so that a FreeMarker template can use it as a string, as a hash of its
 * children, as a one-element sequence and as a node it can navigate. Hash lookups either answer
 * the special "@@" keys (name, path, typed value, formatted text, XML markup) or return the
 * children that have the requested name, wrapping each child in a new model. Markup output walks
 * the node tree recursively and indents by depth when pretty printing is on in the registered
 * options. Each time a value is formatted, the part instance path of the owning host is pushed
 * onto the context registry and then popped, so every push must have a matching pop.
 */
package de.dorrevia.mtext.tonic.render.html.ftl;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeParent;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.ListMap;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import freemarker.template.MapKeyValuePairIterator;
import freemarker.template.SimpleCollection;
import freemarker.template.SimpleDate;
import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx2;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNodeModel;
import freemarker.template.TemplateNodeModelEx;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;
import freemarker.template.utility.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A hash used to wrap a {@link DataNode}.
 */
public class DataNodeModel implements TemplateModel, TemplateScalarModel, TemplateHashModelEx2,
		TemplateSequenceModel, TemplateNodeModelEx {
	/**
	 * The data node.
	 */
	private final DataNode mNode;

	public DataNodeModel(DataNode node) {
		super();
		mNode = node;
	}

	/**
	 * The node acts as a sequence holding exactly one element, itself. Any index other than 0
	 * yields null and does not throw.
	 */
	public TemplateModel get(int index) throws TemplateModelException {
		return index == 0 ? this : null;
	}

	public int size() throws TemplateModelException {
		return 1;
	}

	/**
	 * @return the node
	 */
	DataNode getNode() {
		return mNode;
	}

	/**
	 * Keys starting with "@@" are answered by the switch below. Any other key is taken as a child
	 * name.
	 */
	public TemplateModel get(String key) throws TemplateModelException {
		// For the special keys, the path of the node's part instance is pushed first so that
		// nested evaluations see it. The finally block pops it only when it was pushed, even when
		// a case throws.
		if (key.startsWith("@@")) {
			AbstractPartInstance partInstance = TonicDOMUtils.getPartInstance(mNode);
			if (partInstance != null) {
				ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(partInstance));
			}
			try {
				switch (key) {
				case "@@qname":
					return new SimpleScalar(mNode.getPath());
				case "@@local_name":
					return new SimpleScalar(mNode.getName());
				case "@@value":
					return extractValue();
				// Both keys give the node's own formatted value. Children are not included.
				case "@@text":
				case "@@own_text":
					return new SimpleScalar(formatNodeValue(mNode));
				case "@@markup": {
					StringBuilder markup = new StringBuilder();
					formatMarkup(mNode, markup);
					return FreemarkerContextUtil.fromMarkup(markup.toString());
				}
				case "@@nested_markup": {
					// Only the markup of the direct children is concatenated, without this node's
					// own tags. Each child is still indented by its own depth in the tree.
					ListMap<String, DataNode> children = mNode.children(true);
					int childCount = children.size();
					StringBuilder result = new StringBuilder();
					for (int i = 0; i < childCount; i++) {
						formatMarkup(children.get(i), result);
					}
					return FreemarkerContextUtil.fromMarkup(result.toString());
				}
				case "@@start_tag": {
					return FreemarkerContextUtil.fromMarkup("<" + mNode.getName() + ">");
				}
				case "@@end_tag": {
					return FreemarkerContextUtil.fromMarkup("</" + mNode.getName() + ">");
				}
				default: {
					// An unknown "@@" key throws instead of returning null, so a mistyped key
					// fails the template.
					throw new TemplateModelException("Unknown @@ key '" + key + "'");
				}
				}
			} finally {
				if (partInstance != null) {
					ContextRegistry.getInstance().pop(PartInstancePath.class);
				}
			}
		}
		// One match is wrapped directly, no match yields null, and several matches come back as a
		// list model. For example, two children named "item" give a two-element list.
		List<DataNode> result = getChildrenByName(key);
		if (result.size() == 1) {
			return wrap(result.get(0));
		} else if (result.size() == 0) {
			return null;
		} else {
			return new DataNodeListModel(result, false);
		}
	}

	/**
	 * Extract the typed value from the given node.
	 */
	private TemplateModel extractValue() {
		// The declared data type picks the model, not the runtime class of the value. A NUMBER or
		// DATETIME node whose value has the wrong class gives null.
		DataType dataType = mNode.getDefinition().getDataType();
		Object value = mNode.getValue();
		switch (dataType) {
		case TEXT:
			// A null text value becomes the empty string.
			return new SimpleScalar(value == null ? "" : value.toString());
		case NUMBER: {
			if (value instanceof Number) {
				return new SimpleNumber((Number) value);
			} else {
				return null;
			}
		}
		case DATETIME: {
			if (value instanceof Date) {
				AbstractValueFormat outputFormat = mNode.getDefinition().getOutputFormatValue();
				// The value defaults to date-time. A date output format of type DATE or TIME
				// narrows it to that part.
				int datetime = SimpleDate.DATETIME;
				if (outputFormat instanceof DateValueFormat) {
					switch (((DateValueFormat) outputFormat).getType()) {
					case DATE:
						datetime = SimpleDate.DATE;
						break;
					case TIME:
						datetime = SimpleDate.TIME;
						break;
					default:
						break;
					}
				}
				return new SimpleDate((Date) value, datetime);
			} else {
				return null;
			}
		}
		case BOOLEAN: {
			// A value that is not a Boolean is parsed from its string, so "TRUE" gives true, and
			// "yes" or null give false.
			boolean boolValue = false;
			if (value instanceof Boolean) {
				boolValue = (Boolean) value;
			} else if (value != null) {
				boolValue = Boolean.valueOf(value.toString());
			}
			return boolValue ? TemplateBooleanModel.TRUE : TemplateBooleanModel.FALSE;
		}
		default:
			return null;
		}
	}

	/**
	 * Add spaces to the result to pad the output.
	 * 
	 * @param result the result to add spaces to.
	 * @param level the padding level.
	 */
	static void padding(StringBuilder result, int level) {
		// Each level adds four spaces, so level 3 gives 12.
		for (int i = 0; i < level; i++) {
			result.append("    ");
		}
	}

	/**
	 * Format the given data node in XML notation and add the result to 'result'.
	 * 
	 * @param node the node to output.
	 * @param result the container to add the result to.
	 */
	static void formatMarkup(DataNode node, StringBuilder result) {
		// The depth counts the node itself plus each ancestor that is a DataNode. A node whose
		// parent is not a DataNode therefore gets level 1.
		int level = 0;
		DataNodeParent parent = node;
		while (parent instanceof DataNode) {
			level++;
			parent = ((DataNode) parent).getParent();
		}
		// The pretty-print flag is read once from the registry and passed down the recursion.
		formatMarkup(node, result, level, FreemarkerContextUtil.isPrettyPrint());
	}

	/**
	 * Internal method to format the data node in XML notation and add the result to 'result'.
	 * 
	 * @param node the node to output.
	 * @param result the container to add the result to.
	 * @param level the current padding level.
	 * @param prettyPrint if true output will be formatted.
	 */
	static void formatMarkup(DataNode node, StringBuilder result, int level, boolean prettyPrint) {
		// In pretty mode each element starts on a new line indented by its level. Children are
		// written at level + 1.
		if (prettyPrint) {
			result.append('\n');
			padding(result, level);
		}
		String name = node.getName();
		// The value is formatted and then XML-escaped before it is appended.
		String value = StringUtil.XMLEnc(formatNodeValue(node));
		result.append("<");
		result.append(name);
		ListMap<String, DataNode> children = node.children(true);
		int childCount = children.size();
		// An element with neither children nor text is written self-closing, for example <a/>.
		if (childCount != 0 || !value.isEmpty()) {
			result.append(">");
			for (int i = 0; i < childCount; i++) {
				formatMarkup(children.get(i), result, level + 1, prettyPrint);
			}
			// When there are both children and text, the text follows the children. The closing
			// tag gets its own indented line only when there is no text.
			if (!value.isEmpty()) {
				result.append(value);
			} else if (prettyPrint) {
				result.append('\n');
				padding(result, level);
			}
			result.append("</");
			result.append(name);
			result.append(">");
		} else {
			result.append("/>");
		}
	}

	/**
	 * A wrapped node is never reported as empty, even when it has no children.
	 */
	public boolean isEmpty() throws TemplateModelException {
		return false;
	}

	@Override
	public String getAsString() throws TemplateModelException {
		// String conversion yields the same formatted value as "@@text".
		return formatNodeValue(mNode);
	}

	/**
	 * Format a data node's value
	 * 
	 * @param node the node to format.
	 * @return the formatted value.
	 */
	private static String formatNodeValue(DataNode node) {
		// set up path for nested evaluations
		AbstractPartInstance instance = null;
		// The host of the node's container decides the path. A part instance is used directly,
		// output settings contribute their parent part, and any other host pushes nothing.
		DataContainer dataContainer = node.getDataContainer();
		if (dataContainer != null) {
			DataContainer.Host host = dataContainer.getHost();
			if (host instanceof AbstractPartInstance) {
				instance = (AbstractPartInstance) host;
			} else if (host instanceof OutputSettingsInstance) {
				instance = ((OutputSettingsInstance) host).getParent();
			}
		}
		if (instance != null) {
			ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(instance));
		}
		try {
			// The value is formatted for the current language context. The finally block pops only
			// what was pushed, even if formatting throws.
			return node.formatValue(LanguageContext.get());
		} finally {
			if (instance != null) {
				ContextRegistry.getInstance().pop(PartInstancePath.class);
			}
		}
	}

	/**
	 * Wraps the given node in a new DataNodeModel.
	 */
	public static DataNodeModel wrap(DataNode node) {
		// Every call creates a new model, so two wraps of the same node are distinct objects.
		return new DataNodeModel(node);
	}

	@Override
	public TemplateNodeModel getParentNode() throws TemplateModelException {
		// Only a DataNode parent is exposed. Otherwise null is returned, which ends upward
		// navigation.
		DataNodeParent parent = mNode.getParent();
		return parent instanceof DataNode ? wrap((DataNode) parent) : null;
	}

	@Override
	public TemplateSequenceModel getChildNodes() throws TemplateModelException {
		return new DataNodeListModel(getChildrenByName("*"), false);
	}

	/**
	 * Fetch a list with all child nodes with the given name. A child node name of '*' returns all children.
	 * 
	 * @param name the name of the node.
	 * @return the list of nodes.
	 */
	List<DataNode> getChildrenByName(String name) {
		// A new list is built on each call. "*" takes all children in order; otherwise only exact,
		// case-sensitive name matches are taken. No match gives an empty list.
		List<DataNode> nodes = new ArrayList<>();
		ListMap<String, DataNode> children = mNode.children(true);
		if ("*".equals(name)) {
			int childCount = children.size();
			for (int i = 0; i < childCount; i++) {
				nodes.add(children.get(i));
			}
			return nodes;
		} else {
			int childCount = children.size();
			for (int i = 0; i < childCount; i++) {
				DataNode n = children.get(i);
				if (name.equals(n.getName())) {
					nodes.add(n);
				}
			}
		}
		return nodes;
	}

	@Override
	public String getNodeName() throws TemplateModelException {
		return mNode.getName();
	}

	@Override
	public String getNodeType() throws TemplateModelException {
		return "data";
	}

	@Override
	public String getNodeNamespace() throws TemplateModelException {
		return "urn:dorrevia:mtext:tonic:data";
	}

	@Override
	public TemplateNodeModelEx getPreviousSibling() throws TemplateModelException {
		// The node is located by identity (==) among its parent's children. The first child, a
		// node that is not found, or a parent that is not a DataNode all give null.
		DataNodeParent parent = mNode.getParent();
		if (parent instanceof DataNode) {
			ListMap<String, DataNode> children = ((DataNode) parent).children(true);
			int size = children.size();
			for (int i = 0; i < size; i++) {
				if (children.get(i) == mNode) {
					return i > 0 ? wrap(children.get(i - 1)) : null;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	@Override
	public TemplateNodeModelEx getNextSibling() throws TemplateModelException {
		// The same identity scan is used. The last child gives null; for example, index 2 of 3
		// children has no next sibling.
		DataNodeParent parent = mNode.getParent();
		if (parent instanceof DataNode) {
			ListMap<String, DataNode> children = ((DataNode) parent).children(true);
			int size = children.size();
			for (int i = 0; i < size; i++) {
				if (children.get(i) == mNode) {
					return i + 1 < size ? wrap(children.get(i + 1)) : null;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	@Override
	public TemplateCollectionModel keys() throws TemplateModelException {
		// The linked set keeps the order of first appearance and collapses repeated names, so
		// children a, b, a give the keys a, b.
		HashSet<String> keys = new LinkedHashSet<>();
		ListMap<String, DataNode> children = mNode.children(true);
		for (DataNode k : children) {
			keys.add(k.getName());
		}
		return new SimpleCollection(keys, DataNodeListModel.NODE_WRAPPER);
	}

	@Override
	public TemplateCollectionModel values() throws TemplateModelException {
		// Values follow createChildMap, so a repeated name yields one list entry rather than one
		// entry per child.
		return new SimpleCollection(createChildMap().values(), DataNodeListModel.NODE_WRAPPER);
	}

	@Override
	public TemplateHashModelEx2.KeyValuePairIterator keyValuePairIterator() throws TemplateModelException {
		return new MapKeyValuePairIterator(createChildMap(), DataNodeListModel.NODE_WRAPPER);
	}

	/**
	 * Create a map with all child elements. If the multiple children with same key are available an entry of type
	 * <code>java.util.List</code> will be added to the result.
	 * 
	 * @return the map with all children.
	 */
	private HashMap<String, Object> createChildMap() {
		// Entries are in the order of the first child with each name. children.get(key) collects
		// every child with that name; a single child is stored as the node itself, several as the
		// list.
		HashMap<String, Object> result = new LinkedHashMap<>();
		ListMap<String, DataNode> children = mNode.children(true);
		for (DataNode k : children) {
			String key = k.getName();
			// Later children with a name already handled are skipped, because their entry already
			// holds them.
			if (!result.containsKey(key)) {
				List<DataNode> kid = children.get(key);
				if (kid.size() == 1) {
					result.put(key, kid.get(0));
				} else {
					result.put(key, kid);
				}
			}
		}
		return result;
	}
}
