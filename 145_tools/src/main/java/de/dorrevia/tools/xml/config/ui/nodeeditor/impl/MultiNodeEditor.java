package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Node editor that shows a sub node editor chosen by the value of a master
 * node editor.
 */
public class MultiNodeEditor extends BaseNodeEditor {
	/**
	 * Option: Semicolon separated list of sub editor names: Specify the names
	 * of registered sub node editors.
	 */
	private static final String EDITOR_PARAM_SUBEDITOR_NAMES = "sub-editor-names";

	/**
	 * Option: Semicolon separated list of identifiers of the same size of the
	 * editor names list: Specify identifiers related to the specified editors.
	 */
	private static final String EDITOR_PARAM_IDENTIFIERS = "identifirers";

	/**
	 * Option: Semicolon separated list of editor ids of the same size of the
	 * editor names list: Specify the editor ids related to the specified
	 * editors.
	 */
	private static final String EDITOR_PARAM_EDITOR_IDS = "editor-ids";

	private static final String DEFAULT_SUBEDITOR_NAME = "[default]";

	private Composite mSubEditorComposite;

	private BaseNodeEditor mSubNodeEditor;

	private boolean mSubEditorEnabled = true;

	private FormToolkit mToolkit;

	@SuppressWarnings("unused")
	private final int mSubEditorCompositeLayoutColumns = 3;

	private Map<String, String> mEditorIdentifierMap;

	private Map<String, String> mEditorIdMap;

	/*
	 * @see
	 * de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#getBaseControl
	 * ()
	 */
	@Override
	protected Control getBaseControl() {
		if (mSubNodeEditor != null) {
			return mSubNodeEditor.getBaseControl();
		} else {
			return mSubEditorComposite;
		}
	}

	/**
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#getNumberOfControls()
	 */
	@Override
	public int getNumberOfControls() {
		// One control for the sub editor composite, plus the controls of the current sub editor,
		// if there is one.
		int result = 1;
		if (mSubNodeEditor != null) {
			result += mSubNodeEditor.getNumberOfControls();
		}
		return result;
	}

	/*
	 * @see
	 * de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#setControlValue
	 * (java.lang.String, boolean)
	 */
	@Override
	protected void setControlValue(String newValue, boolean disableFireListener) {
		if (mSubNodeEditor == null) {
			// no master value to which a sub editor can be assigned - try to
			// create a sub editor with the default identifier:
			createSubNodeEditor(null);
		}
		if (mSubNodeEditor != null) {
			mSubNodeEditor.setControlValue(newValue, disableFireListener);
		}
	}

	/**
	 * We are interested in the master editor value: if it changes, we must
	 * replace the sub editor!
	 * 
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#onChangeAnotherEditorValue(de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings,
	 *      java.beans.PropertyChangeEvent)
	 */
	@Override
	protected void onChangeAnotherEditorValue(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent event) {
		// Only changes of the node named as master rebuild the sub editor; changes of any other
		// node are handled by the base class alone.
		super.onChangeAnotherEditorValue(nodeEditorSettings, event);
		String anotherNodeName = nodeEditorSettings.getNodeDeclaration().getName();
		String masterNodeName = getMasterNodeName();
		if (masterNodeName != null && masterNodeName.equals(anotherNodeName)) {
			String newValue = (String) event.getNewValue();
			// NOTE: the given new value can be null even if the element has a
			// value: in that case take the value of the value provider
			NodeValueProvider source = (NodeValueProvider) event.getSource();
			String value = source.getValue();
			if (newValue == null && value != null) {
				newValue = value;
			}
			final String newValueSync = newValue;
			// replace the sub editor inside the GUI thread
			Display display = getDisplay();
			// syncExec blocks the calling thread until the sub editor is rebuilt on the display
			// thread, so the master value and the shown sub editor stay in step.
			if (display != null) display.syncExec(new Runnable() {
				/*
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					createSubNodeEditor(newValueSync);
				}
			});
		}
	}

	/**
	 * Create the sub node editor for the passed master node editor value.
	 * 
	 * @param masterValue
	 */
	private void createSubNodeEditor(String masterValue) {
		// The enablement is read before the old sub editor goes away; the finally block applies it
		// again to the new sub editor and the composite, even when creation throws.
		boolean enabled = isEnabled();
		try {
			disposeCurrentSubNodeEditor();
			// if null: try to take the internal default entry (but only when one
			// has been configured):
			if (masterValue == null && mEditorIdMap.containsKey(DEFAULT_SUBEDITOR_NAME)) {
				masterValue = DEFAULT_SUBEDITOR_NAME;
			}
			// by default we take a string node editor so that the value can be
			// edited
			String editorId = mEditorIdMap.get(masterValue);
			if (editorId == null) {
				editorId = "string";
			}
			// use our settings but create an own editor parameters prefix
			// for the created sub editor so that it is possible to configure the
			// sub editor independently of the master editor:
			INodeEditorSettings settings = (INodeEditorSettings) getSettings().clone();
			String subEditorName = mEditorIdentifierMap.get(masterValue);
			if (!StringUtilities.isEmpty(subEditorName)) {
				settings.setEditorParametersPrefix(subEditorName);
			}
			INodeEditorDynamicDataProvider dynamicDataProvider = getDynamicDataProvider();
			mSubNodeEditor = (BaseNodeEditor) NodeEditorFactory.getNodeEditor(editorId, settings, dynamicDataProvider);
			if (mSubNodeEditor != null) {
				// set inside the combo editor that it cannot use the parent
				// entries for its selection
				if (mSubNodeEditor instanceof ParameterComboNodeEditor) {
					((ParameterComboNodeEditor) mSubNodeEditor).setDontUseParentEntries(true);
				}
				// hide only the label of the sub node editor
				mSubNodeEditor.setHideLabel(true);
				// the sub editor composite has 3 columns
				mSubNodeEditor.createContent(mSubEditorComposite, mToolkit, 3);
				INodeValueProvider valueProvider = getValueProvider();
				mSubNodeEditor.setValueProvider(valueProvider);
				if (valueProvider != null) {
					mSubNodeEditor.refreshValue();
				}
				mSubNodeEditor.setEnabled(enabled);
			}
			if (mSubEditorComposite != null && !mSubEditorComposite.isDisposed()) {
				// force forms to paint their borders
				mToolkit.paintBordersFor(mSubEditorComposite);
				// force layout
				mSubEditorComposite.layout();
				mSubEditorComposite.getParent().layout();
				// force to recalculate the preferred size for expansion!
				Section section = SWTUtils.getParentSection(mSubEditorComposite);
				if (section != null) {
					// Collapsing and expanding the parent section makes it compute its preferred
					// size again for the new sub editor.
					section.setExpanded(false);
					section.setExpanded(true);
				}
			}
		} finally {
			// reset enabled state of the created editor
			setEnabled(enabled);
		}
	}

	private void disposeCurrentSubNodeEditor() {
		if (mSubNodeEditor != null) {
			mSubNodeEditor.setValueProvider(null);
			mSubNodeEditor.dispose();
		}
		// Disposing the composite children after the sub editor also removes any controls it left
		// behind. The composite itself stays and holds the next sub editor.
		SWTUtils.disposeCompositeChildren(mSubEditorComposite);
		mSubNodeEditor = null;
	}

	@Override
	protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns) {
		int columns = super.doFillIntoGrid(parent, toolkit, numColumns);
		mToolkit = toolkit;
		mSubEditorComposite = toolkit.createComposite(parent);
		this.setControlHorizontalIndent(0);
		GridData gd = createGridData(columns);
		mSubEditorComposite.setLayoutData(gd);
		// Three columns, as the sub editor is filled in with numColumns 3.
		GridLayout layout = new GridLayout(3, false);
		SWTUtils.resetMarginsGridLayout(layout);
		layout.marginLeft = 0;
		layout.marginRight = 0;
		layout.marginHeight = 1;
		mSubEditorComposite.setLayout(layout);
		return 0;
	}

	/*
	 * @see
	 * de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#getValue()
	 */
	@Override
	protected String getValue() {
		// Without a sub editor this editor has no value of its own.
		if (mSubNodeEditor == null) {
			// no sub editor: no value
			return null;
		} else {
			return mSubNodeEditor.getValue();
		}
	}

	/**
	 * Free the sub node editor and its composite.
	 */
	@Override
	public void dispose() {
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
		} else {
			return null;
		}
	}

	/**
	 * In this implementation we read the definitions of the sub node editor
	 * mappings: the given master node values map to the sub node editors.
	 * 
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#loadEditorParameters()
	 */
	@Override
	protected void loadEditorParameters() {
		super.loadEditorParameters();
		String subEditorNames = getEditorParamValue(EDITOR_PARAM_SUBEDITOR_NAMES);
		String identifiers = getEditorParamValue(EDITOR_PARAM_IDENTIFIERS);
		String editorIds = getEditorParamValue(EDITOR_PARAM_EDITOR_IDS);
		// The three lists are read in parallel and must hold the same number of tokens. Master
		// values are looked up by identifier. Example: names "a;b", identifiers "x;y", editor ids
		// "string;combo" give {x=a, y=b} and {x=string, y=combo}. A repeated identifier keeps its
		// last entry. Tokens are trimmed, and StringTokenizer skips empty tokens.
		if (subEditorNames != null) {
			mEditorIdentifierMap = new HashMap<String, String>();
			mEditorIdMap = new HashMap<String, String>();
			// resolve separated names:
			List<String> subEditorNameList = new ArrayList<String>();
			StringTokenizer stSubEditorName = new StringTokenizer(subEditorNames, ";");
			StringTokenizer stIdentifiers = new StringTokenizer(identifiers, ";");
			StringTokenizer stEditorIds = new StringTokenizer(editorIds, ";");
			while (stSubEditorName.hasMoreTokens()) {
				String subEditorName = stSubEditorName.nextToken().trim();
				String identifier = stIdentifiers.nextToken().trim();
				String editorId = stEditorIds.nextToken().trim();
				subEditorNameList.add(subEditorName);
				mEditorIdentifierMap.put(identifier, subEditorName);
				mEditorIdMap.put(identifier, editorId);
			}
		}
	}

	@Override
	public void refreshValidityIndicator() {
		if (mSubNodeEditor != null) {
			mSubNodeEditor.refreshValidityIndicator();
		}
	}

	@Override
	protected void afterFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns) {
	}

	/*
	 * @see
	 * de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#controlValidityErrorIndicator
	 * (boolean, java.lang.String)
	 */
	@Override
	protected synchronized void controlValidityErrorIndicator(boolean show, String value) {
		if (mSubNodeEditor != null) {
			mSubNodeEditor.controlValidityErrorIndicator(show, value);
		}
	}

	@Override
	protected ControlDecoration getControlDecoration() {
		return null;
	}

	@Override
	public void setValueProvider(INodeValueProvider valueProvider) {
		super.setValueProvider(valueProvider);
		if (mSubNodeEditor != null) {
			mSubNodeEditor.setValueProvider(valueProvider);
		}
	}

	/**
	 * Returns the current sub editor, if there is one.
	 * 
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#getSubEditors()
	 */
	@Override
	protected List<BaseNodeEditor> getSubEditors() {
		if (mSubNodeEditor != null) {
			return Arrays.asList(mSubNodeEditor);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * The enablement is kept here because the sub editor is replaced when the
	 * master value changes and must get the same enablement.
	 * 
	 * @see de.dorrevia.tools.xml.config.ui.nodeeditor.impl.BaseNodeEditor#isEnabled()
	 */
	@Override
	public boolean isEnabled() {
		return mSubEditorEnabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The field is set before the sub editor is updated so that a sub editor created later
		// gets the same state.
		mSubEditorEnabled = enabled;
		if (mSubNodeEditor != null) {
			mSubNodeEditor.setEnabled(enabled);
		}
		super.setEnabled(enabled);
		setEnabled(enabled, mSubEditorComposite);
	}
}
