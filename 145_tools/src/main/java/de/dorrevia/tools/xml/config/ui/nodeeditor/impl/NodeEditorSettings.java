/*
 * Exposes the editor configuration of one XML node by reading it from the node's base declaration
 * and its GUI info, taken from the tree declaration given at construction. An optional parameter
 * prefix, set after construction, scopes editor parameters: single-parameter lookups prepend
 * "prefix:" to the name, while the bulk lookup keeps only prefixed keys and strips the prefix from
 * them. Labels fall back from a generated default label to the editor label. Instances order by
 * the numeric GUI position of their declarations and can be shallow-copied with clone.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.model.IAttributeDeclaration;
import de.dorrevia.tools.xml.model.INodeDeclaration;
import de.dorrevia.tools.xml.model.INodeGuiInfo;
import de.dorrevia.tools.xml.model.ITreeNodeDeclaration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Implementation of {@link INodeEditorSettings} based on {@link INodeDeclaration}.
 */
public class NodeEditorSettings implements INodeEditorSettings, Cloneable {
	/**
	 * Node declaration of this editors settings.
	 */
	private INodeDeclaration mNodeDeclaration;
	/**
	 * the tree node declaration (without optional refs, parent in tree).
	 */
	private ITreeNodeDeclaration mTreeNodeDeclaration;
	/**
	 * Holds the editor parameters prefix (e.g. node name).
	 */
	private String mEditorParametersPrefix;
	
	/**
	 * Create an instance of this class connected to the given base node declaration.
	 * @param aTreeNodeDeclaration the tree node declaration (without optional refs, parent in tree)
	 */
	public NodeEditorSettings(ITreeNodeDeclaration aTreeNodeDeclaration) {
		// The tree declaration is kept for reaching the parent declaration later, and the base
		// declaration derived from it backs every other getter, so the argument must not be null.
		this.mTreeNodeDeclaration = aTreeNodeDeclaration;
		this.mNodeDeclaration = aTreeNodeDeclaration.getBaseNodeDeclaration();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEditorId() {
		String editorId = this.mNodeDeclaration.getGuiInfo().getEditorId();
		return editorId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEditorParamValue(String paramName) {
		// Routed through getParamName so that a set prefix scopes the lookup; the next two lookups
		// do the same.
		paramName = this.getParamName(paramName);
		String editorParamValue = this.mNodeDeclaration.getGuiInfo().getEditorParamValue(paramName);
		return editorParamValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEditorParamValue(String paramName, Node contextNode) {
		paramName = this.getParamName(paramName);
		String editorParamValue = this.mNodeDeclaration.getGuiInfo().getEditorParamValue(paramName, contextNode);
		return editorParamValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public INodeGuiInfo.IEditorParam getEditorParam(String paramName) {
		paramName = this.getParamName(paramName);
		return this.mNodeDeclaration.getGuiInfo().getEditorParam(paramName);
	}

	/**
	 * Return the full parameter name including a prefix if present.
	 * @param paramName
	 */
	private String getParamName(String paramName) {
		// A null or empty prefix leaves the name unchanged; otherwise prefix "grid" turns "width"
		// into "grid:width".
		if (StringUtilities.isEmpty(this.mEditorParametersPrefix) == false) {
			paramName = this.mEditorParametersPrefix+":"+paramName;
		}
		return paramName;
	}
	
	/**
	 * Return all editor parameter for this node editor.
	 */
	@Override
	public Map<String, String> getEditorParamValues() {
		Map<String, String> editorParamValues = this.mNodeDeclaration.getGuiInfo().getEditorParamValues();
		Map<String, String> result;
		// With a prefix, only keys starting with "prefix:" are kept, under their stripped names:
		// for prefix "grid", {grid:width=3, height=5} becomes {width=3}. Without a prefix, the map
		// from the GUI info is returned as obtained.
		if (StringUtilities.isEmpty(this.mEditorParametersPrefix) == false) {
			String start = this.mEditorParametersPrefix+":";
			Map<String, String> newEditorParamValue = new HashMap<String, String>(editorParamValues.size());
			for (Iterator<Map.Entry<String, String>> it = editorParamValues.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				if (key.startsWith(start) == true) {
					String newKey = key.substring(start.length());
					String value = entry.getValue();
					newEditorParamValue.put(newKey, value);
				}
			}
			result = newEditorParamValue;
		} else {
			result = editorParamValues;
		}
		return result;
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDefaultValue() {
		String defaultValue = this.mNodeDeclaration.getDefaultValue();
		return defaultValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLabelText() {
		return getEditorLabelText();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTooltipText() {
		INodeGuiInfo guiInfo = this.mNodeDeclaration.getGuiInfo();
		String label = guiInfo.getToolTipText(null);
		return label;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTooltipHtmlText() {
		INodeGuiInfo guiInfo = this.mNodeDeclaration.getGuiInfo();
		String label = guiInfo.getToolTipHtmlText(null);
		return label;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isFixed() {
		return this.mNodeDeclaration.isFixed();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRequired() {
		return this.mNodeDeclaration.isRequired();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSectionName() {
		INodeGuiInfo guiInfo = this.mNodeDeclaration.getGuiInfo();
		String sectionName = guiInfo.getSectionName();
		return sectionName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public INodeDeclaration getNodeDeclaration() {
		return this.mNodeDeclaration;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasValue() {
		boolean hasValue = this.mNodeDeclaration.hasValue();
		return hasValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public INodeDeclaration getParentNodeDeclaration() {
		// Without a tree declaration there is no parent to reach, so null is returned.
		if (this.mTreeNodeDeclaration == null) {
			return null;
		}
		ITreeNodeDeclaration parent = this.mTreeNodeDeclaration.getParent();
		return parent.getBaseNodeDeclaration();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasEditor() {
		// An editor is needed when the node carries a value or names an editor id; only a
		// valueless node with an empty editor id gets none.
		boolean empty = StringUtilities.isEmpty(this.getEditorId());
		if (this.hasValue() == false && empty == true) {
			return false;
		}
		return true;
	}

	/**
	 * Return the label text.
	 * @return the label text.
	 */
	@Override
	public String getEditorLabelText() {
		INodeGuiInfo guiInfo = this.mNodeDeclaration.getGuiInfo();
		String result = null;
		// For default GUI info a generated label is requested; an attribute passes the name of its
		// parent element from the tree as owner, any other node passes null.
		if (guiInfo.isDefault() == true) {
			String owner;
			if (this.mNodeDeclaration instanceof IAttributeDeclaration) {
				INodeDeclaration parent = this.mTreeNodeDeclaration.getParent().getBaseNodeDeclaration();
				owner = parent.getName();
			} else {
				owner = null;
			}
			result = guiInfo.getDefaultLabel(owner);
		}
		// An empty or missing default label falls back to the editor label.
		if (StringUtilities.isEmpty(result) == true) {
			result = guiInfo.getEditorLabel(null);
		}
		return result;	
	}
	
	/*
	 *  --------------------- from Object
	 */
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "NodeEditorSettings ("+this.mNodeDeclaration.getName()+")";
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object clone() {
		try {
			// Object.clone makes a shallow copy, so the copy shares both declarations and the
			// prefix string with this instance.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// should not happen!
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public String getEditorParametersPrefix() {
		return this.mEditorParametersPrefix;
	}

	@Override
	public void setEditorParametersPrefix(String prefix) {
		this.mEditorParametersPrefix = prefix;
	}
	
	/**
	 * Compare sorting field position from node declaration.
	 */
	@Override
	public int compareTo(INodeEditorSettings o) {
		INodeDeclaration currentNodeDec = this.getNodeDeclaration();
		INodeDeclaration compareNodeDec = o.getNodeDeclaration();
		
		// Positions are parsed as decimal integers and subtracted, giving ascending order:
		// positions 3 and 7 yield -4. If either declaration is null, the two compare as equal.
		if(currentNodeDec != null && compareNodeDec != null) {
			int currentPos = Integer.parseInt(currentNodeDec.getGuiInfo().getPosition());
			int comparePos = Integer.parseInt(compareNodeDec.getGuiInfo().getPosition());
			return (currentPos - comparePos);
		}
		
		return 0;
	}
}
