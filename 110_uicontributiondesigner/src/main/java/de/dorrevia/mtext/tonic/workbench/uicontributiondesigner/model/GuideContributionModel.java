/*
 * Base model for guide contributions: folders, action links and content links. Each instance
 * starts with an empty GUIDECONTRIBUTIONS child list and exposes its title and hint. getElementId
 * builds a path-like identifier by walking the GEF edit part attached through a
 * UIContributionPartFactory listener up through its parents. Each part is named by type and index,
 * and the path is prefixed with the tree position of the enclosing UIContribution when one is
 * found.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.workbench.core.property.AbstractProperties;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelListener;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.ActionLinkPart;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.ContentLinkPart;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.GuideFolderPart;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.UIContributionPartFactory;

import java.util.ArrayList;

import org.eclipse.gef.EditPart;

public abstract class GuideContributionModel<T extends GuideContributionModel> extends AbstractUIContributionModel<T>
		implements BasicModel.IHasElementId
{
	/**
	 * The subclass set override runs during this call, before the subclass constructor body.
	 */
	protected GuideContributionModel(AbstractProperties properties)
	{
		super(properties);

		set(GuideContributionProperties.GUIDECONTRIBUTIONS, new ArrayList());
	}

	public Localizable getTitle()
	{
		return get(GuideContributionProperties.TITLE);
	}

	public Localizable getHint()
	{
		return get(GuideContributionProperties.HINT);
	}

	/**
	 * Walks from the part up its parents, naming each level as "Type@index". The first name
	 * becomes the leaf; the others are appended with a leading "/". Example: a ContentLink at
	 * index 1 in a GuideFolder at index 0 gives leaf "ContentLink@1" and result "/GuideFolder@0".
	 * If the next part up is not a guide type, getName throws and the catch turns this into
	 * "ContentLink@1/GuideFolder@0".
	 */
	public String getElementId()
	{
		// First try to get relative name to contained in UIContribution
		StringBuilder result = new StringBuilder();

		String leaf = null;
		EditPart ap = null;
		try
		{
			for (ModelListener modelListener : getListeners())
			{
				if (modelListener instanceof UIContributionPartFactory.ModelChangeListener)
				{
					UIContributionPartFactory.ModelChangeListener modelChangeListener =
							(UIContributionPartFactory.ModelChangeListener) modelListener;
					ap = modelChangeListener.getPart();

					int index = 0;
					// The topmost part has no parent, so it is never named.
					while (ap.getParent() != null)
					{
						int indexOf = ap.getParent().getChildren().indexOf(ap);
						if (index == 0)
						{
							leaf = getName(ap, indexOf);
						}
						else
						{
							// Ancestors are appended in child-to-parent order.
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
			// Strips the leading "/" from the ancestor names and puts the leaf in front. ap is
			// left at the part whose name failed.
			result = new StringBuilder(result.length() > 0 ? (leaf + "/" + result.substring(1)) : leaf);
		}

		// Try to get position of UIContribution
		String treePosition = null;
		// Only when that stopping part's model is a UIContributionModel is its tree position
		// looked up.
		if (ap != null && ap.getModel() instanceof UIContributionModel)
		{
			UIContributionModel uic = (UIContributionModel) ap.getModel();
			treePosition = TreePosition.getIdentifiablePosition(uic.getPart(), true);
		}

		// The tree position is joined with no separator. With no position, only the relative path
		// is returned.
		if (treePosition != null && treePosition.length() > 0)
		{
			return treePosition + result.toString();
		}

		return result.toString();
	}

	/**
	 * Names only the three guide part types. Any other part ends the walk through
	 * NotDefinedPartException.
	 */
	private String getName(EditPart ap, int index) throws BasicModel.NotDefinedPartException
	{
		if (ap instanceof ActionLinkPart)
		{
			return "ActionLink@" + index;
		}
		else if (ap instanceof ContentLinkPart)
		{
			return "ContentLink@" + index;
		}
		else if (ap instanceof GuideFolderPart)
		{
			return "GuideFolder@" + index;
		}

		throw new BasicModel.NotDefinedPartException();
	}
}
