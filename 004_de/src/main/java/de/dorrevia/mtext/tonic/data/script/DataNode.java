/*
 * Wraps a data-package tree node as a script object whose functions read its name, value,
 * instances, children, parent and occurrences. Most reading functions first record an instance or
 * value dependency with the collector from DependenciesCollector.get(), if one is active, so the
 * caller can see which nodes a script read. Lookups that find no node return an absent placeholder
 * when a definition is known, and null otherwise (see getScriptable). Dynamic properties are built
 * on first request and cached until resetDynamicProperties clears them.
 */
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

public class DataNode extends AbstractScriptable implements IndexedScriptable {
	/**
	 * The wrapped tree node, named fully qualified because this class shadows its simple name.
	 * Every function reads or navigates through it.
	 */
	protected final de.dorrevia.mtext.tonic.data.DataNode mNode;
	/**
	 * Cache for getDynamicProperties. It is null until first use and again after
	 * resetDynamicProperties.
	 */
	private Scriptable.Properties mDynamicProperties;

	public DataNode(de.dorrevia.mtext.tonic.data.DataNode node) {
		mNode= node;
	}

	@Constructor
	public DataNode(Object... args) {
		// Script arguments are positional: the first is the name and the second the value. A
		// missing argument becomes an empty string, and a first argument that is not a String
		// fails the cast.
		String name= (args == null || args.length <= 0) ? "" : (String) args[0];
		Object value= (args == null || args.length <= 1) ? "" : args[1];
		mNode= createEmptyNode(name, value);
	}

	protected de.dorrevia.mtext.tonic.data.DataNode createEmptyNode(String name, Object value) {
		// A null builder parent gives a detached node with no definition tied to a tree.
		return de.dorrevia.mtext.tonic.data.DataNode.builder(null).setName(name).setValue(value).build();
	}

	DataNode createAbsent(AbstractDataNodeDef def) {
		// The placeholder hangs off this node's absent parent and carries the given definition, so
		// scripts can still navigate a node that has no instance.
		return de.dorrevia.mtext.tonic.data.DataNode.createAbsent(mNode.getAbsentParent(), def).getScriptable();
	}

	public de.dorrevia.mtext.tonic.data.DataNode getNode() {
		return mNode;
	}

	@Function
	public String _name() {
		return mNode.getName();
	}

	public void addInstanceDependency() {
		addInstanceDependency(this);
	}

	private static void addInstanceDependency(DataNode node) {
		addInstanceDependency(node.mNode);
	}

	protected static void addInstanceDependency(de.dorrevia.mtext.tonic.data.DataNode node) {
		// Without an active collector no dependency is recorded, and the function still returns
		// normally.
		DependenciesCollector dependenciesCollector= DependenciesCollector.get();
		if (dependenciesCollector != null)
			dependenciesCollector.add(new DataNodeInstancesDependency(node));
	}

	protected void addValueDependency() {
		addValueDependency(mNode);
	}

	protected static void addValueDependency(de.dorrevia.mtext.tonic.data.DataNode node) {
		DependenciesCollector dependenciesCollector= DependenciesCollector.get();
		if (dependenciesCollector != null)
			dependenciesCollector.add(new DataNodeValueDependency(node));
	}

	@Function
	public int _instanceCount() {
		addInstanceDependency();
		return mNode.getInstanceCount();
	}

	@Function(name="_hasInstanceNoValidation")
	public boolean _hasInstanceNoValidation() {
		addInstanceDependency();
		// Passes false to the count, unlike _instanceCount, so this check goes through the count
		// variant that takes the flag.
		if (mNode.getInstanceCount(false) > 0)
			return true;
		else
			return false;
	}

	@Function
	public int _instanceIndex() {
		addInstanceDependency();
		return mNode.getInstanceIndex();
	}

	@Function
	public DataNode _instance(int index) {
		return getScriptable(mNode.getDefinition(), mNode.getInstanceOrEmpty(index));
	}

	@Function
	public boolean _isMultiple() {
		return getDefinition().isMultiple();
	}

	@Function
	public int _count() {
		addValueDependency();
		return mNode.getChildCount();
	}

	@Function
	public DataNode _get(int index) {
		// The child is read here only to find its name, and so its definition. With no child the
		// definition stays null, and a missing entry then yields null rather than an absent node.
		de.dorrevia.mtext.tonic.data.DataNode child= mNode.getChild(index);
		AbstractDataNodeDef definition= null;
		if (child != null) {
			String name= child.getName();
			definition= getDefinition().getChild(name);
		}
		return getScriptable(definition, mNode.getChildOrEmpty(index));
	}

	@Function
	public DataNode _parent() {
		return getScriptable(null, mNode.getParentNode());
	}

	@Function
	public int _occurrenceCount() {
		// Climbs from this node upward to the first node whose definition is multiple and returns
		// that node's instance count, or 0 if none is found. For example, a node under a multiple
		// parent with 3 instances gives 3. The dependency is recorded on this node, not on the
		// ancestor.
		for (de.dorrevia.mtext.tonic.data.DataNode current= mNode; current != null; current= current.getParentNode()) {
			if (current.getDefinition().isMultiple()) {
				addInstanceDependency();
				return current.getInstanceCount();
			}
		}

		return 0;
	}

	@Function
	public DataNode _occurrence(int index) {
		if (getDefinition().isMultiple())
			return _instance(index);

		de.dorrevia.mtext.tonic.data.DataNode parent= mNode.getParentNode();
		// Collects names from this node up to the multiple ancestor so the same relative path can
		// be followed inside another instance. For c under b under multiple a, the path grows from
		// [c] to [b, c], and the result is instance index of a, then b, then c. With no multiple
		// ancestor the result is null.
		List<String> path= new LinkedList<String>();
		path.add(mNode.getName());
		while (parent != null) {
			if (parent.getDefinition().isMultiple()) {
				addInstanceDependency();
				return getScriptable(mNode.getDefinition(),
					parent.getInstance(index).getChildByPath(path));
			}
			path.add(0, parent.getName());
			parent= parent.getParentNode();
		}
		return null;
	}

	@Function
	public String _valueDescription() {
		addValueDependency();
		// Order of precedence: the node's own value description, then the description of the first
		// validation value equal to the node value (or the formatted string if that entry has
		// none), and finally the formatted value.
		if (mNode.getValueDescription() != null) {
			return mNode.getValueDescription().getValue(LanguageContext.get());
		}
		else {
			Language language= LanguageContext.get();
			ValidationValue[] values= DataNodeValidation.findValidationValues(
				mNode, false, null);
			Object nodeValue= mNode.getValue();
			if (values != null) {
				for (ValidationValue val: values) {
					Object validationValue= val.getValue(language);
					// Entries whose language-specific value is null never match. Matching uses
					// equals against the raw node value.
					if (validationValue == null || !validationValue.equals(nodeValue))
						continue;
					else
						return val.getDescription() == null
							? _toString() : val.getDescription().getValue(language);
				}
			}
			return mNode.formatValue(language);
		}
	}

	private DataNode getScriptable(
		final AbstractDataNodeDef def, final de.dorrevia.mtext.tonic.data.DataNode node
	) {
		// An existing node returns its own scriptable. A missing one becomes an absent placeholder
		// only when a definition is known, and null otherwise.
		return node == null ? (def != null ? createAbsent(def) : null) : node.getScriptable();
	}

	@Function
	public Object valueOf() {
		addValueDependency();
		Object value= mNode.getValue();
		// A null value is replaced by the data type's default: "" for TEXT, 0 for NUMBER, the
		// epoch Date for DATETIME, and false for BOOLEAN. Any other type keeps null.
		if (value == null) {
			switch (mNode.getDefinition().getDataType()) {
				case TEXT:
					value= "";
					break;
				case NUMBER:
					value= Integer.valueOf(0);
					break;
				case DATETIME:
					value= new Date(0);
					break;
				case BOOLEAN:
					value= Boolean.valueOf(false);
					break;
			}
		}

		return value;
	}

	@Function(name="toString")
	public String _toString() {
		addValueDependency();
		// The true flag here is the difference from _toStringNoValidation, which passes false.
		return mNode.formatValue(LanguageContext.get(), true);
	}

	@Function(name="_toStringNoValidation")
	public String _toStringNoValidation() {
		addValueDependency();
		return mNode.formatValue(LanguageContext.get(), false);
	}

	@Function(name="_valueOfNoValidation")
	public Object _valueOfNoValidation() {
		addValueDependency();
		return mNode.getValue(false);
	}

	@Function
	public DataNodeList _createList() {
		return mNode.createList().getScriptable();
	}

	@Function
	public boolean _isChangedByUser() {
		if (mNode.getValueChangedState() == DataNodeValueChanged.MANUALLY)
			return true;
		else
			return false;
	}

	protected AbstractDataNodeDef getDefinition() {
		// For references the root resolved target's definition is used, so isMultiple, child
		// lookups and _occurrence follow the referenced node's definition.
		if (mNode instanceof DataNodeRef)
			return ((DataNodeRef) mNode).getRootResolvedReference().getDefinition();

		return mNode.getDefinition();
	}

	@Override
	public Scriptable.Properties getDynamicProperties() {
		if (mDynamicProperties == null)
			mDynamicProperties= new DataNodeProperties(mNode);

		return mDynamicProperties;
	}

	public void resetDynamicProperties() {
		mDynamicProperties= null;
	}

	@Override
	public String toString() {
		return mNode.toString();
	}

	@Override
	public Object getByIndex(int index) {
		// Out-of-range indices give null instead of reaching _occurrence. Both calls record an
		// instance dependency.
		return (index < 0 || index >= _occurrenceCount()) ? null : _occurrence(index);
	}
}
