/*
 * A composite holding a forms-toolkit Form whose header shows a localized title, an image and a
 * two-colour gradient. Callers place their controls in the form body, returned by getClient, which
 * uses a FillLayout.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DataModelEditorPage extends Composite {
	
	private Form mForm;

	public DataModelEditorPage(Composite parent, String titleMsgKey, String imgResKey, FormToolkit formToolkit) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		// Grid layout data is set only when the parent uses a GridLayout, so the page then fills
		// and grabs space in both directions.
		if (parent.getLayout() instanceof GridLayout == true) {
			setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());	
		}
		
		mForm = formToolkit.createForm(this);
		mForm.setText(Messages.getString(titleMsgKey));
		mForm.setImage(DataMappingPlugin.getImage(imgResKey));
		mForm.getBody().setLayout(new FillLayout());
		FormColors colors = formToolkit.getColors();
		Color top = colors.getColor(IFormColors.H_GRADIENT_END);
		Color bot = colors.getColor(IFormColors.H_GRADIENT_START);
		// The single percentage 100 spreads the gradient over the full height, from H_GRADIENT_END
		// at the top to H_GRADIENT_START at the bottom; true makes it vertical.
		mForm.setTextBackground(new Color[] {top, bot}, new int[] {100}, true);
	}
	
	public Composite getClient() {
		return mForm.getBody();
	}

}
