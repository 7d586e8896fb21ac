/*
 * Rebuilds an immutable `PageLayout` whenever one of its child rows changes. `changeValue` copies
 * every field from the current layout except the one named, takes that field from the new value,
 * builds the result with `PageLayout.Builder` and passes it to `applyValue`.
 * `getChildDefaultValue` gives each named child's value from the default layout.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

/**
 * Value object for a {@link PageLayout}.
 * 
 */
public class PageLayoutValueObject extends ParentedPropertyValueObject<PageLayout>
{

	public PageLayoutValueObject(PropertyValueObjectParent parent, PageLayout value, String name)
	{
		super(parent, value, name);
	}

	/**
	 * The child name picks which field is replaced; an unknown name rebuilds the layout unchanged.
	 */
	public void changeValue(PropertyValueObject child, String name, Object value, List<Integer> sourceObjectPath)
	{
		PageLayout objectValue = getValue();

		String parentRef = name.equals("ParentLayout") ? (String)value : objectValue.getParentRef();
		Iterable<Region> regions = name.equals("Regions") ? (Iterable)value : objectValue.getLocalRegions();


		PageSize pageSize = name.equals("PageSize") ? (PageSize)value : objectValue.getPageSize();
		Boolean landscape = name.equals("Landscape") ? (Boolean)value : objectValue.getLandscape();
		String paperSource = name.equals("PaperSource") ? (String)value : objectValue.getPaperSource();
		String outputTray = name.equals("OutputTray") ? (String)value : objectValue.getOutputTray();

		List<Key> rendererMetadataKeys = name.equals("RendererMetadataKeys")
				? (List)value : objectValue.getRendererMetadataKeys();

		PageLayout.Builder builder = PageLayout.builder();

		// A `SerializationException` from setting the parent reference is swallowed, and building
		// goes on with the remaining fields.
		try
		{
			builder.setParentRef(parentRef);
		}
		catch (SerializationException e)
		{
		}

		builder
				.setLocalPageSize(pageSize)
				.setLocalLandscape(landscape)
				.setLocalPaperSource(paperSource);


		builder.setLocalOutputTray(outputTray);


		// Null regions add no local regions.
		if (regions != null)
		{
			for (Region region : regions)
			{
				builder.addLocalRegion(region);
			}
		}

		builder.setLocalRendererMetadataKey(rendererMetadataKeys);

		applyValue(builder.build(), sourceObjectPath);
	}


	/**
	 * "RendererMetadataKeys" and any unknown name yield null.
	 */
	public Object getChildDefaultValue(String propertyValueName)
	{
		PageLayout defaultPageLayout = getDefaultValue();

		if (propertyValueName.equals("ParentLayout"))
		{
			return defaultPageLayout.getParentRef();
		}
		if (propertyValueName.equals("Regions"))
		{
			Iterable<Region> regions = defaultPageLayout.getLocalRegions();
			return regions;
		}
		if (propertyValueName.equals("PageSize"))
		{
			PageSize pageSize = defaultPageLayout.getLocalPageSize();
			return pageSize;
		}

		if (propertyValueName.equals("Landscape"))
		{
			return defaultPageLayout.getLocalLandscape();
		}
		if (propertyValueName.equals("PaperSource"))
		{
			return defaultPageLayout.getLocalPaperSource();
		}

		if (propertyValueName.equals("OutputTray"))
		{
			return defaultPageLayout.getLocalOutputTray();
		}
		return null;
	}

}
