/*
 * Shows and edits the document template's protection settings and its optional serial object. The
 * protect check box governs two sub-options, allow explain and allow attachments; any change made
 * by the user goes to the template through protectContent with the current flags. The serial check
 * box creates or clears the template's SerialObject and reloads the embedded data provider details
 * so they follow it. doLoad reads the template back into all check boxes, and the isLoading flag
 * keeps those programmatic updates from being written back to the model.
 */
package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.editor.model.AllowedOperation;
import de.dorrevia.mtext.workbench.common.syntax.AtomProSyntax;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.DesignerObjectFactory;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.SerialObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DocumentTemplateDetailsComposite extends AbstractEditorComposite
{
	private Button mSerialCheckBox;
	private DataProviderDetailsComposite mDetails;
	private DocumentTemplateObject mTemplateObject;
	private Button mProtectCheckBox;
	private Button mAllowExplainCheckBox;
	private Button mAllowAttachmentsCheckBox;
	
	public DocumentTemplateDetailsComposite(Composite parent, TemplateDesignerContentEditor editor)
	{
		super(parent, editor);
	}
	
	/**
	 * Builds the operations array from the two sub-option boxes, EXPLAIN before ATTACHMENTS; with
	 * neither checked the result is an empty array, not null.
	 */
	private AllowedOperation[] getAllowedOperations()
	{
		ArrayList<AllowedOperation> result = new ArrayList<AllowedOperation>();
		if (mAllowExplainCheckBox.getSelection()) result.add(AllowedOperation.EXPLAIN);
		if (mAllowAttachmentsCheckBox.getSelection()) result.add(AllowedOperation.ATTACHMENTS);

		return result.toArray(new AllowedOperation[result.size()]);
	}	
	
	protected void createContent()
	{
		Composite composite = new Composite(this, SWT.NONE);
		// Two columns: protect and explain fill the first row, and the empty label added below
		// takes the first cell of the second row so that attachments lines up under explain.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		mProtectCheckBox = mFormToolkit.createButton(composite, Messages.getString("LabelProtect"), SWT.CHECK);
		mProtectCheckBox.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		mProtectCheckBox.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				boolean selected = mProtectCheckBox.getSelection();

				// The previous flag is kept and restored in finally, so a call made while loading
				// stays in loading mode, and one made by the user returns to normal before
				// protectContent runs.
				final boolean loading = isLoading();
				setLoading(true);
				try
				{
					mAllowExplainCheckBox.setVisible(selected);
					mAllowAttachmentsCheckBox.setVisible(selected);
					// Turning protection on checks both sub-options by default, so checking
					// protect calls protectContent(true, [EXPLAIN, ATTACHMENTS]); turning it off
					// hides them but keeps their state.
					if (selected)
					{
						mAllowExplainCheckBox.setSelection(true);
						mAllowAttachmentsCheckBox.setSelection(true);
					}
				}
				finally { setLoading(loading); }

				if (!isLoading()) mTemplateObject.protectContent(selected, getAllowedOperations());
			}
		});

		mAllowExplainCheckBox = mFormToolkit.createButton(composite, Messages.getString("LabelAllowExplain"),
			SWT.CHECK);
		mAllowExplainCheckBox.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		mAllowExplainCheckBox.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// The sub-options are only visible while protect is checked, so their listeners
				// always pass true for protection.
				if (!isLoading()) mTemplateObject.protectContent(true, getAllowedOperations());
			}
		});

		// Filler cell for the two-column grid.
		mFormToolkit.createLabel(composite, "");
		
		mAllowAttachmentsCheckBox = mFormToolkit.createButton(composite, 
			Messages.getString("DocumentTemplateDetailsComposite.AllowAttachmentsLabel"), SWT.CHECK);
		mAllowAttachmentsCheckBox.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		mAllowAttachmentsCheckBox.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				if (!isLoading()) mTemplateObject.protectContent(true, getAllowedOperations());
			}
		});

		Label separator = new Label(this, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.verticalIndent = 10;
		separator.setLayoutData(layoutData);

		layoutData = new GridData(SWT.FILL, GridData.CENTER, true, false);
		layoutData.verticalIndent = 10;
		mSerialCheckBox = mFormToolkit.createButton(
			this, Messages.getString("LabelSerial"), SWT.CHECK);
		mSerialCheckBox.setLayoutData(layoutData);
		mSerialCheckBox.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if(!isLoading())
				{
					boolean selection = mSerialCheckBox.getSelection();
					// Runs only on user changes; afterwards the details are reloaded so they show
					// the serial object that was just created, or none after clearing.
					mDetails.setEnabled(selection);
										
					if (!selection)
					{
						mTemplateObject.clearSerialObject();
					}
					else
					{
						DesignerObjectFactory.createDesignerObject(mTemplateObject, SerialObject.class);							
					}
					
					mDetails.load(mTemplateObject);
				}
			}
		});
		mSerialCheckBox.setVisible(true);

		mDetails = new DataProviderDetailsComposite(this, mEditor);
	}

	/**
	 * The details are enabled only while there is a serial object.
	 */
	protected void doLoad(AbstractDesignerObject deo)
	{
		// Any object other than a DocumentTemplateObject fails this cast with a
		// ClassCastException.
		mTemplateObject = (DocumentTemplateObject)deo;
		SerialObject serialObject = mTemplateObject.getSerialObject();
		mSerialCheckBox.setSelection(serialObject != null);
		
		mDetails.load(mTemplateObject);
		mDetails.setEnabled(serialObject != null);
		
		AtomProSyntax proOnElement = mTemplateObject.findProOnElement();
		mProtectCheckBox.setSelection(proOnElement != null);
		if (proOnElement != null)
		{
			mAllowExplainCheckBox.setVisible(true);
			mAllowAttachmentsCheckBox.setVisible(true);

			
			// Collections.EMPTY_LIST is a raw list, hence the unchecked suppression; when the
			// element has no allowed operations, both sub-options end up unchecked.
			@SuppressWarnings("unchecked")
			List<AllowedOperation> allowedOperations = proOnElement.getAllowedOperations() == null ?
				Collections.EMPTY_LIST : Arrays.asList(proOnElement.getAllowedOperations());

			mAllowExplainCheckBox.setSelection(allowedOperations.contains(AllowedOperation.EXPLAIN));
			mAllowAttachmentsCheckBox.setSelection(allowedOperations.contains(AllowedOperation.ATTACHMENTS));
		}
		else
		{
			// Without protection the sub-options are hidden, while their selection stays as it was
			// before.
			mAllowExplainCheckBox.setVisible(false);
			mAllowAttachmentsCheckBox.setVisible(false);
		}
	}

}
