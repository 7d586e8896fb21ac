/*
 * Edits a single condition as a left expression, an operator and, for operators other than
 * IS_EMPTY and IS_NOT_EMPTY, a right expression. load copies a ConditionElementObject and its
 * editing context into fields, and createDialogArea builds the widgets from those fields. Modify
 * and selection listeners write edits back into the same fields and recompute the OK status, and
 * save copies the fields into a target condition. load must run before the dialog opens, because
 * the text fields and their content proposals are set up from its values only when they are
 * created.
 */
package de.dorrevia.mtext.workbench.templatedesigner.dialogs;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.editor.contentassist.AutoCompleteTextHelper;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProvider;
import de.dorrevia.mtext.workbench.common.editor.contentassist.SyntaxElementContentProposalProviderFactory;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionElementObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.ConditionElementObject.ConditionOperator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ConditionDialog extends SelectionStatusDialog
	{
	/**
	 * Editing state, kept in sync by the widget listeners; it lives apart from the widgets, so
	 * rebuilding the layout loses no input.
	 */
	private String mLeftValue = "";
	private ConditionOperator mOperator = ConditionOperator.EQUAL;
	private String mRightValue = "";
	
	private Combo mOperatorCombo;
	private Text mLeftValueText;
	private Text mRightValueText;
	private Label mOperatorLabel;
	private Label mRightValueLabel;
	private Composite mMainComposite;
	private Label mLeftValueLabel;
	private AutoCompleteTextHelper mLeftValueTextHelper;
	private AutoCompleteTextHelper mRightValueTextHelper;
    /**
     * Context handed to the content proposal providers of both text fields; both stay null unless
     * load is called before the widgets are created.
     */
    private IFile mEditedFile;
    private ISyntaxElement mElement;
	
	public ConditionDialog(Shell parentShell)
		{
		super(parentShell);
		}
	
	/**
	 * Left empty because callers read the outcome through save rather than through the dialog's
	 * result list.
	 */
	@Override
	protected void computeResult()
		{
		// Nothing to do here ...
		}

	@Override
	protected Control createDialogArea(Composite parent)
		{
		Composite composite = (Composite)super.createDialogArea(parent);
		createMainComposite(composite);
		// Sets the status from the loaded values before any edit, so an empty required expression
		// is reported as soon as the dialog opens.
		updateOKStatus();
		return composite;
		}
	
	private void createMainComposite(Composite parent)
		{
		mMainComposite = new Composite(parent, SWT.NONE);
		// Three columns with a right value and two without: the labels are created first as one
		// grid row and the controls as the next, so each label sits above its control.
		mMainComposite.setLayout(new GridLayout(getLayoutColumns(), false));
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = GridData.BEGINNING;
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		data.widthHint = 500;
		mMainComposite.setLayoutData(data);

		mLeftValueLabel = new Label(mMainComposite, SWT.NONE);
		mLeftValueLabel.setText(Messages.getString("LabelLeftValue"));
		GridData layoutData = new GridData();
		layoutData.horizontalIndent = 7;
		mLeftValueLabel.setLayoutData(layoutData);

		mOperatorLabel = new Label(mMainComposite, SWT.NONE);
		mOperatorLabel.setText(Messages.getString("LabelOperator"));
		layoutData = new GridData();
		layoutData.widthHint = 80;
		mOperatorLabel.setLayoutData(layoutData);
		
		// The right label and the right text belong to different grid rows, so visibility is
		// checked once per row to keep the columns aligned.
		if (isRightValueVisible())
			{
			createRightValueLabel();
			}
		
		createLeftValueText();
		createOperatorCombo();
		
		if (isRightValueVisible())
			{
			createRightValueText();
			}
		}
	
	private void createLeftValueText()
		{
		mLeftValueTextHelper = new AutoCompleteTextHelper(mMainComposite, null, true, true, null, false, new SyntaxElementContentProposalProviderFactory());
		mLeftValueText = mLeftValueTextHelper.getTextWidget();

		SyntaxElementContentProposalProvider proposalProvider = (SyntaxElementContentProposalProvider)mLeftValueTextHelper.getProposalProvider();
		// Proposals offer data providers and variables, resolved against the syntax element and
		// file passed to load.
		proposalProvider.connect(mElement, mEditedFile, SyntaxElementContentProposalProvider.DATA_PROVIDERS | SyntaxElementContentProposalProvider.VARIABLES, true);
		
		mLeftValueText.setText(mLeftValue);
		mLeftValueText.addModifyListener(new ModifyListener()
			{
			@Override
			public void modifyText(ModifyEvent e)
				{
				mLeftValue = mLeftValueText.getText();
				updateOKStatus();
				}
			});
		}

	private void createOperatorCombo()
		{
		mOperatorCombo = new Combo(mMainComposite, SWT.READ_ONLY);
		String[] items = new String[]
			{
			Messages.getString("OperatorEquals"), // 0
			Messages.getString("OperatorNotEquals"), // 1
			Messages.getString("OperatorLess"), // 2
			Messages.getString("OperatorLessOrEquals"), // 3
			Messages.getString("OperatorGreater"), // 4
			Messages.getString("OperatorGreaterOrEquals"), // 5
			Messages.getString("OperatorIsEmpty"), // 6
			Messages.getString("OperatorIsNotEmpty"), // 7
			};
		mOperatorCombo.setItems(items);
		// The combo index and the ConditionOperator ordinal are used interchangeably here and in
		// the listener, so the item list must follow the enum's declaration order.
		mOperatorCombo.select(mOperator.ordinal());
		mOperatorCombo.setVisibleItemCount(items.length);

		GridData layoutData = new GridData();
		layoutData.widthHint = 80;
		mOperatorCombo.setLayoutData(layoutData);
		
		mOperatorCombo.addSelectionListener(new SelectionAdapter()
			{
			@Override
			public void widgetSelected(SelectionEvent e)
				{
				// Read before mOperator changes, so the layout is rebuilt only when the right
				// value appears or disappears; for example, EQUAL to LESS keeps the widgets, while
				// EQUAL to IS_EMPTY rebuilds them.
				boolean wasRightValueVisible = isRightValueVisible();
				mOperator = ConditionOperator.values()[mOperatorCombo.getSelectionIndex()];
				updateOKStatus();
				if (wasRightValueVisible != isRightValueVisible())
					{
					updateLayout();
					}
				}
			});
		}
	
	private int getLayoutColumns()
		{
		if (isRightValueVisible())
			{
			return 3;
			}
		else
			{
			return 2;
			}
		}

	private boolean isRightValueVisible()
		{
		if (mOperator == ConditionOperator.IS_EMPTY || mOperator == ConditionOperator.IS_NOT_EMPTY)
			{
			return false;
			}
		else
			{
			return true;
			}
		}

	private void createRightValueLabel()
		{
		mRightValueLabel = new Label(mMainComposite, SWT.NONE);
		mRightValueLabel.setText(Messages.getString("LabelRightValue"));
		GridData layoutData = new GridData();
		layoutData.horizontalIndent = 7;
		mRightValueLabel.setLayoutData(layoutData);
		}
	
	private void createRightValueText()
		{
		mRightValueTextHelper = new AutoCompleteTextHelper(mMainComposite, null, true, true, null, false, new SyntaxElementContentProposalProviderFactory());
		mRightValueText = mRightValueTextHelper.getTextWidget();
		
		SyntaxElementContentProposalProvider proposalProvider = (SyntaxElementContentProposalProvider)mRightValueTextHelper.getProposalProvider();
		proposalProvider.connect(mElement, mEditedFile, SyntaxElementContentProposalProvider.DATA_PROVIDERS | SyntaxElementContentProposalProvider.VARIABLES, true);
		
		// Restores the text that mRightValue kept while the field was hidden, for example after
		// switching from EQUAL to IS_EMPTY and back.
		mRightValueText.setText(mRightValue);
		mRightValueText.addModifyListener(new ModifyListener()
			{
			@Override
			public void modifyText(ModifyEvent e)
				{
				mRightValue = mRightValueText.getText();
				updateOKStatus();
				}
			});
		}
	
	/**
	 * Keeps the current operator when the condition or its operator is null. Null expressions
	 * become empty strings, so the length checks in updateOKStatus never see null.
	 */
	public void load(ConditionElementObject condition, ISyntaxElement syntaxElement, IFile editedFile)
		{
        mEditedFile = editedFile;
        mElement = syntaxElement;
		if (condition != null)
			{
			if (condition.getOperator() != null)
				{
				mOperator = condition.getOperator();
				}

			String leftExpression = condition.getLeftExpression();
			mLeftValue = leftExpression == null ? "" : leftExpression;
			String rightExpression = condition.getRightExpression();
			mRightValue = rightExpression == null ? "" : rightExpression;
			}
		}

	/**
	 * Writes all three fields regardless of operator, so a right expression entered before
	 * choosing IS_EMPTY is stored too.
	 */
	public void save(ConditionElementObject condition)
		{
		condition.setOperator(mOperator);
		condition.setLeftExpression(mLeftValue);
		condition.setRightExpression(mRightValue);
		}

	protected void updateOKStatus()
		{
		boolean visible = isRightValueVisible();
		IStatus status;
		// OK needs a non-empty left value, and a non-empty right value only while the right value
		// is shown. Left "a" with EQUAL and right "" gives ERROR; left "a" with IS_EMPTY gives OK.
		if (mLeftValue.length() > 0 && (!visible || mRightValue.length() > 0))
			{
			status = new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK, "", null);
			}
		else
			{
			status = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, "", null);
			}
		updateStatus(status);
		}
	
	private void updateLayout()
		{
		// The column count and the set of widgets depend on the operator, so the whole composite
		// is disposed and rebuilt from the fields instead of adding or removing single controls.
		// parent.layout() then recomputes the dialog area.
		Composite parent = mMainComposite.getParent();
		mMainComposite.dispose();
		mMainComposite = null;
		createMainComposite(parent);
		parent.layout();
		// Focus moves to the right text when it has just appeared, and otherwise to the left text.
		if (isRightValueVisible())
			{
			mRightValueText.setFocus();
			}
		else
			{
			mLeftValueText.setFocus();
			}
		}
	}
