package de.dorrevia.mtext.tonic.workbench.common.dialogs.model;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;

import org.eclipse.swt.graphics.Image;

/**
 * TODO: Register as adapter in AdapterManager.getDefault()?
 * TODO: java.beans.PropertyChangeSupport
 * TODO: Something like a fixture() for tests?
 */
public abstract class AbstractDataNodeDialogObject extends DataNodeDialogObjectContainer
{
	private AbstractDataNodeDialogObject mParent;

	public abstract String getName();
	public abstract String getDisplayName();
	public abstract Object getValue();
	public abstract boolean isMultiple();
	public abstract boolean isComputed();
	public abstract boolean isLeaf();
	public abstract boolean isLoopNode();

	// FIXME Reduce API
	public abstract Image getImage();
	public abstract boolean isParamOfEmbeddedModel();
	public abstract boolean hasProvidedValue();
	public abstract String getParamExpression();
	public abstract boolean isOutputSettingsParam();
	public abstract String getOutputSettingsRefParamValue();

	public abstract String getFormattedValue(Language language);

	public abstract AbstractDataNodeDef getDefinition();

	/**
	 * Builds the path from the root down, one segment per ancestor. A node without a parent yields
	 * "$name"; a child of "sales" named "rate" yields "$sales.rate".
	 */
	public String getPath()
	{
		String parentPath;
		if (getParent()!=null) {
			parentPath = getParent().getPath();
		} else {
			parentPath = "";
		}
		String path = DataNodeDialogObjectUtils.appendPath(parentPath, this);
		return path;
	}

	/**
	 * Returns data definition path of the given node starting from the given
	 * parent node. It does not return a data node ID path.
	 *
	 * TODO: Extract to property
	 */
	public abstract String getDefinitionPath(AbstractDataNodeDialogObject toParent);

	/**
	 * This is the segment appendPath uses for this node. Because it reads getName, a subclass that
	 * overrides getName also changes paths and lookups.
	 */
	protected String getPathItem()
	{
		return getName();
	}

	@Override
	public String toString()
	{
		return getName();
	}

	public AbstractDataNodeDialogObject getParent()
	{
		return mParent;
	}

	/**
	 * addChild calls this when the child is added to another node. Children added to a plain
	 * container keep whatever parent they already had.
	 */
	protected void setParent(AbstractDataNodeDialogObject parent)
	{
		mParent = parent;
	}

	public DataType getDataType()
	{
		return getDefinition().getDataType();
	}
}
