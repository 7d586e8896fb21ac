/*
 * Provides the text, image and colours for resources in the resource hierarchy view. The text is
 * the parent folder path plus the resource name, and a separate message is used for resources that
 * no longer exist. Names and images come from a WorkbenchLabelProvider and are then passed through
 * the workbench label decorator when there is one. Missing resources are drawn red. Any element
 * that is not a resource gets empty text, no image and the list foreground colour.
 */
package de.dorrevia.mtext.workbench.datadictionary.search.ui;

import de.dorrevia.mtext.workbench.datadictionary.Messages;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Label provider for displaying resources in the <code>ResourceHierarchyView</code>.
 */
public class ResourceHierarchyLabelProvider extends LabelProvider implements IColorProvider
{
    private final WorkbenchLabelProvider mLabelProvider;
    private final ILabelDecorator mDecorator;
    /**
     * System colours are fetched lazily. They belong to the display, so they are not disposed
     * here.
     */
    private Color mRed;
    private Color mBlack;

    public ResourceHierarchyLabelProvider()
    {
        mDecorator = PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator();
        mLabelProvider = new WorkbenchLabelProvider();
    }

    public void dispose()
    {
        // Only the workbench label provider is disposed; the decorator comes from the workbench's
        // decorator manager.
        mLabelProvider.dispose();
        super.dispose();
    }

    public String getText(Object element)
    {
        String result = "";
        if (element instanceof IResource)
        {
            String text = null;
            IResource resource = (IResource) element;

            // For example, /proj/src/a.mtxm becomes /proj/src, and then "proj/src" once made
            // relative.
            IPath path = resource.getFullPath().removeLastSegments(1);
            // A path with a device keeps its leading separator.
            if (path.getDevice() == null)
            {
                /*
                 * Strip the leading path separator and only display the relative path.
                 */
                path = path.makeRelative();
            }
            if (path != null)
            {
                text = path.toString();
            }
            else
            {
                text = "";
            }
            if (!resource.exists())
            {
                /*
                 * Remove the 'no-longer existing' marker that could have been added.
                 */
                String name = resource.getName();
                // A missing resource's name comes from the resource itself, so "$NE$foo.mtxm" is
                // shown as "foo.mtxm".
                if (name.startsWith("$NE$"))
                {
                    name = name.substring("$NE$".length());
                }
                text = Messages.format("ResourceHierarchyLabelProvider.FILE_NOT_FOUND", text, name);
            }
            else
            {
                text = Messages.format("ResourceHierarchyLabelProvider.FILE", text, mLabelProvider
                        .getText(resource));
            }

            /*
             * Check whether a decorator would apply something to the label.
             */
            if (mDecorator != null)
            {
                String decoratedText = mDecorator.decorateText(text, resource);
                // The decorated text replaces the plain text only when the decorator returns a
                // non-null value.
                if (decoratedText != null)
                {
                    return decoratedText;
                }
            }
            return text;
        }
        return result;
    }

    public Image getImage(Object element)
    {
        if (element instanceof IResource)
        {
            IResource resource = (IResource) element;
            Image image = mLabelProvider.getImage(resource);

            /*
             * Check whether a decorator would apply something to the image.
             */
            if (mDecorator != null)
            {
                Image decoratedImage = mDecorator.decorateImage(image, resource);
                // A decorated image is used only when the decorator returns one; otherwise the
                // workbench image is kept.
                if (decoratedImage != null)
                {
                    return decoratedImage;
                }
            }
            return image;
        }
        return null;
    }

    public Color getBackground(Object element)
    {
        return null;
    }

    private Color getRed()
    {
        if (mRed == null)
        {
            mRed = Display.getDefault().getSystemColor(SWT.COLOR_RED);
        }
        return mRed;
    }

    private Color getBlack()
    {
        if (mBlack == null)
        {
            mBlack = Display.getDefault().getSystemColor(SWT.COLOR_LIST_FOREGROUND);
        }
        return mBlack;
    }

    public Color getForeground(Object element)
    {
        if (element instanceof IResource)
        {
            IResource resource = (IResource) element;
            // A missing resource is shown red; existing resources and all other elements use the
            // list foreground colour.
            if (!resource.exists())
            {
                return getRed();
            }
        }
        return getBlack();
    }
}
