/*
 * Hosts one replaceable sub-editor inside its own composite and rebuilds it on every value set:
 * values that IniVariableUtils reports as INI parameters get the "IniParam" editor, all others get
 * the editor whose id getSubEditorId returns. doFillIntoGrid must run before any value is set,
 * because it creates the composite and stores the toolkit and column count that the rebuild
 * reuses. Value reads, enabling, validity refresh and the sub-editor list are forwarded to the
 * current sub-editor. As a listener on its value provider, it refreshes only when a value switches
 * between INI-parameter and plain form.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.dom.IniVariableUtils;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.IValueChangeListener;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class KwIniBaseNodeEditor extends BaseNodeEditor
	implements IValueChangeListener
{

	/**
	 * Created once in doFillIntoGrid; only its children are disposed and recreated with each
	 * sub-editor.
	 */
	private Composite mSubEditorComposite;

	/**
	 * Null until a value is set while a value provider is present, and also when no editor id or
	 * factory result is available.
	 */
	private BaseNodeEditor mSubNodeEditor;

	/**
	 * Kept here rather than read from the controls, so the state survives each rebuild of the
	 * sub-editor.
	 */
	private boolean mSubEditorEnabled = true;

	private FormToolkit mToolkit;

	/**
	 * Columns left over by the base layout; used both for the composite's grid and for the
	 * sub-editor's createContent.
	 */
	private int mSubEditorNumColumns;

	// Parameter from the .xml files:
	private String mSubEditorId;

	/**
	 * Subclasses return a fixed id. The default is the "editor-id-for-ini" parameter, which is
	 * null before loadEditorParameters; in that case only INI-parameter values get a sub-editor.
	 */
	protected String getSubEditorId() {
		return mSubEditorId;
	}

	@Override
	protected Control getBaseControl() {
		if (mSubNodeEditor != null) {
			return mSubNodeEditor.getBaseControl();
		}
		return mSubEditorComposite;
	}

	@Override
	public boolean isEnabled() {
		return mSubEditorEnabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Stored first, since createSubNodeEditor restores this flag after each rebuild.
		mSubEditorEnabled = enabled;
		if (mSubNodeEditor != null) {
			mSubNodeEditor.setEnabled(enabled);
		}

		// Todo: Beware if we have more than one editor in this main editor composite!
		//
		super.setEnabled(enabled);
		setEnabled(enabled, mSubEditorComposite);
	}

	@Override
	public int getNumberOfControls() {
		// The composite plus whatever the sub-editor reports; for example, a sub-editor with two
		// controls gives 3.
		int result = 1; // subEditorComposite
		if (mSubNodeEditor != null) {
			result += mSubNodeEditor.getNumberOfControls();
		}
		return result;
	}

	@Override
	protected void setControlValue(String newValue, boolean disableFireListener) {
		INodeValueProvider valueProvider = getValueProvider();
		// Without a value provider nothing is built; otherwise the sub-editor is recreated on
		// every call, even when its kind stays the same.
		if (valueProvider != null) {
			createSubNodeEditor(newValue);
			if (mSubNodeEditor != null) {
				// The rebuild has already loaded the provider's value; this then applies newValue
				// with the caller's listener flag.
				mSubNodeEditor.setControlValue(newValue, disableFireListener);
			}
		}
	}

	private void createSubNodeEditor(String value) {
		// The enabled flag is saved and the composite is forced enabled while the old children are
		// disposed; the finally block restores the flag on the sub-editor, the base and the
		// composite even if the rebuild throws.
		boolean enabled = isEnabled();
		mSubEditorComposite.setEnabled(true); // enabled stays, but for disposing
		try {
			disposeCurrentSubNodeEditor();

			String editorId = null;
			// For example, an INI parameter value yields "IniParam", while a plain value yields
			// getSubEditorId(), so a KwBooleanNodeEditor builds "IniBoolean".
			if (IniVariableUtils.isIniParamValue(value)) {
				editorId = "IniParam";
			}
			else {
				editorId = getSubEditorId();
			}

			if (editorId != null) {
				INodeEditorSettings settings = getSettings();
				INodeEditorDynamicDataProvider dynamicDataProvider = getDynamicDataProvider();
				mSubNodeEditor = (BaseNodeEditor) NodeEditorFactory.getNodeEditor(editorId,
					settings,
					dynamicDataProvider);
			}

			// A null editor id or factory result leaves no sub-editor, so getValue returns null
			// and only the empty composite is shown.
			if (mSubNodeEditor != null) {
				if (mSubNodeEditor instanceof ParameterComboNodeEditor) {
					((ParameterComboNodeEditor) mSubNodeEditor).setDontUseParentEntries(true);
				}

				mSubNodeEditor.setHideLabel(true);
				mSubNodeEditor.setControlHorizontalIndent(0);
				mSubNodeEditor.createContent(mSubEditorComposite, mToolkit, mSubEditorNumColumns);
				// The provider is attached after the controls exist, then refreshValue fills them
				// with its current value.
				INodeValueProvider valueProvider = getValueProvider();
				mSubNodeEditor.setValueProvider(valueProvider);
				mSubNodeEditor.refreshValue();
			}

			// The composite and its parent are both laid out so the new sub-editor's size takes
			// effect.
			if (mSubEditorComposite != null && !mSubEditorComposite.isDisposed()) {
				mToolkit.paintBordersFor(mSubEditorComposite);
				mSubEditorComposite.layout();
				mSubEditorComposite.getParent().layout();

				Section section = SWTUtils.getParentSection(mSubEditorComposite);
				if (section != null) {
					/* Return back to parent's original size: */
					section.setExpanded(false);
					section.setExpanded(true);
				}
			}
		}
		finally {
			setEnabled(enabled);
		}
	}

	private void disposeCurrentSubNodeEditor() {
		if (mSubNodeEditor != null) {
			// The provider is detached first so the sub-editor can drop any listener it
			// registered, as this class's own setValueProvider does.
			mSubNodeEditor.setValueProvider(null);
			mSubNodeEditor.dispose();
		}
		// Children are disposed even when there is no sub-editor, clearing whatever the composite
		// still holds.
		SWTUtils.disposeCompositeChildren(mSubEditorComposite);
		mSubNodeEditor = null;
	}

	@Override
	protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns) {
		// The base class fills its part of the row and returns the columns still free for this
		// editor.
		mSubEditorNumColumns = super.doFillIntoGrid(parent, toolkit, numColumns);

		mToolkit = toolkit;

		mSubEditorComposite = toolkit.createComposite(parent);

		// Todo: ControlKeys geht nicht mit "setControlHorizontalIndent(0)"
		//
		setControlHorizontalIndent(0);

		GridData gd = createGridData(mSubEditorNumColumns);
		mSubEditorComposite.setLayoutData(gd);
		// The inner grid gets the same column count, no side margins and a one-pixel vertical
		// margin.
		GridLayout layout = new GridLayout(mSubEditorNumColumns, false);
		SWTUtils.resetMarginsGridLayout(layout);
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginHeight = 1;
		mSubEditorComposite.setLayout(layout);

		return 0; // Because setControlHorizontalIndent(0);
	}

	@Override
	protected String getValue() {
		// No sub-editor yet means no value; otherwise the sub-editor's current value is this
		// editor's value.
		if (mSubNodeEditor == null) {
			return null;
		}
		return mSubNodeEditor.getValue();
	}

	@Override
	public void dispose() {
		// The sub-editor is disposed first, then the composite if it is still alive, then the base
		// class.
		if (mSubNodeEditor != null) {
			mSubNodeEditor.setValueProvider(null);
			mSubNodeEditor.dispose();
		}
		if (mSubEditorComposite != null && !mSubEditorComposite.isDisposed()) {
			mSubEditorComposite.dispose();
		}
		super.dispose();
	}

	@Override
	protected Display getDisplay() {
		if (mSubEditorComposite != null && !mSubEditorComposite.isDisposed()) {
			return mSubEditorComposite.getDisplay();
		}
		return null;
	}

	@Override
	protected void afterFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns) {
		// nothing
	}

	@Override
	public void setValueProvider(INodeValueProvider valueProvider) {
		// Moves this listener from the old provider to the new one; a null provider just detaches
		// it.
		INodeValueProvider oldValueProvider = getValueProvider();
		if (oldValueProvider != null) {
			oldValueProvider.removeValueChangeListener(this);
		}
		super.setValueProvider(valueProvider);

		if (valueProvider != null) {
			valueProvider.addValueChangeListener(this);
		}
	}

	@Override
	public void setNode(PropertyChangeEvent event) {
		// nothing
	}

	@Override
	public void valueChange(PropertyChangeEvent event) {
		String oldValue = (String) event.getOldValue();
		String newValue = (String) event.getNewValue();

		boolean isOldIniParamValue = IniVariableUtils.isIniParamValue(oldValue);
		boolean isNewIniParamValue = IniVariableUtils.isIniParamValue(newValue);
		// Refreshes only when exactly one of the two values is an INI parameter, for example plain
		// "1" to a parameter value, since the needed sub-editor kind changes then; plain-to-plain
		// changes are left to the sub-editor, which shares the value provider.
		if (isOldIniParamValue ^ isNewIniParamValue) {
			refreshValue();
		}
	}

	@Override
	public void startModifyValue(PropertyChangeEvent event) {
		// nothing is here
	}

	@Override
	public void finishModifyValue(PropertyChangeEvent event) {
		// nothing is here
	}

	@Override
	public void refreshValidityIndicator() {
		if (mSubNodeEditor != null) {
			mSubNodeEditor.refreshValidityIndicator();
		}
	}

	@Override
	protected void loadEditorParameters() {
		super.loadEditorParameters();
		mSubEditorId = getEditorParamValue("editor-id-for-ini");
	}

	@Override
	protected List<BaseNodeEditor> getSubEditors() {
		if (mSubNodeEditor != null) {
			// A one-element list while a sub-editor exists, otherwise an empty list.
			return Arrays.asList(mSubNodeEditor);
		}
		return Collections.EMPTY_LIST;
	}

	@Override
	protected void getControls(List<Control> controls) {
		super.getControls(controls);
		controls.add(mSubEditorComposite);
	}
}
