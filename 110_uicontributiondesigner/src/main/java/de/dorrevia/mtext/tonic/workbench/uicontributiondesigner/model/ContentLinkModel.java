/*
 * Model for a content link. It reports each change and can derive a fallback title from its data
 * node or, when that is empty, its target ID.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model;

import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

public class ContentLinkModel extends GuideContributionModel<ContentLinkModel>
{
	public ContentLinkModel()
	{
		super(new ContentLinkProperties());
	}

	@Override
	public <T> void set(Property<T> property, T value)
	{
		super.set(property, value);

		// True for TITLE or DATANODE, the value getDefaultTitle reads first.
		firePropertiesChanged(ContentLinkProperties.TITLE.equals(property) || ContentLinkProperties.DATANODE.equals(property));
	}

	/**
	 * Stores a value through the base set without calling firePropertiesChanged.
	 */
	public <T> void setWithoutUpdate(Property<T> property, T value)
	{
		super.set(property, value);
	}

	/**
	 * Takes the text after the last dot and drops a leading "$", so "order.customer.$name" gives
	 * "name". A node without a dot is kept whole, because lastIndexOf returns -1 and +1 gives 0.
	 * If the data node is empty, the target ID is used, and null becomes "".
	 */
	public String getDefaultTitle()
	{
		String result = get(ContentLinkProperties.DATANODE);
		if (!Utils.isEmpty(result))
		{
			result = result.substring(result.lastIndexOf(".") + 1);
			if (result.startsWith("$"))
			{
				result = result.substring(1);
			}
		}
		else
		{
			result = get(ContentLinkProperties.TARGETID);
		}

		return result == null ? "" : result;
	}

	public ContentLinkModel clone()
	{
		ContentLinkModel result = new ContentLinkModel();
		return fireClone(result);
	}
}
