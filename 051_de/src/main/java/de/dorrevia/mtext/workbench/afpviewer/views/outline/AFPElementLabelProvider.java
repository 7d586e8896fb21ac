/*
 * Labels an outline tree of AFP elements: each element builds its own styled text through one
 * shared StyleHelper and names its icon, which the plugin turns into an image. The helper lives as
 * long as this provider and is released in dispose.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.outline;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.views.StyleHelper;
import de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.AbstractAFPElement;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

public class AFPElementLabelProvider extends LabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

	private final StyleHelper mStyleHelper = new StyleHelper();

	@Override
	public StyledString getStyledText(Object element) {
		if (element instanceof AbstractAFPElement) {
			AbstractAFPElement e = (AbstractAFPElement)element;
			return e.getOutlineStyledString(mStyleHelper);
		} else {
			// Any element that is not an AFP element fails at once instead of getting an empty
			// label.
			throw new IllegalStateException(String.format("Unsupported tree element selected [%s]", element));
		}
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof AbstractAFPElement) {
			AbstractAFPElement e = (AbstractAFPElement)element;
			return AFPViewerPlugin.getImage(e.getOutlineIcon());
		}
		else {
			// Null leaves non-AFP elements without an icon, unlike getStyledText, which throws.
			return null;
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		// The helper is created once per provider, so it is released only here.
		mStyleHelper.dispose();
	}
}
