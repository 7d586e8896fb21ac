/*
 * Presents one data definition as a dialog tree node with no data behind it: name, multiplicity,
 * computed and leaf flags and the image come from the wrapped AbstractDataNodeDef, while every
 * value-related accessor answers null or false. Nodes are linked into trees through the inherited
 * addChild, and getDefinitionPath walks those parent links upward to build a "$a.b.c" style path.
 */
package de.dorrevia.mtext.tonic.workbench.common.dialogs.model;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;

import org.eclipse.swt.graphics.Image;

/**
 * TODO: Convert this class into interface? How does this affect DataNodeDef.isXXX() vs
 * DataNode.isYYY()?
 *
 */
public class DataNodeDefDialogObject extends AbstractDataNodeDialogObject
{
	/**
	 * Set once in the constructor; every delegating accessor reads it.
	 */
	private AbstractDataNodeDef mDefinition;

	public DataNodeDefDialogObject(AbstractDataNodeDef definition)
	{
		mDefinition = definition;
	}

	@Override
	public String getName()
	{
		return mDefinition.getName();
	}

	@Override
	public String getDisplayName()
	{
		return getName();
	}

	@Override
	public Object getValue()
	{
		return null;
	}

	@Override
	public boolean isMultiple()
	{
		return mDefinition.isMultiple();
	}

	@Override
	public Image getImage()
	{
		return TonicWorkbenchCommonUtils.getImage(mDefinition);
	}

	@Override
	public boolean isParamOfEmbeddedModel()
	{
		return false;
	}

	@Override
	public boolean hasProvidedValue()
	{
		return false;
	}

	@Override
	public String getParamExpression()
	{
		return null;
	}

	@Override
	public boolean isOutputSettingsParam()
	{
		return false;
	}

	@Override
	public String getOutputSettingsRefParamValue()
	{
		return null;
	}

	@Override
	public String getFormattedValue(Language language)
	{
		return null;
	}

	@Override
	public boolean isComputed()
	{
		return mDefinition.isComputed();
	}

	@Override
	public boolean isLeaf()
	{
		return mDefinition.isLeaf();
	}

	@Override
	public AbstractDataNodeDef getDefinition()
	{
		return mDefinition;
	}

	/**
	 * Recurses through parents until it reaches toParent, which then starts the path; with null,
	 * or a toParent that is not an ancestor, the walk runs to the root. For city under address
	 * under customer, toParent address gives "$address.city" and null gives
	 * "$customer.address.city". The cast requires every ancestor to be a DataNodeDefDialogObject.
	 */
	protected String doGetPath(DataNodeDefDialogObject toParent)
	{
		String parentPath = "";
		if (getParent()!=null && (toParent==null || !toParent.equals(this))) {
			parentPath = ((DataNodeDefDialogObject) getParent()).doGetPath(toParent);
		}
		String name = getName();
		String path = Utils.isEmpty(parentPath) ? "$"+name : parentPath+"."+getName();
		return path;
	}

	@Override
	public String getDefinitionPath(AbstractDataNodeDialogObject toParent)
	{
		return doGetPath((DataNodeDefDialogObject) toParent);
	}

	/**
	 * Only DataNodeDef definitions can report a loop node; other definition kinds give false.
	 */
	@Override
	public boolean isLoopNode()
	{
		AbstractDataNodeDef definition = getDefinition();
		if (definition instanceof DataNodeDef) {
			DataNodeDef def = (DataNodeDef) definition;
			return def.isLoopNode();
		}
		return false;
	}
}
