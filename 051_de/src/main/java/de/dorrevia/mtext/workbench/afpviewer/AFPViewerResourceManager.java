package de.dorrevia.mtext.workbench.afpviewer;

import java.util.Objects;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class AFPViewerResourceManager
{
    /**
     * One static manager for the whole class, created as a child of the JFace global resources.
     * Nothing here disposes it, so everything it creates stays allocated while the class lives.
     */
    private static final ResourceManager RESOURCE_MANAGER = new LocalResourceManager(
        JFaceResources.getResources());

    /**
     * Returns an appropriate SWT color object for the given SWT color constant
     * code.
     * 
     * @param swtColorConstant
     *            the SWT color constant code, e.g.,
     *            <code>SWT.COLOR_WIDGET_DARK_SHADOW</code>
     * @return the corresponding SWT color, or black if not found
     */
    public static Color getSystemColor(int swtColorConstant)
    {
        return Display.getDefault().getSystemColor(swtColorConstant);
    }

    /**
     * Obtains a color for the given RGB value.
     * <p>
     * <em>IMPORTANT: the obtained color must not be disposed.</em>
     * 
     * @param rgb
     *            <code>SWT RGB</code> to obtain color for
     * @return {@link Color}
     */
    public static Color getColor(RGB rgb)
    {
        return RESOURCE_MANAGER.createColor(rgb);
    }

    public AFPViewerResourceManager()
    {
    }

    /**
     * Obtains an image from this plug-in
     * 
     * @param path
     *            relative path of icon or image to obtain
     * @return {@link Image} for specified path or <code>null</code> if no
     *         image exists for it
     */
    public Image getImage(String path)
    {
        Objects.requireNonNull(path);

        ImageDescriptor descriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
            AFPViewerPlugin.BUNDLE_SYMBOLIC_NAME, path);

        // A missing image yields null, so callers of getImage must handle null.
        if (descriptor == null)
        {
            return null;
        }

        // The key is the bundle name, a dot and the path, e.g. the bundle name followed by
        // ".resources/x.png". The returned image still comes from RESOURCE_MANAGER, not from the
        // registry.
        JFaceResources.getImageRegistry().put( //
            AFPViewerPlugin.BUNDLE_SYMBOLIC_NAME + '.' + path, //
            descriptor);

        return RESOURCE_MANAGER.createImage(descriptor);
    }

    public ImageDescriptor getImageDescriptor(String path)
    {
        Objects.requireNonNull(path);

        return AbstractUIPlugin.imageDescriptorFromPlugin(
            AFPViewerPlugin.BUNDLE_SYMBOLIC_NAME, path);
    }

    public Font getFont(FontData fontData)
    {
        Objects.requireNonNull(fontData);

        return RESOURCE_MANAGER.createFont(FontDescriptor.createFrom(fontData));
    }
}
