/*
 * Multi-line text editor for an eraser filter expression with keyword and metadata completion,
 * which accepts a value only if it parses as a Filter and converts for document resources. isValid
 * stores the parse error text in a field that getValidTooltipTextForInvalidValue returns, so the
 * tooltip reflects the last validated value.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.FilterParseException;
import de.dorrevia.mtext.docstore.model.FilterConverter;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AbstractContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.IContentProposalProviderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Node editor for an eraser filter.
 */
public class EraserFilterNodeEditor extends StringNodeEditor
{
	private String mErrorMessage;

	private AutoCompleteTextHelper mTextHelper;

	
	@Override
	protected int doFillIntoGrid(Composite parent, FormToolkit toolkit, int numColumns)
	{
		super.doFillIntoGrid(parent, toolkit, numColumns);
		
		GridData gd = (GridData) mTextField.getLayoutData();
		// Example: with a row height of 17 the field is at least 53 pixels tall; the field and,
		// inside a Section, the section too take extra vertical space.
		int h = 3 * getRowHeight() + 2; // Size for 3 lines.
		gd.minimumHeight = h;
		gd.grabExcessVerticalSpace = true;
		gd.verticalAlignment = GridData.FILL;
		
		if (parent.getParent() instanceof Section)
		{
			gd = (GridData) parent.getParent().getLayoutData();
			gd.verticalAlignment = GridData.FILL;
			gd.grabExcessVerticalSpace = true;
		}
		return 0;
	}
	

	@Override
	protected Text createTextControl(Composite parent, FormToolkit formToolkit, int style)
	{
		style |= SWT.BORDER;
		
		// The helper builds the text widget with the given style plus a border and the eraser
		// proposal provider; connect is called on that provider before the widget is returned.
		mTextHelper = new AutoCompleteTextHelper(parent, formToolkit, true, false, style, false, new IContentProposalProviderFactory()
		{
			@Override
			public AbstractContentProposalProvider createContentProposalProvider(boolean fillItems)
			{
				return new EraserFilterContentProposalProvider(fillItems);
			}

			@Override
			public char[] getAutoActivationCharacters()
			{
				// disable auto complete in Texteditor
				return new char[0];
			}
		});
		
		((EraserFilterContentProposalProvider)(mTextHelper.getProposalProvider())).connect();
		
		return mTextHelper.getTextWidget();
	}
	
	
	@Override
	protected boolean isValid(String newValue)
	{
		mErrorMessage = null;

		// An empty value is valid; only a FilterParseException from parsing or conversion marks it
		// invalid, other exceptions propagate.
		if (!StringUtilities.isEmpty(newValue))
		{
			try
			{
				Filter f = Filter.valueOf(newValue);
				FilterConverter.convertFilter(f, ResourceType.DOCUMENT);
			}
			catch (FilterParseException e)
			{
				mErrorMessage = e.getLocalizedMessage();
				return false;
			}
		}
		return true;
	}


	@Override
	protected String getValidTooltipTextForInvalidValue(String newValue)
	{
		return mErrorMessage;
	}

}
