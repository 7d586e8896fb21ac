package de.dorrevia.mtext.workbench.forms.parts;

import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A custom palette entry for managing a PolyCreationTool and CreationFactory.
 * 
 */
public class PolyCreationToolEntry extends ToolEntry {

	/**
	 * Creates a new palette entry with the given values.
	 * 
	 * @param label
	 *            the label
	 * @param description
	 *            the short description
	 * @param iconSmall
	 *            the small icon
	 * @param iconLarge
	 *            the large icon
	 * @param factory
	 *            the creation factory
	 */
	public PolyCreationToolEntry(String label, String description,
			ImageDescriptor iconSmall, ImageDescriptor iconLarge,
			CreationFactory factory) {

		super(label, description, iconSmall, iconLarge, 
				PolyCreationTool.class);
		// GEF passes this property to the tool through applyProperty. Without it, the tool's
		// factory is null when createTargetRequest runs.
		setToolProperty(PolyCreationTool.PROPERTY_CREATION_FACTORY, factory);
	}
}
