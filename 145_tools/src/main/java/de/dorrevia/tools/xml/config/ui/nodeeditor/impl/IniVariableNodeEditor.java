/*
 * Edits a value stored as an ini variable reference while showing only the variable name.
 * setControlValue converts incoming values to the name, and changeValue converts entered names
 * back into ini form, both through IniVariableUtils. The text field is wrapped in a composite
 * together with a label, and the context menu gains a reset entry.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.dom.IniVariableUtils;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.tools.xml.config.ui.resource.XMLEditorMessages;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class IniVariableNodeEditor extends StringNodeEditor
{
	private Composite mComposite;

	@Override
	protected boolean changeValue(String newValue)
	{
		// Every edit passes through toStoreValue, so the bare typed name is never stored as is.
		newValue = toStoreValue(newValue);
		return super.changeValue(newValue);
	}
	
	@Override
	protected void setControlValue(String newValue, boolean disableFireListener)
	{
		IniVariableUtils.VariableDef variableDef = IniVariableUtils.convertIniToValue(newValue);
		// The field shows variableName, the name part extracted by convertIniToValue, not the
		// stored string.
		super.setControlValue(variableDef.variableName, disableFireListener);
	}

	protected String toStoreValue(String designValue)
	{
		String result = IniVariableUtils.convertValueToIni(designValue, "");
		return result;
	}
	
	protected String toDesignValue(String storedValue)
	{
		// Drops the first and last character; the stored value must be at least two characters
		// long or substring throws.
		String result = storedValue.substring(1, storedValue.length() - 1);
		return result;
	}

	@Override
	public void menuAboutToShow(IMenuManager menuManager)
	{
		menuManager.add(new ResetValueAction());
		menuManager.add(new Separator());
		super.menuAboutToShow(menuManager);
	}

	private class ResetValueAction extends Action
	{
		public String getText() {
			return XMLEditorMessages._UI_MENU_RESET_TO_VALUE;
		}

		public void run() {
			// Calls the parent's changeValue directly and bypasses toStoreValue, so the empty
			// string is stored without ini conversion.
			IniVariableNodeEditor.super.changeValue("");
		}
	}

	@Override
	protected GridData createGridData(int numColumns) {
		GridData gridData = super.createGridData(numColumns);
		return gridData;
	}

	@Override
	protected Text getTextControl(Composite parent, FormToolkit formToolkit)
	{
		// The composite and label are built only on the first call; later calls return the
		// existing text control.
		Text result = getTextControl();
		if (result == null) {
			mComposite = formToolkit.createComposite(parent);
			final GridLayout gridLayout = new GridLayout(4, false);
			SWTUtils.resetMarginsGridLayout(gridLayout);
			mComposite.setLayout(gridLayout);
			final GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
			mComposite.setLayoutData(gridData);

			// The text control is created inside the composite, so the label sits beside it rather
			// than in the parent grid.
			result = super.getTextControl(mComposite, formToolkit);
			formToolkit.createLabel(mComposite, XMLEditorMessages.ENVIRONMENT_SPECIFIC_PARAM);
		}
		return result;
	}

	@Override
	public void dispose()
	{
		// Inherited disposal runs first, then the wrapping composite, whose disposal also disposes
		// the label.
		super.dispose();
		if (mComposite != null)
			SWTUtils.dispose(mComposite);
	}

	public int getControlHorizontalIndent() {
		return super.getControlHorizontalIndent();
	}

	@Override
	protected void loadEditorParameters() {
		super.loadEditorParameters();
		// Set after loading the inherited parameters, so the change-to-ini option stays off
		// whatever those parameters contain.
		setAvailableChangeToIniValue(false);
	}
	
	@Override
	protected void getControls(List<Control> controls) {
		// Reports only the wrapping composite, which contains both the text and the label; the
		// inherited controls are not added.
		controls.add(mComposite);
	}

	@Override
	protected boolean isPassword()
	{
		return false;
	}
	
	@Override
	protected boolean isValid(String newValue)
	{
		// A value is valid only if IniVariableUtils recognizes it as an ini parameter value.
		boolean result = IniVariableUtils.isIniParamValue(newValue);
		return result;
	}
}
