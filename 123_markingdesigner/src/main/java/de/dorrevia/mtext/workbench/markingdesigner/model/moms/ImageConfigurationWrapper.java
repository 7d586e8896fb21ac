/*
 * Exposes one image extension configuration to the editor as simple properties: image file, width,
 * height, centering and aspect ratio, all held on the configuration's DrawImageDynamicMetadata,
 * plus its page position settings. It also supplies the XPath, class name, namespace and
 * marshalled XML that the owner needs to locate and serialize the configuration.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.ImageExtensionConfiguration;
import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.DocumentNameUriUtil;
import de.dorrevia.mtext.workbench.markingdesigner.utils.ObjectMarshaller;

/**
 * Wrapper-Klasse für eine Bildmustergenerierungs-Konfiguration.
 */
public class ImageConfigurationWrapper extends AbstractConfigurationWrapper
{
	private ImageExtensionConfiguration mImageConfiguration;


	/**
	 * Konstruktor.
	 * @param configuration ImageExtensionConfiguration-Objekt.
	 * @param handler Referenz auf MomsConfigurationHandler.
	 * @param stack ConfigurationOwner-Objekt.
	 */
	public ImageConfigurationWrapper(ImageExtensionConfiguration configuration, MomsConfigurationHandler handler,
			AbstractExtensionOwner stack, boolean autoCreated)
	{
		super(handler, stack, autoCreated);
		mImageConfiguration = configuration;
	}


	public ImageExtensionConfiguration getImageConfiguration()
	{
		return mImageConfiguration;
	}


	public void setImageFileName(String fileName)
	{
		// Every accessor tolerates a missing configuration or metadata object: setters then do
		// nothing, and getters fall back to "", null or false; metadata is never created here.
		if (mImageConfiguration == null || mImageConfiguration.getDrawImageDynamicMetadata() == null)
			return;

		// The file name is stored as a normalized document URI; getImageFileName converts it back
		// to a full document name, and a missing URL reads as "".
		String url = DocumentNameUriUtil.toNormalizedURI(DocumentName.fromPath(fileName));
		mImageConfiguration.getDrawImageDynamicMetadata().setUrl(url);
	}


	public String getImageFileName()
	{
		if (mImageConfiguration == null || mImageConfiguration.getDrawImageDynamicMetadata() == null)
			return "";

		String url = mImageConfiguration.getDrawImageDynamicMetadata().getUrl();
		return url == null ? "" : DocumentNameUriUtil.fromUri(url).getFullName(true);
	}


	public Integer getWidth()
	{
		// Non-positive sizes count as unset, so both 0 and -1 read as null.
		if (mImageConfiguration == null || mImageConfiguration.getDrawImageDynamicMetadata() == null
				|| mImageConfiguration.getDrawImageDynamicMetadata().getWidth() <= 0)
			return null;

		return mImageConfiguration.getDrawImageDynamicMetadata().getWidth();
	}


	public Integer getHeight()
	{
		if (mImageConfiguration == null || mImageConfiguration.getDrawImageDynamicMetadata() == null
				|| mImageConfiguration.getDrawImageDynamicMetadata().getHeight() <= 0)
		{
			return null;
		}

		return mImageConfiguration.getDrawImageDynamicMetadata().getHeight();
	}


	public void setWidth(Integer width)
	{
		if (mImageConfiguration == null || mImageConfiguration.getDrawImageDynamicMetadata() == null)
			return;

		// Null is stored as -1, which getWidth reads back as null: setWidth(null) then getWidth()
		// gives null, while setWidth(120) gives 120.
		if (width != null)
			mImageConfiguration.getDrawImageDynamicMetadata().setWidth(width);
		else
			mImageConfiguration.getDrawImageDynamicMetadata().setWidth(-1);
	}


	public void setHeight(Integer height)
	{
		if (mImageConfiguration == null || mImageConfiguration.getDrawImageDynamicMetadata() == null)
			return;

		if (height != null)
			mImageConfiguration.getDrawImageDynamicMetadata().setHeight(height);
		else
			mImageConfiguration.getDrawImageDynamicMetadata().setHeight(-1);
	}


	public boolean isCenter()
	{
		if (mImageConfiguration == null || mImageConfiguration.getDrawImageDynamicMetadata() == null)
			return false;
		// Centering is kept in the metadata's moveOrigin flag.
		return mImageConfiguration.getDrawImageDynamicMetadata().getMoveOrigin();
	}


	public boolean isKeepRatio()
	{
		if (mImageConfiguration == null || mImageConfiguration.getDrawImageDynamicMetadata() == null)
			return false;
		// Keeping the aspect ratio maps to the maintainRatio flag.
		return mImageConfiguration.getDrawImageDynamicMetadata().getMaintainRatio();
	}


	public void setCenter(boolean value)
	{
		if (mImageConfiguration == null || mImageConfiguration.getDrawImageDynamicMetadata() == null)
			return;
		mImageConfiguration.getDrawImageDynamicMetadata().setMoveOrigin(value);
	}


	public void setKeepRatio(boolean value)
	{
		if (mImageConfiguration == null || mImageConfiguration.getDrawImageDynamicMetadata() == null)
			return;
		mImageConfiguration.getDrawImageDynamicMetadata().setMaintainRatio(value);
	}


	public PagePositionConfiguration getPagePositionConfiguration()
	{
		return mImageConfiguration == null ? null : mImageConfiguration.getPagePositionConfiguration();
	}


	/**
	 * XPath-Ausdruck für dieses Konfigurations-Objekt.
	 * @see AbstractConfigurationWrapper.createXPath
	 */
	@Override
	public String createXPath()
	{
		// With the owner's StackExtension path and a positive index, e.g. 2, the result is that
		// path plus "[2]", then the ExtensionConfiguration and ImageExtensionConfiguration
		// children, matched by local name so namespace prefixes do not matter. An index of 0 or
		// less gives null.
		int index = getOwner().getConfigurationWrapperIndex(this);
		if (index > 0)
		{
			String xPath = getOwner().createXPath();
			return xPath + "[" + index
					+ "]/*[local-name()='ExtensionConfiguration']/*[local-name()='ImageExtensionConfiguration']";
		}
		return null;
	}


	/**
	 * Gibt die Klasse der verwalteten Konfiguration zurück.
	 * @see AbstractConfigurationWrapper.getConfigurationClass
	 */
	@Override
	public String getConfigurationClass()
	{
		// This is the same class name that ExtensionPackReferenceWrapper and
		// ExtensionPackOverridesOwner use for image stack extensions.
		return "de.dorrevia.moms.server.stack.extension.extensions.ImageExtension";
	}


	/**
	 * Serialisiert das verwaltete Konfiguration-Objekt.
	 * @see AbstractConfigurationWrapper.serializeConfiguration
	 */
	@Override
	public String serializeConfiguration() throws ExtensionException
	{
		return ObjectMarshaller.serializeImageConfiguration(mImageConfiguration);
	}


	@Override
	public String getNameSpaceUri()
	{
		return "http://www.dorrevia.de/moms/ext/stack/imageExtension";
	}
}
