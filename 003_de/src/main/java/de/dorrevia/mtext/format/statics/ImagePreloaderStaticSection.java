/*
 * Recognizes image URIs marked "staticImage=true" and turns them into ImageInfo for a static
 * section. It strips an optional target and page index from the URI, looks the section up in
 * StaticSectionRegistry, formats it and sizes the image from the chosen page's rectangle. The
 * section and page index go into the ImageInfo custom objects under STATIC_SECTION and
 * STATIC_PAGE_INDEX for the rendering stage. The formatter factory comes from the image context's
 * factory holder or, failing that, from a per-thread provider that callers set with
 * setFormatterFactoryProvider before preloading.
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
     * Supplies the formatter factory when the image context's holder is not itself an
     * MTextFormatterFactory.
     */
    public static interface FormatterFactoryProvider
    {
        MTextFormatterFactory getFormatterFactory() throws IllegalStateException;
    }

    /**
     * These plain objects serve only as identity keys in the ImageInfo custom object map, so they
     * cannot collide with other keys.
     */
    public static final Object STATIC_PAGE_INDEX = new Object();
    public static final Object STATIC_SECTION = new Object();

    /**
     * Each thread sees only the provider it set itself, and that provider stays in place until the
     * same thread replaces it.
     */
    private static final ThreadLocal<FormatterFactoryProvider> mFactoryProvider = new ThreadLocal<FormatterFactoryProvider>();

    public ImagePreloaderStaticSection()
    {
    }

    @Override
    public ImageInfo preloadImage(String originalURI, Source src, ImageContext context)
            throws ImageException, IOException
    {
        if (isStaticSectionImage(originalURI))
        {
            // Only the formatter's own image context supplies the destination and factory. For any
            // other context null is returned, which tells the loader this preloader does not
            // handle the image.
            if (!(context instanceof FOPFactoryHolder.FormatterImageContext))
            {
                return null;
            }

            // The target parameter should be removed if present.
            String target = null;
            if (originalURI != null)
            {
                // The URI is copied so getTarget can delete the parameter in place; originalURI is
                // replaced only when a target was actually found.
                StringBuilder cookedURI = new StringBuilder(originalURI);
                target = getTarget(cookedURI);
                if (target != null)
                {
                    originalURI = cookedURI.toString();
                }
            }

            FOPFactoryHolder.FormatterImageContext formatterImageContext = (FOPFactoryHolder.FormatterImageContext) context;
            // A target given in the URI wins over the destination of the image context.
            if (target == null)
            {
                target = formatterImageContext.getDestination();
            }

            // The ImageInfo keeps the URI without the target but still with any page index; the
            // registry lookup below uses the URI without both.
            ImageInfo imageInfo = new ImageInfo(originalURI, "application/X-kw-static-section");

            // The image pageIndex will be set, may be removed from the URI.
            ImageUtil.PageIndexResult pageIndex = ImageUtil.removePageIndexFromURI(originalURI);
            // With no page index in the URI, the first page, index 0, is used.
            Integer page = 0;
            if (pageIndex.getPageIndex() != null)
            {
                page = pageIndex.getPageIndex();
                originalURI = pageIndex.getURI().toASCIIString();
            }
            imageInfo.getCustomObjects().put(STATIC_PAGE_INDEX, page);

            Rectangle pageRectangle;
            try
            {
                // An IllegalStateException from here (no factory available) is caught below and
                // turned into an ImageException.
                MTextFormatterFactory formatterFactory = getFormatterFactory(formatterImageContext);

                // The key has no page index, so every page of one section shares a single
                // StaticSection from the registry.
                StaticSection section = StaticSectionRegistry.getInstance().getStaticSection(originalURI, target,
                        formatterFactory.getResourceProvider());
                imageInfo.getCustomObjects().put(STATIC_SECTION, section);

                // A page index beyond the section's page count makes get throw
                // IndexOutOfBoundsException, which is not caught here.
                pageRectangle = section.getPageRectangles(formatterFactory).get(page);
                // Both view variants are formatted now, because the renderer's needDocumentView
                // only reads views that already exist.
                section.initializeDocumentView(formatterFactory);
            }
            catch (FormatterException exc)
            {
                throw new ImageException("Error formatting static model for image: " + originalURI, exc);
            }
            catch (IllegalStateException e)
            {
                throw new ImageException("Error formatting static model for image: " + originalURI, e);
            }

            int width = pageRectangle.width;
            int height = pageRectangle.height;

            ImageSize size = new ImageSize();
            // The rectangle's extents are taken as millipoints; the pixel size is then derived at
            // the context's source resolution.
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
        // This is a plain substring test, so the marker may appear anywhere in the URI.
        if (originalURI == null || !originalURI.contains("staticImage=true"))
            return false;

        return true;
    }

    /**
     * Returns a target found in the URI (prefixed by {@link StaticSection#URI_PARAM_TARGET}).
     * @param cookedURI The URI to look for a target parameter.
     * @return The target destination or null if not found. In case of a found target the target is
     * removed from the URI.
     */
    public String getTarget(StringBuilder cookedURI)
    {
        if (cookedURI == null)
            return null;

        // Only the first occurrence is handled. For example, "doc?a=1&target=PDF&b=2" yields "PDF"
        // and leaves "doc?a=1&b=2".
        int startPos = cookedURI.indexOf(StaticSection.URI_PARAM_TARGET);
        if (startPos < 0)
            return null;

        int paramNameLen = StaticSection.URI_PARAM_TARGET.length();
        // The search starts after the parameter name so that the name's own leading "&" is not
        // taken as the end.
        int endPos = cookedURI.indexOf(StaticSection.URI_PARAM_DELIM, startPos + paramNameLen);
        if (endPos < 0)
        {
            // A target that is the last parameter runs to the end of the URI.
            endPos = cookedURI.length();
        }

        String result = cookedURI.substring(startPos + paramNameLen, endPos);
        cookedURI.delete(startPos, endPos);

        return result;
    }

    public static MTextFormatterFactory getFormatterFactory(FOPFactoryHolder.FormatterImageContext formatterImageContext)
        throws IllegalStateException
    {
        // A factory holder that is itself a formatter factory is preferred over the thread's
        // provider.
        if (formatterImageContext.getFopFactoryHolder() instanceof MTextFormatterFactory)
        {
            return (MTextFormatterFactory) formatterImageContext.getFopFactoryHolder();
        }

        FormatterFactoryProvider formatterFactoryProvider = mFactoryProvider.get();
        if (formatterFactoryProvider != null)
        {
            return formatterFactoryProvider.getFormatterFactory();
        }

        // Neither the context nor this thread's provider can supply a factory.
        throw new IllegalStateException("No formatter factory provider available "
            + "for preloading of static model images.");
    }

    public static void setFormatterFactoryProvider(FormatterFactoryProvider factoryProvider)
    {
        mFactoryProvider.set(factoryProvider);
    }
}
