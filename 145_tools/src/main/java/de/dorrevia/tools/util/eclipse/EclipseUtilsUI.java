/*
 * Collects Eclipse workbench helpers: locating and resolving bundle resources to URLs, beeping on
 * the workbench display, and turning any selection into a TextPosition. It also finds the
 * namespace of a configuration element's extension and lists the error, warning and info
 * annotations that lie within a node's text range. The annotation lookup gets the node's offset
 * and length from EclipseInternalUtils and then queries the annotation model for that range.
 */
package de.dorrevia.tools.util.eclipse;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.tools.util.TextPosition;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModelExtension2;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.w3c.dom.Node;

public final class EclipseUtilsUI
{

    private EclipseUtilsUI()
    {
    }

    /**
     * Returns null when no bundle has pluginId or the bundle has no entry at path; an empty or
     * null path stands for the bundle root "/". A found entry is resolved through FileLocator, and
     * an IOException is logged and rethrown unchecked.
     */
    public static URL getPlatformURL( String pluginId,
                                      String path )
    {
        Bundle bundle = Platform.getBundle( pluginId );

        if (bundle != null)
        {
            if (path == null || path.length() == 0)
            {
                path = "/";
            }

            URL bundleEntry = bundle.getEntry( path );
            if (bundleEntry != null)
            {
                URL resolve = null;
                try
                {
                    resolve = FileLocator.resolve( bundleEntry );
                }
                catch (IOException e)
                {
                    CommonPlugin.logError( EclipseUtilsUI.class, e.getMessage(), e );
                    throw new RuntimeException( e );
                }

                return resolve;
            }
        }
        return null;
    }

    public static void beep()
    {
        Display display = EclipseUtils.getDisplayOfWorkbench();
        if (display != null)
        {
            display.beep();
        }
    }

    /**
     * Wraps the IOException from Platform.resolve in a RuntimeException, so callers need no
     * checked handling.
     */
    public static URL resolve( URL url )
    {
        URL resolve;
        try
        {
            resolve = Platform.resolve( url );
            return resolve;
        }
        catch (IOException e)
        {
            throw new RuntimeException( e );
        }
    }

    /**
     * A path that does not parse as a URL raises a RuntimeException carrying the
     * MalformedURLException.
     */
    public static URL resolve( String path )
    {
        try
        {
            URL url = new URL( path );
            return resolve( url );
        }
        catch (MalformedURLException e)
        {
            throw new RuntimeException( e );
        }
    }

    /**
     * Structured selections take their node ranges from EclipseInternalUtils, and text selections
     * copy offset and length directly. Any other selection, including null, yields offset and
     * length of -1.
     */
    public static TextPosition getTextPosition( ISelection selection )
    {
        TextPosition result;

        if (selection instanceof IStructuredSelection)
        {
            IStructuredSelection structuredSelection = (IStructuredSelection) selection;
            result = EclipseInternalUtils.getTextPosition( structuredSelection );
        }
        else if (selection instanceof ITextSelection)
        {
            result = new TextPosition();
            result.offset = ( (ITextSelection) selection ).getOffset();
            result.length = ( (ITextSelection) selection ).getLength();
        }
        else
        {
            result = new TextPosition();
        }

        return result;
    }

    /**
     * Walks up the parent chain, where each step is either another configuration element or the
     * owning IExtension, and returns that extension's namespace. Returns null if the chain ends
     * first.
     */
    public static String getPluginNamespace( IConfigurationElement configurationElement )
    {
        Object parent = configurationElement;
        while (parent != null)
        {
            if (parent instanceof IExtension)
            {
                return ( (IExtension) parent ).getNamespace();
            }
            parent = ( (IConfigurationElement) parent ).getParent();
        }

        return null;
    }

    /**
     * Returns an empty array when either argument is null or the node has no text range. A node
     * has no range when it is neither an IndexedRegion nor an ITextRegion, so both values stay -1.
     */
    public static Annotation[] getNodeAnnotations( IAnnotationModelExtension2 annotationModelExtension2,
                                                   Node node )
    {
        Annotation[] nodeAnnotations;

        if (annotationModelExtension2 != null && node != null)
        {
            TextPosition textPosition = EclipseInternalUtils.getTextPosition( node );
            int offset = textPosition.offset;
            int length = textPosition.length;

            if (offset >= 0 && length >= 0)
            {
                nodeAnnotations = getNodeAnnotations( annotationModelExtension2, offset, length );
            }
            else
            {
                nodeAnnotations = new Annotation[0];
            }
        }
        else
        {
            nodeAnnotations = new Annotation[0];
        }

        return nodeAnnotations;
    }

    public static Annotation[] getNodeAnnotations( IAnnotationModelExtension2 annotationModelExtension2,
                                                   int offset,
                                                   int length )
    {
        // The two false flags limit the iterator to annotations that start and end inside the
        // range, so an error extending past the node is left out.
        Iterator annotationIterator = annotationModelExtension2.getAnnotationIterator( offset, length, false, false );
        List<Annotation> resultList = new ArrayList<Annotation>();

        while (annotationIterator.hasNext())
        {
            Annotation annotation = (Annotation) annotationIterator.next();
            String type = annotation.getType();
            // Only exact type matches count; annotations of any other type, including subtypes of
            // these three, are dropped.
            if (
            "org.eclipse.ui.workbench.texteditor.error".equals( type ) //$NON-NLS-1$
                || "org.eclipse.ui.workbench.texteditor.warning".equals( type ) //$NON-NLS-1$
                || "org.eclipse.ui.workbench.texteditor.info".equals( type ) //$NON-NLS-1$
            )
            {
                resultList.add( annotation );
            }
        }

        Annotation[] result = resultList.toArray( new Annotation[resultList.size()] );
        return result;
    }
}
