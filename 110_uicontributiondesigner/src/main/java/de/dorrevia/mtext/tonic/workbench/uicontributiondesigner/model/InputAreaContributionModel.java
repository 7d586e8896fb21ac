/*
 * Base model for input area contributions such as fields and groups. It exposes a title and builds
 * a path-like element ID from the GEF edit part hierarchy. The part is found through a
 * UIContributionPartFactory listener, and each level is named by type and child index.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelListener;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.FieldPart;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.GroupPart;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.UIContributionPartFactory;

import org.eclipse.gef.EditPart;

public abstract class InputAreaContributionModel<T extends InputAreaContributionModel>
		extends AbstractUIContributionModel<T> implements BasicModel.IHasElementId
{
	public InputAreaContributionModel(InputAreaContributionProperties properties)
	{
		super(properties);
	}

	public Localizable getTitle()
	{
		return get(InputAreaContributionProperties.TITLE);
	}

	/**
	 * Same walk as in GuideContributionModel, but with Field and Group names and no tree-position
	 * prefix. Example: a Field at index 2 in a Group at index 0 gives leaf "Field@2" and result
	 * "/Group@0". When the next part up is neither type, the catch returns "Field@2/Group@0".
	 */
	public String getElementId()
	{
		// First try to get relative name to contained in UIContribution
		StringBuilder result = new StringBuilder();

		String leaf = null;

		try
		{
			for (ModelListener modelListener : getListeners())
			{
				if (modelListener instanceof UIContributionPartFactory.ModelChangeListener)
				{
					UIContributionPartFactory.ModelChangeListener modelChangeListener =
							(UIContributionPartFactory.ModelChangeListener) modelListener;
					EditPart ap = modelChangeListener.getPart();

					int index = 0;
					// The part without a parent is never named.
					while (ap.getParent() != null)
					{
						int indexOf = ap.getParent().getChildren().indexOf(ap);
						if (index == 0)
						{
							leaf = getName(ap, indexOf);
						}
						else
						{
							// Each ancestor name is appended after a "/", going from child to
							// parent.
							result = new StringBuilder(result.toString() + "/" + getName(ap, indexOf));
						}

						ap = ap.getParent();
						index++;
					}
				}
			}
		}
		catch (BasicModel.NotDefinedPartException e)
		{
			// Returns right away, putting the leaf before the ancestor names, whose leading "/" is
			// stripped by substring(1).
			return result.length() > 0 ? (leaf + "/" + result.substring(1)) : leaf;
		}

		// Reached only when every named part was a Field or Group, so the string holds only the
		// ancestor names, each with a leading "/".
		return result.toString();
	}

	/**
	 * Any part type other than FieldPart or GroupPart throws NotDefinedPartException, which stops
	 * the walk in getElementId.
	 */
	private String getName(EditPart ap, int index) throws BasicModel.NotDefinedPartException
	{
		if (ap instanceof FieldPart)
		{
			return "Field@" + index;
		}
		else if (ap instanceof GroupPart)
		{
			return "Group@" + index;
		}

		throw new BasicModel.NotDefinedPartException();
	}
}
