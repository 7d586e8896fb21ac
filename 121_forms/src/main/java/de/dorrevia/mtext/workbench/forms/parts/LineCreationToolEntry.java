package de.dorrevia.mtext.workbench.forms.parts;

import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Like <code>CreationToolEntry</code> but uses <code>LineCreationTool</code>
 * 
 *
 */

public class LineCreationToolEntry
                        extends ToolEntry
{
    /**
     * Creates a new LineCreationToolEntry with the given label, description, small
     * and large icons, and {@link CreationFactory}.
     * 
     * @param label
     *            the label
     * @param description
     *            a short description
     * @param iconSmall
     *            the small icon
     * @param iconLarge
     *            the large icon
     * @param factory
     *            the creation factory
     */
    public LineCreationToolEntry(String label, String description,
                                                        ImageDescriptor iconSmall, ImageDescriptor iconLarge,
                                                        CreationFactory factory)
    {
        // The palette creates a LineCreationTool from this class. The factory reaches the tool as
        // the PROPERTY_CREATION_FACTORY tool property, which applyProperty stores with setFactory.
        super(label, description, iconSmall, iconLarge, LineCreationTool.class);
        setToolProperty(LineCreationTool.PROPERTY_CREATION_FACTORY, factory);
    }
}
