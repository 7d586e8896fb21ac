package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.data.DataNodeValueChanged;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.LanguageContext;
import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Constructor;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.expression.IndexedScriptable;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeInstancesDependency;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataNodeValueDependency;
import de.dorrevia.mtext.tonic.data.script.dependencies.DependenciesCollector;
import de.dorrevia.mtext.tonic.data.validation.DataNodeValidation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Scriptable data node object that is used in scripts.
 * 
 */
public class DataNode extends AbstractScriptable implements IndexedScriptable {
	
	/**
	 * Underlying data-layer node; every script function reads from or delegates to it.
	 */
	protected final de.dorrevia.mtext.tonic.data.DataNode mNode;
	/**
	 * Created on first use by getDynamicProperties and dropped by resetDynamicProperties.
	 */
	private Scriptable.Properties mDynamicProperties;

	public DataNode(de.dorrevia.mtext.tonic.data.DataNode node) {
		mNode = node;
	}
	
	@Constructor
	public DataNode(Object... args) {
		// Script constructor: args[0] is the name and args[1] the value, and a missing argument
		// becomes "". A non-String first argument fails the cast.
		String name = args != null && args.length > 0 ? (String)args[0] : "";
		Object value = args != null && args.length > 1 ? args[1] : "";
		// createEmptyNode is overridable and runs during construction, so a subclass override runs
		// before that subclass's own fields are set.
		mNode = createEmptyNode(name, value);
	}

	protected de.dorrevia.mtext.tonic.data.DataNode createEmptyNode(String name, Object value) {
		return de.dorrevia.mtext.tonic.data.DataNode.builder(null).setName(name).setValue(value).build();
	}

	DataNode createAbsent(AbstractDataNodeDef def) {
		// The absent node is placed under this node's absent parent, so a missing child can still
		// be navigated from scripts.
		return de.dorrevia.mtext.tonic.data.DataNode.createAbsent(mNode.getAbsentParent(), def).getScriptable();
	}
	
	public de.dorrevia.mtext.tonic.data.DataNode getNode() { return mNode; }
	
	/**
	 * Returns the name of this node.
	 */
	@Function
	public String _name() {
		return mNode.getName();
	}
	
	public void addInstanceDependency() { addInstanceDependency(this); }
	
	private static void addInstanceDependency(DataNode node) {
		addInstanceDependency(node.mNode);
	}
	
	/**
	 * A dependency is recorded only while a collector is active; otherwise the call does nothing.
	 */
	protected static void addInstanceDependency(de.dorrevia.mtext.tonic.data.DataNode node) {
		DependenciesCollector dependenciesCollector = DependenciesCollector.get();
		if(dependenciesCollector != null) {
			dependenciesCollector.add(new DataNodeInstancesDependency(node));
		}
	}
	
	protected void addValueDependency() {
		addValueDependency(mNode);
	}
	
	protected static void addValueDependency(de.dorrevia.mtext.tonic.data.DataNode node) {
		DependenciesCollector dependenciesCollector = DependenciesCollector.get();
		if(dependenciesCollector != null) {
			dependenciesCollector.add(new DataNodeValueDependency(node));
		}
	}
	
	/**
	 * Returns the number of instances available on this node.
	 */
	@Function
	public int _instanceCount() {
		addInstanceDependency();
		return mNode.getInstanceCount();
	}
	
	/**
	 * Returns whether at least one instance of this node exists when no validation is applied.
	 * <p>
	 * See function _instanceCount().
	 * </p>
	 */
	@Function(name="_hasInstanceNoValidation")
	public boolean _hasInstanceNoValidation() {
		addInstanceDependency();
		// The false argument counts instances without validation being applied.
		return mNode.getInstanceCount(false) > 0;
	}
	
	/**
	 * Returns the index of the instance this node represents.
	 */
	@Function
	public int _instanceIndex() {
		addInstanceDependency();
		return mNode.getInstanceIndex();
	}
	
	/**
	 * Returns the instance of this node with the given index.
	 * 
	 * @param index
	 *            The index of the instance.
	 */
	@Function
	public DataNode _instance(int index) {
		// Passing the definition makes an index with no instance yield an absent node rather than
		// null.
		return getScriptable(mNode.getDefinition(), mNode.getInstanceOrEmpty(index));
	}
	
	/**
	 * Returns true if it is allowed to add more than one instance of this node. Returns false, otherwise.
	 */
	@Function
	public boolean _isMultiple() {
		return getDefinition().isMultiple();
	}
	
	/**
	 * Returns the number of child nodes.
	 */
	@Function
	public int _count() {
		addValueDependency();
		return mNode.getChildCount();
	}
	
	/**
	 * Returns the child node with the given index.
	 * <p>
	 * If there is no child node matching this index, an empty DataNodes instance will be returned.
	 * </p>
	 * 
	 * @param index
	 *            The 0 based index of the child node.
	 */
	@Function
	public DataNode _get(int index) {
		de.dorrevia.mtext.tonic.data.DataNode child = mNode.getChild(index);
		// The definition stays null when no child exists at the index. In that case getScriptable
		// returns null unless getChildOrEmpty supplies a node.
		AbstractDataNodeDef definition = null;
		if(child != null) {
			String name = child.getName();
			definition = getDefinition().getChild(name);
		}
		return getScriptable(definition, mNode.getChildOrEmpty(index));
	}
	
	/**
	 * Returns the parent node of this node.
	 */
	@Function
	public DataNode _parent() {
		// There is no definition here, so a node without a parent yields null instead of an absent
		// node.
		return getScriptable(null, mNode.getParentNode());
	}
	
	/**
	 * Returns the number of instances available on the current definition.
	 * <p>
	 * The function will search for the nearest multiple ascendant to this node. If the current node is multiple itself,
	 * its own instance count is returned.
	 * </p>
	 */
	@Function
	public int _occurrenceCount() {
		// Walks up from this node. The first multiple definition found supplies the count, and the
		// result is 0 if no node in the chain is multiple.
		de.dorrevia.mtext.tonic.data.DataNode current = mNode;
		while(current != null) {
			if(current.getDefinition().isMultiple()) {
				addInstanceDependency();
				return current.getInstanceCount();
			}
			current = current.getParentNode();
		}
		return 0;
	}
	
	/**
	 * Returns an occurrence of the current definition.
	 * <p>
	 * An occurence is the the DataNodes instance of the current definition for a given instance of an ascendant
	 * definition with a multiple modifier.
	 * </p>
	 * <p>
	 * For example:
	 * </p>
	 * 
	 * <pre>
	 * 	resources.document.customer._occurrence(2).address.city
	 * </pre>
	 * <p>
	 * This will return the city within the address of the customer with index 2.
	 * </p>
	 * 
	 * @param index
	 *            The index of the DataNodes under a given multiple definition.
	 */
	@Function
	public DataNode _occurrence(int index) {
		if(getDefinition().isMultiple()) {
			return _instance(index);
		} else {
			de.dorrevia.mtext.tonic.data.DataNode parent = mNode.getParentNode();
			// The path is built root-first from below the multiple ancestor. For city under
			// address under a multiple customer it becomes [address, city], resolved inside
			// customer instance index.
			List<String> path = new LinkedList<>();
			path.add(mNode.getName());
			while(parent != null) {
				if(parent.getDefinition().isMultiple()) {
					addInstanceDependency();
					return getScriptable(mNode.getDefinition(), parent.getInstance(index).getChildByPath(path));
				} else {
					path.add(0, parent.getName());
				}
				parent = parent.getParentNode();
			}
		}
		// Reached only when no ancestor is multiple.
		return null;
	}
	
	/**
	 * Returns the description of the value of this node in the current language.
	 * <p>
	 * This is the value description of the node if present, otherwise the description of the validation value matching
	 * the node value, otherwise the formatted value.
	 * </p>
	 */
	@Function
	public String _valueDescription() {
		addValueDependency();
		// An explicit value description takes precedence over validation values.
		if(mNode.getValueDescription() != null){
			return mNode.getValueDescription().getValue(LanguageContext.get());
		} else {
			Language language = LanguageContext.get();
			ValidationValue[] values = DataNodeValidation.findValidationValues(mNode, false, null);
			Object nodeValue = mNode.getValue();
			if(values != null) {
				for(ValidationValue val : values) {
					Object validationValue = val.getValue(language); 
					// Validation values are matched with equals against the raw node value. A
					// match without a description falls back to the formatted value.
					if(validationValue != null && validationValue.equals(nodeValue)) {
						return val.getDescription() == null ? _toString() : val.getDescription().getValue(language);
					}
				}
			}
			return mNode.formatValue(language);
		}
	}
	
	private DataNode getScriptable(AbstractDataNodeDef def, de.dorrevia.mtext.tonic.data.DataNode node) {
		// An absent node is created only when a definition is known. A null node without a
		// definition yields null.
		return node == null ? (def != null ? createAbsent(def) : null) : node.getScriptable();
	}
	
	@Function
	public Object valueOf() {
		addValueDependency();
		Object value = mNode.getValue();
		// A null value is replaced by a type default, so scripts see false, 0, "" or the epoch
		// Date(0). Other data types stay null.
		if(value == null) {
			switch(mNode.getDefinition().getDataType()) {
			case BOOLEAN:
				value = Boolean.FALSE;
				break;
			case NUMBER:
				value = 0;
				break;
			case TEXT:
				value = "";
				break;
			case DATETIME:
				value = new Date(0);
				break;
			}
		}
		return value;
	}
	
	/**
	 * Returns the formatted value of this node in the current language.
	 */
	@Function(name="toString")
	public String _toString() {
		addValueDependency();
		return mNode.formatValue(LanguageContext.get(), true);
	}
	
	/**
	 * Returns the formatted value of this node in the current language without validation.
	 */
	@Function(name="_toStringNoValidation")
	public String _toStringNoValidation() {
		addValueDependency();
		return mNode.formatValue(LanguageContext.get(), false);
	}
	
	/**
	 * Returns the value of the node without dynamic value validation that may occur when such a validation is attached.
	 * <p>
	 * See valueOf().
	 * </p>
	 */
	@Function(name="_valueOfNoValidation")
	public Object _valueOfNoValidation() {
		addValueDependency();
		return mNode.getValue(false);
	}
	
	/**
	 * Creates a DataNodeList for this node.
	 */
	@Function
	public DataNodeList _createList() {
		return mNode.createList().getScriptable();
	}
	
	/**
	 * Returns whether the value of this node was changed manually by an app user.
	 */
	@Function
	public boolean _isChangedByUser(){
		return mNode.getValueChangedState() == DataNodeValueChanged.MANUALLY;
	}
	
	protected AbstractDataNodeDef getDefinition() {
		// For a reference, the definition of the fully resolved target is used, so _isMultiple,
		// _get and _occurrence follow the target.
		if(mNode instanceof DataNodeRef) {
			return ((DataNodeRef)mNode).getRootResolvedReference().getDefinition();
		}
		return mNode.getDefinition();
	}

	@Override
	public Scriptable.Properties getDynamicProperties() {
		// The cached properties also cache child names and must be reset after a child is added.
		if (mDynamicProperties == null) {
			mDynamicProperties = new DataNodeProperties(mNode);
		}
		return mDynamicProperties;
	}
	
	/**
	 * This method must be called when a child hast been added to this node. This is done when, for example, a new DataNodeList instance
	 * is created and new DataNode instances are added within the script. 
	 */
	public void resetDynamicProperties() {
		mDynamicProperties = null;
	}
	
	@Override
	public String toString() {
		return mNode.toString();
	}
	
	@Override
	public Object getByIndex(int index) {
		// Indexes below 0 or at or beyond _occurrenceCount() yield null without calling
		// _occurrence.
		return index >= 0 && index < _occurrenceCount() ? _occurrence(index) : null;
	}

}
