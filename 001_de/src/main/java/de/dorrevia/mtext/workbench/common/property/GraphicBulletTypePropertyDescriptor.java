/*
 * Edits a graphic bullet type property through a combo of labels and icons and converts between
 * combo indices and GraphicsBulletType values. Index 0 in both parallel arrays is the empty entry
 * with no image, and it stands for an unset type. Indices 1 to 6 hold the six bullet choices in
 * the order of the switch in editorToProperty, so every editor index sits one above the slot it
 * would have without the empty entry.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.GraphicsBulletType;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;

import org.eclipse.swt.graphics.Image;

public class GraphicBulletTypePropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter
{
	public GraphicBulletTypePropertyDescriptor(Object id, String displayName)
	{
		super(id, displayName, getLabels(), getImages());
	}

	private static String[] getLabels()
	{
		// Entries must stay in the same order as the images and the switch cases, because all
		// three are matched by index.
		final String[] labels = 
		{
	        "", //$NON-NLS-1$
	        Messages.getString("GraphicBulletTypePropertyDescriptor.Circle"), //$NON-NLS-1$
	        Messages.getString("GraphicBulletTypePropertyDescriptor.Rectangle"), //$NON-NLS-1$
	        Messages.getString("GraphicBulletTypePropertyDescriptor.Shadow"), //$NON-NLS-1$
	        Messages.getString("GraphicBulletTypePropertyDescriptor.LargeShadow"), //$NON-NLS-1$
	        Messages.getString("GraphicBulletTypePropertyDescriptor.Diamond"), //$NON-NLS-1$
	        Messages.getString("GraphicBulletTypePropertyDescriptor.Triangle") //$NON-NLS-1$
		};
		
		return labels;
	}
	
	private static Image[] getImages()
	{
		// Images come from the plugin's icon folder, and each entry lines up with the label at the
		// same index.
		EditorPluginImageHelper helper = EditorPluginImageHelper.getInstance("de.dorrevia.mtext.workbench.common"); //$NON-NLS-1$
		final Image[] images = new Image[] 
		{
		      null,
		      helper.getImage("/icons/bulletType0.gif"), //$NON-NLS-1$
		      helper.getImage("/icons/bulletType1.gif"), //$NON-NLS-1$ 
		      helper.getImage("/icons/bulletType2.gif"), //$NON-NLS-1$
		      helper.getImage("/icons/bulletType3.gif"), //$NON-NLS-1$
		      helper.getImage("/icons/bulletType4.gif"), //$NON-NLS-1$
		      helper.getImage("/icons/bulletType5.gif") //$NON-NLS-1$
		};
		
		return images;
	}
	
	/**
	 * The value must be a non-null Integer because it is unboxed for the switch. Index 0 and any
	 * index outside 1 to 6 give null.
	 */
	public Object editorToProperty(ISyntaxElement syntaxElement, Object value) 
	{
		switch ((Integer)value) {
			case 0: return null;
			case 1: return GraphicsBulletType.CIRCLE;
			case 2: return GraphicsBulletType.BOX;
			case 3: return GraphicsBulletType.BOX_SHADE_SMALL;
			case 4: return GraphicsBulletType.BOX_SHADE_LARGE;
			case 5: return GraphicsBulletType.DIAMOND;
			case 6: return GraphicsBulletType.TRIANGLE;
			default: return null;
		}
	}

	public Object propertyToEditor(ISyntaxElement syntaxElement, Object value)
	{
		if (value instanceof GraphicsBulletType) {
			final GraphicsBulletType bt = (GraphicsBulletType) value;
			// Shifts the type's ident up by one to skip the empty entry, so ident 0 becomes index
			// 1. Anything that is not a GraphicsBulletType, null included, selects the empty
			// entry.
			return bt.getIdent() + 1;
		} else {
			return 0;
		}
	}
}
