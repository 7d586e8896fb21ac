/*
 * Preloads static-section images for FOP. It recognizes URIs marked with "staticImage=true" and
 * removes any target and page-index parameters from them. It then looks up the StaticSection in
 * the registry and sizes the image from that section's page rectangle. The returned ImageInfo
 * carries the section and page index as custom objects for the loader. The formatter factory comes
 * from the image context's holder, or else from a thread-local provider that callers set per
 * thread.
 */
package de.dorrevia.mtext.format.statics;

import de.dorrevia.mtext.format.FOPFactoryHolder;
import de.dorrevia.mtext.format.FormatterException;
import de.dorrevia.mtext.format.MTextFormatterFactory;

import java.awt.Rectangle;
import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.impl.AbstractImagePreloader;
import org.apache.xmlgraphics.image.loader.util.ImageUtil;

public class ImagePreloaderStaticSection extends AbstractImagePreloader
{
	/**
	 * Each thread holds its own provider, which must be set on the preloading thread when the
	 * context's holder is not a formatter factory.
	 */
	private static final ThreadLocal<FormatterFactoryProvider> mFactoryProvider = new ThreadLocal<FormatterFactoryProvider>();

	public interface FormatterFactoryProvider
	{
		public MTextFormatterFactory getFormatterFactory() throws IllegalStateException;
	}

	/**
	 * Both keys are distinct plain objects, so map lookups match them only by identity.
	 */
	public static final Object STATIC_PAGE_INDEX = new Object();

	public static final Object STATIC_SECTION = new Object();

	public ImagePreloaderStaticSection()
	{
	}

	@Override
	public ImageInfo preloadImage(String originalURI, Source src, ImageContext context)
		throws ImageException, IOException
	{
		if (isStaticSectionImage(originalURI))
		{
			// Returning null tells the framework this preloader does not handle the image.
			if (!(context instanceof FOPFactoryHolder.FormatterImageContext))
				return null;
			FOPFactoryHolder.FormatterImageContext formatterImageContext = (FOPFactoryHolder.FormatterImageContext) context;
			String target = null;
			if (originalURI != null)
			{
				StringBuilder cookedURI = new StringBuilder(originalURI);
				// Example: "a?staticImage=true&target=pdf&b=1" yields target "pdf" and the URI
				// "a?staticImage=true&b=1".
				target = getTarget(cookedURI);
				if (target != null)
					originalURI = cookedURI.toString();
			}
			if (target == null)
			{
				target = formatterImageContext.getDestination();
			}
			ImageInfo imageInfo = new ImageInfo(originalURI, "application/X-kw-static-section");
			ImageUtil.PageIndexResult pageIndex = ImageUtil.removePageIndexFromURI(originalURI);
			// Page 0 is the default. The ImageInfo keeps the URI with its page index, while the
			// registry lookup below uses the stripped URI.
			Integer page = Integer.valueOf(0);
			if (pageIndex.getPageIndex() != null)
			{
				page = pageIndex.getPageIndex();
				originalURI = pageIndex.getURI().toASCIIString();
			}
			imageInfo.getCustomObjects().put(STATIC_PAGE_INDEX, page);
			Rectangle pageRectangle;
			try
			{
				MTextFormatterFactory formatterFactory = getFormatterFactory(formatterImageContext);
				StaticSection section = StaticSectionRegistry.getInstance().getStaticSection(
					originalURI, target, formatterFactory.getResourceProvider());
				imageInfo.getCustomObjects().put(STATIC_SECTION, section);
				// A page index beyond the section's rectangle list throws
				// IndexOutOfBoundsException, which is not wrapped here.
				pageRectangle = section.getPageRectangles(formatterFactory).get(page.intValue());
				section.initializeDocumentView(formatterFactory);
			}
			catch (FormatterException e)
			{
				throw new ImageException("Error formatting static model for image: " + originalURI, e);
			}
			catch (IllegalStateException e)
			{
				throw new ImageException("Error formatting static model for image: " + originalURI, e);
			}
			// The rectangle's width and height are taken as millipoints, and pixel sizes are
			// derived from the context's source resolution.
			int width = pageRectangle.width;
			int height = pageRectangle.height;
			ImageSize size = new ImageSize();
			size.setSizeInMillipoints(width, height);
			size.setResolution(context.getSourceResolution());
			size.calcPixelsFromSize();
			imageInfo.setSize(size);
			return imageInfo;
		}
		return null;
	}

	public static boolean isStaticSectionImage(String originalURI)
	{
		return originalURI != null && originalURI.contains("staticImage=true");
	}

	/**
	 * The builder is changed in place: everything from "&target=" up to the next "&" (or the end)
	 * is removed. A target given right after "?" is not found, and "&target=" with no value
	 * returns "".
	 */
	public String getTarget(StringBuilder cookedURI)
	{
		if (cookedURI == null)
			return null;
		int startPos = cookedURI.indexOf("&target=");
		if (startPos < 0)
			return null;
		int paramNameLen = "&target=".length();
		int endPos = cookedURI.indexOf("&", startPos + paramNameLen);
		if (endPos < 0)
			endPos = cookedURI.length();
		String result = cookedURI.substring(startPos + paramNameLen, endPos);
		cookedURI.delete(startPos, endPos);
		return result;
	}

	/**
	 * A holder that is itself a formatter factory takes precedence. Otherwise the thread's
	 * provider is used, and with neither present the call throws IllegalStateException.
	 */
	public static MTextFormatterFactory getFormatterFactory(FOPFactoryHolder.FormatterImageContext formatterImageContext)
			throws IllegalStateException
	{
		if (formatterImageContext.getFopFactoryHolder() instanceof MTextFormatterFactory)
			return (MTextFormatterFactory) formatterImageContext.getFopFactoryHolder();
		FormatterFactoryProvider formatterFactoryProvider = mFactoryProvider.get();
		if (formatterFactoryProvider != null)
			return formatterFactoryProvider.getFormatterFactory();
		throw new IllegalStateException(
			"No formatter factory provider available for preloading of static model images.");
	}

	/**
	 * Passing null clears the provider for this thread only.
	 */
	public static void setFormatterFactoryProvider(FormatterFactoryProvider factoryProvider)
	{
		mFactoryProvider.set(factoryProvider);
	}
}
