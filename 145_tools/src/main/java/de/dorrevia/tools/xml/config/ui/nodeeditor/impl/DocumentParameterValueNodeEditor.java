/*
 * Hosts a replaceable sub node editor inside its own composite and picks which one from a master
 * value: "KW_STATUS" gets a "parameterCombo" editor, anything else a "parameterValue" editor. The
 * master value arrives either from another editor's change event or, when the "master-node-xpath"
 * parameter is set, from a listener on the value provider that resolves that XPath. Value, base
 * control and control count are delegated to the current sub editor. doFillIntoGrid has to run
 * first, since sub editors are built into its composite with its toolkit, and loadEditorParameters
 * must precede setValueProvider for the XPath listener to be added.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorDynamicDataProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeEditorSettings;
import de.dorrevia.tools.xml.config.ui.nodeeditor.INodeValueProvider;
import de.dorrevia.tools.xml.config.ui.nodeeditor.ValueChangeListenerAdapter;

import java.beans.PropertyChangeEvent;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Node editor for entering a value of a document parameter.
 */
public class DocumentParameterValueNodeEditor extends BaseNodeEditor
{
	// the sub node editor
	private Composite mSubEditorComposite;
	/**
	 * Replaced on every master change; null before the first creation or when the factory returns
	 * no editor, in which case getValue returns null and setControlValue does nothing.
	 */
	private BaseNodeEditor mSubNodeEditor;

	private FormToolkit mToolkit;

	private final int mSubEditorCompositeLayoutColumns = 1;
	
	private String mParamMasterNodeXPath;

	
	public DocumentParameterValueNodeEditor()
	{
		super();
	}

	
	@Override
	protected Control getBaseControl()
	{
		if (mSubNodeEditor != null)
			return mSubNodeEditor.getBaseControl();
		return mSubEditorComposite;
	}

	
	@Override
	public int getNumberOfControls()
	{
		// Example: a sub editor reporting 2 controls gives 3.
		int result = 1; // this is mSubEditorComposite
		if (mSubNodeEditor != null)
			result += mSubNodeEditor.getNumberOfControls();
		return result;
	}


	@Override
	protected void setControlValue(String newValue, boolean disableFireListener)
	{
		// This node editor only delegates to the sub node editor
		if (mSubNodeEditor != null)
			mSubNodeEditor.setControlValue(newValue, disableFireListener);
	}

	
	@Override
	protected void onChangeAnotherEditorValue(INodeEditorSettings nodeEditorSettings, PropertyChangeEvent event)
	{
		super.onChangeAnotherEditorValue(nodeEditorSettings, event);

		// Expects a NodeValueProvider source and a String or null new value; a null new value
		// falls back to the source's current value.
		String newValue = (String) event.getNewValue();
		NodeValueProvider source = (NodeValueProvider) event.getSource();
		String value = source.getValue();
		if (newValue == null && value != null)
		{
			newValue = value;
		}
		onChangeMasterValue(newValue);
	}	
	
	
	private void onChangeMasterValue(String newValue)
	{
		Display display = getDisplay();
		// syncExec builds the editor on the UI thread and blocks the caller until done; without a
		// live composite getDisplay is null and the change is dropped.
		if (display != null) display.syncExec(new Runnable()
		{
			@Override
			public void run()
			{
				createSubNodeEditor(newValue);
			}
		});
	}


	private void createSubNodeEditor(String value)
	{
		// Disposing first keeps at most one sub editor's widgets in the composite.
		disposeCurrentSubNodeEditor();

		String editorId = null;
		// A null value also falls to "parameterValue".
		if ("KW_STATUS".equals(value))
		{
			editorId = "parameterCombo";
		}
		else
		{
			editorId = "parameterValue";
		}
		INodeEditorSettings settings = getSettings();
		INodeEditorDynamicDataProvider dynamicDataProvider = getDynamicDataProvider();
		mSubNodeEditor = (BaseNodeEditor) NodeEditorFactory.getNodeEditor(editorId, settings, dynamicDataProvider);
		if (mSubNodeEditor != null)
		{
			if (mSubNodeEditor instanceof ParameterComboNodeEditor)
			{
				((ParameterComboNodeEditor) mSubNodeEditor).setDontUseParentEntries(true);
			}
			
			mSubNodeEditor.setHideLabel(true);
			mSubNodeEditor.setControlHorizontalIndent(0);
			
			mSubNodeEditor.createContent(mSubEditorComposite, mToolkit, mSubEditorCompositeLayoutColumns);
			// The sub editor shares this editor's value provider, so it reads and writes the same
			// node, and refreshValue loads the current value into the new control.
			INodeValueProvider valueProvider = getValueProvider();
			mSubNodeEditor.setValueProvider(valueProvider);

			mSubNodeEditor.refreshValue();
		}
		// Runs even when the factory returned null, so the emptied composite is laid out again;
		// toggling the enclosing section's expansion makes it lay out around the changed controls.
		if (mSubEditorComposite != null && !mSubEditorComposite.isDisposed())
		{
			mToolkit.paintBordersFor(mSubEditorComposite);
			mSubEditorComposite.layout();
			
			mSubEditorComposite.getParent().layout();
			Section section = SWTUtils.getParentSection(mSubEditorComposite);
			if (section != null)
			{
				section.setExpanded(false);	
				section.setExpanded(true);			
			}
		}
	}
	

	private void disposeCurrentSubNodeEditor()
	{
		if (mSubNodeEditor != null)
		{
			mSubNodeEditor.setValueProvider(null);
			mSubNodeEditor.dispose();

		}
		SWTUtils.disposeCompositeChildren(mSubEditorComposite);
		mSubNodeEditor = null;
	}


	@Override
	protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns)
	{
		numColumns = super.doFillIntoGrid(parent, toolkit, numColumns);

		mToolkit = toolkit;
		
		// Composite and toolkit are kept because sub editors are created into them later, possibly
		// long after this call.
		mSubEditorComposite = toolkit.createComposite(parent);
		mSubEditorComposite.setMenu(null);
		
		setControlHorizontalIndent(0);
		GridData gd = createGridData(numColumns);
		gd.horizontalIndent = 0;			
		mSubEditorComposite.setLayoutData(gd);
		GridLayout layout = new GridLayout(mSubEditorCompositeLayoutColumns, false);
		layout.marginLeft = 0;
		layout.marginRight = 1;
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginHeight = 2;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
	
		mSubEditorComposite.setLayout(layout);
		
		return 0;
	}

	
	@Override
	protected String getValue()
	{
		if (mSubNodeEditor == null)
			return null;
		
		return mSubNodeEditor.getValue();
	}
	

	@Override
	public void dispose()
	{
		if (mSubNodeEditor != null)
		{
			mSubNodeEditor.dispose();
		}
		if (mSubEditorComposite != null && !mSubEditorComposite.isDisposed())
		{
			mSubEditorComposite.dispose();
		}
		super.dispose();
	}

	
	@Override
	protected Display getDisplay()
	{
		// Null before doFillIntoGrid or after disposal, which makes onChangeMasterValue a no-op.
		if (mSubEditorComposite != null && !mSubEditorComposite.isDisposed())
			return mSubEditorComposite.getDisplay();
		return null;
	}
	
	
	@Override
	public void refreshValue()
	{
		if (mSubNodeEditor == null)
		{
			// create the sub node editor initially with empty value, so this gets the default
			// parameter node editor.
			createSubNodeEditor("");
		}
		super.refreshValue();
	}
	
	
	@Override
	protected ControlDecoration getControlDecoration()
	{
		return null;
	}

	
	@Override
	protected void loadEditorParameters()
	{
		super.loadEditorParameters();
		
		mParamMasterNodeXPath = getEditorParamValue("master-node-xpath");
	}
	
	
	@Override
	public void setValueProvider(INodeValueProvider valueProvider)
	{
		super.setValueProvider(valueProvider);
		
		if (mParamMasterNodeXPath != null)
		{
			getValueProvider().addValueChangeListener(new ValueChangeListenerAdapter()
			{
				@Override
				public void setNode(PropertyChangeEvent event)
				{
					// With a value present, the first value resolved from the XPath picks the
					// editor and no result leaves it unchanged; without a value, "" resets it to
					// "parameterValue".
					boolean valueNotExist = getValueProvider().isValueNotExist();
					if (!valueNotExist)
					{
						String[] values = getValueProvider().resolveXPathNodeValues(mParamMasterNodeXPath, false, true);
						if (values != null && values.length > 0)
						{
							String value = values[0];
							onChangeMasterValue(value);
						}
					}
					else
					{
						onChangeMasterValue("");
					}
				}
			});
		}
	}

	
}
