package de.dorrevia.mtext.workbench.templatedesigner.editor.components;

import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerContentEditor;
import de.dorrevia.mtext.workbench.templatedesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.CaseObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * <code>CaseComposite</code> edits the value of a case object.
 */
public class CaseComposite extends AbstractEditorComposite
{
	/**
	 * Object representing the current case object.
	 */
	private CaseObject mCaseObject;

	/**
	 * Input field for the case value.
	 */
	private Text mValue;

	/**
	 * Creates a new CaseComposite instance.
	 *
	 * @param pParent
	 * the parent composite
	 * @param pEditor
	 * the editor holding this composite
	 */
	public CaseComposite(Composite pParent, TemplateDesignerContentEditor pEditor)
	{
		super(pParent, pEditor);
	}

	/**
	 * Creates the composite layout.
	 */
	@Override
	protected void createContent()
	{
		// This runs inside the superclass constructor, so mValue must keep having no field
		// initializer, or it would be reset to null after being assigned here.
		Composite lComposite = new Composite(this, SWT.NONE);
		GridLayout lLayout = new GridLayout(2, false);
		lLayout.marginHeight = 0;
		lLayout.marginWidth = 0;
		lLayout.marginTop = 7;
		lComposite.setLayout(lLayout);
		lComposite.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, true));

		String lLabelText = Messages.getString("ContentItemCase");

		mFormToolkit.createLabel(lComposite, lLabelText, SWT.SINGLE);

		Composite lValueComposite = mFormToolkit.createComposite(lComposite, SWT.SINGLE);
		lValueComposite.setLayout(new FillLayout());
		lValueComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		mValue = mFormToolkit.createText(lValueComposite, "", SWT.SINGLE);
		mValue.addModifyListener(
			new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					// setText() in doLoad also fires this listener, and the loading check keeps a
					// load from writing the text back into the case object.
					if (!isLoading())
					{
						// The case object is updated on every modification, and each change is
						// reported as a property change.
						mCaseObject.setValue(mValue.getText());
						fireObjectPropertyChange();
					}
				}
			}
		);
	}

	/**
	 * Returns the number of columns of the composite's layout.
	 *
	 * @return the number of columns of the composite's layout
	 */
	@Override
	protected int getColumns()
	{
		return 2;
	}

	/**
	 * Loads the specified designer object into the editor composite.
	 *
	 * @param pDesignerObject the designer object currently selected
	 */
	@Override
	protected void doLoad(AbstractDesignerObject pDesignerObject)
	{
		// A null selection leaves the previous case object and the displayed text unchanged.
		if (pDesignerObject != null)
		{
			mCaseObject = (CaseObject) pDesignerObject;

			mValue.setText(mCaseObject.getValue());
		}
	}

	/**
	 * Disposes this composite.
	 */
	@Override
	public void dispose()
	{
		super.dispose();
	}
}
