/*
 * Lets the user review, add, remove, retype and reposition the guidelines held by a
 * GuidelineHandler in a table, and turns the edits into one undoable GEF command. Each guideline
 * is wrapped in a GuidelineEditData that holds an editable GuidelineData, a link to the original
 * Guideline and an EditType. Table edits change only these wrappers. Removed originals are parked
 * in a separate list. When OK is pressed, okPressed walks the removed list and then the live list,
 * and processItem asks the matching ruler for delete, move or create commands, which callers read
 * through getCommand.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.guidelines.GuidelineType;
import de.dorrevia.mtext.workbench.common.property.UnitValueCellEditorValidator;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.forms.Messages;
import de.dorrevia.mtext.workbench.forms.editors.GuidelineHandler;
import de.dorrevia.mtext.workbench.forms.model.Guideline;
import de.dorrevia.mtext.workbench.forms.model.GuidelineData;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ManageGuidelinesDialog extends SelectionStatusDialog
{
	/**
	 * Column positions in the table; the label provider, the comparator and the cell editor array
	 * are all indexed by these.
	 */
	private static final int COLUMN_INDEX__TYPE = 0;
	private static final int COLUMN_INDEX__POSITION = 1;
	private static final int COLUMN_INDEX__ATTACHED_ID_COUNT = 2;

	private static final String COLUMN_NAME__TYPE = Messages.getString("ManageGuidelinesDialog.Table.Column.Type");
	private static final String COLUMN_NAME__POSITION = Messages.getString("ManageGuidelinesDialog.Table.Column.Position");
	private static final String COLUMN_NAME__ATTACHED_ID_COUNT = Messages.getString("ManageGuidelinesDialog.Table.Column.AttachedIdCount");
	
	/**
	 * Column property keys for the TableViewer; these are the localized column titles, so the cell
	 * modifier identifies columns by comparing against these same strings.
	 */
	private static final String[] COLUMN_PROPERTIES = new String[]
	{
		COLUMN_NAME__TYPE,
		COLUMN_NAME__POSITION, 
		COLUMN_NAME__ATTACHED_ID_COUNT
	};
	
	private UnitValue mValue;

	private UnitValueCellEditorValidator mValidator;
   
   /**
    * Live model of the table; the content provider returns this same list, so adding, removing or
    * sorting it shows up after a viewer refresh.
    */
   private List<GuidelineEditData> mGuidelineEditDataList;
   private final GuidelineHandler mGuidelinesHandler;
   
   /**
    * Removed entries that wrapped an existing guideline; they leave the table but are kept so
    * okPressed can emit delete commands for them.
    */
   private List<GuidelineEditData> mDeleted = new ArrayList<GuidelineEditData>();
   
   /**
    * Stays null until OK is pressed, so getCommand returns null after cancel.
    */
   private CompoundCommand mResultCommand;
   
   private TableViewer mTableViewer;
   private Table mTable;
   private String mTitle = Messages.getString("ManageGuidelinesDialog.Title");

   /**
    * Localized combo labels, built in the same order as mGuidelineTypes so a combo index picks the
    * matching type.
    */
   private String[] mGuidelinesTypeNames;
   
   private GuidelineType[] mGuidelineTypes;
   
   /**
    * Shared sort state for the header clicks; onChange resets it to null so the next sort starts
    * ascending again.
    */
   private GuidelinesComparator mComparator;
   
   private ToolItem mButtonRemove;
	
   /**
    * Constructor.
    */
	public ManageGuidelinesDialog(Shell parentShell, GuidelineHandler guidelinesHandler)
	{
		super(parentShell);

		this.setTitle(mTitle);
		this.setStatusLineAboveButtons(true);

		mGuidelinesHandler = guidelinesHandler;
		
		// Base value for the position validator, expressed in centimetres like the position cells.
		final UnitValue unitValue = new UnitValue(0.0, UnitValue.CM);

		mValidator = new UnitValueCellEditorValidator(unitValue, null, false, null);
		
		this.init();
	}

	/**
	 * Wraps every guideline from the handler in ORIGINAL state; this runs in the constructor,
	 * before any widget exists.
	 */
	private void init()
	{
		List<Guideline> guidelines = mGuidelinesHandler.getGuidelines();
		
		mGuidelineEditDataList = new ArrayList<GuidelineEditData>(guidelines.size());
		
		for(Guideline guideline : guidelines)
		{
			GuidelineEditData guidelineEditData = new GuidelineEditData(guideline);
			mGuidelineEditDataList.add(guidelineEditData);
		}
   }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		// The base area uses a GridLayout; it is widened to two columns, and the toolbar and table
		// each span all columns.
		Composite result = (Composite)super.createDialogArea(parent);
		GridLayout layout = (GridLayout)result.getLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 10;

		this.createContent(result);
		// Shows the initial status, so a guideline that arrives without a type disables OK
		// straight away.
		this.updateOKStatus();
		
		parent.layout(true, true);
	   return result;
	}

	/**
	 * @param parent
	 */
	protected void createContent(Composite parent)
	{
	   // Order matters: createTableViewer ends with updateButtons, which reads mButtonRemove, so
	   // the toolbar must be created first.
	   this.createButtonsComposite(parent);
	   this.createTable(parent);
	   this.createTableViewer();

	   mTableViewer.setContentProvider(new GuidelineTableContentProvider());
	   mTableViewer.setLabelProvider(new GuidelineTableLabelProvider());

		// Sort on the position column
		Collections.sort(mGuidelineEditDataList, this.getComparator(COLUMN_INDEX__POSITION));
		
	   mTableViewer.setInput(mGuidelineEditDataList);
	   mTableViewer.refresh();

	   // Widths are set after the first refresh; together they total 260 pixels inside a table
	   // that is at least 400 wide.
	   mTable.getColumn(COLUMN_INDEX__TYPE).setWidth(85);
	   mTable.getColumn(COLUMN_INDEX__POSITION).setWidth(75);
	   mTable.getColumn(COLUMN_INDEX__ATTACHED_ID_COUNT).setWidth(100);
   }

	/**
	 * @param parent
	 */
	protected void createButtonsComposite(Composite parent)
	{
		GridLayout gridLayout = new GridLayout();
	   gridLayout.numColumns = 2;
	   
	   SWTUtils.resetMarginsGridLayout(gridLayout);

		GridData gridData;

		gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		// Spans every column of the parent's grid, which is 2 after createDialogArea.
		gridData.horizontalSpan = ((GridLayout)parent.getLayout()).numColumns;

		Composite compositeButtons = new Composite(parent, SWT.NONE);
		compositeButtons.setLayoutData(gridData);

		compositeButtons.setLayout(gridLayout);
		
	   {
		   ToolBar toolBar = new ToolBar(compositeButtons, SWT.FLAT);
		   toolBar.setLayoutData(new GridData(GridData.FILL_BOTH));
	
		   this.createButtonAdd(toolBar);
		   // Separator
		   new ToolItem(toolBar, SWT.FLAT | SWT.SEPARATOR);
		   this.createButtonRemove(toolBar);
		}
	}

	/**
	 * @param toolBar
	 */
	private void createButtonAdd(ToolBar toolBar)
	{
	   ToolItem mButtonAdd = new ToolItem(toolBar, SWT.FLAT);
	   mButtonAdd.setImage(CommonPlugin.getImage("icons/add.gif"));
	   // New rows get no original guideline and are marked ADDED by the no-argument constructor;
	   // they are defaulted to HORIZONTAL so checkValid passes.
	   mButtonAdd.addSelectionListener(new SelectionAdapter()
	   {
	   	public void widgetSelected(SelectionEvent e)
	   	{
	   		GuidelineEditData guidelineEditData = new GuidelineEditData();
	   		
	   		// The constructor has already run checkValid with a null type; onChange below re-runs
	   		// it through updateOKStatus, which clears the stale error.
	   		guidelineEditData.getGuidelineData().setType(GuidelineType.HORIZONTAL);
	   		
	   		mGuidelineEditDataList.add(guidelineEditData);
	   		ManageGuidelinesDialog.this.onChange();
	   	}
	   });
   }

	/**
	 * @param toolBar
	 */
	private void createButtonRemove(ToolBar toolBar)
	{
	   mButtonRemove = new ToolItem(toolBar, SWT.FLAT);
	   mButtonRemove.setImage(CommonPlugin.getImage("icons/delete.gif"));
	   mButtonRemove.addSelectionListener(new SelectionAdapter()
	   {
	   	public void widgetSelected(SelectionEvent e)
	   	{
	   		// With no selection, getSelectionNode's result is not in the list, remove returns
	   		// false, and the null node is never dereferenced.
	   		GuidelineEditData selectionNode = (GuidelineEditData)SWTUtils.getSelectionNode(mTableViewer);
	   		boolean remove = mGuidelineEditDataList.remove(selectionNode);
	   		
	   		// Rows that were added in this dialog have no original and simply disappear; only
	   		// existing guidelines need a delete command later.
	   		if(remove && selectionNode.getOrigGuideline() != null)
	   		{
	   			selectionNode.setEditType(EditType.REMOVED);
	   			mDeleted.add(selectionNode);
	   		}
	   		
	   		ManageGuidelinesDialog.this.onChange();
	   		// The selection is gone after the refresh, so the remove button is re-evaluated.
	   		ManageGuidelinesDialog.this.updateButtons();
	   	}
	   });
   }

	/**
	 * @param parent
	 */
	private void createTable(Composite parent)
	{
		// SINGLE selection matches the remove handler, which acts on one selected node.
		int style = SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.HIDE_SELECTION;

		mTable = new Table(parent, style);
		GridData gridData;
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.minimumWidth = 400;
		gridData.minimumHeight = 500;
		gridData.horizontalSpan = ((GridLayout)parent.getLayout()).numColumns;
		mTable.setLayoutData(gridData);

		mTable.setLinesVisible(true);
		mTable.setHeaderVisible(true);

		TableColumn columnType = new TableColumn(mTable, SWT.LEFT, 0);
		columnType.setText(COLUMN_NAME__TYPE);

		TableColumn columnPosition = new TableColumn(mTable, SWT.RIGHT, 1);
		columnPosition.setText(COLUMN_NAME__POSITION);
		// Clicking Position sorts through the shared comparator: the first click after onChange
		// sorts ascending, and repeated clicks toggle the direction. The Type column has no such
		// listener.
		columnPosition.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				Comparator<GuidelineEditData> comparator = getComparator(COLUMN_INDEX__POSITION);
				Collections.sort(mGuidelineEditDataList, comparator);
				mTableViewer.refresh();
			}
		});

		TableColumn columnAttachedCount = new TableColumn(mTable, SWT.RIGHT, 2);
		columnAttachedCount.setText(COLUMN_NAME__ATTACHED_ID_COUNT);
		// Same pattern for the attached-id count; switching from another column restarts at
		// ascending.
		columnAttachedCount.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				Comparator<GuidelineEditData> comparator = getComparator(COLUMN_INDEX__ATTACHED_ID_COUNT);
				Collections.sort(mGuidelineEditDataList, comparator);
				mTableViewer.refresh();
			}
		});
   }

   private void createTableViewer()
   {
	   mTableViewer = new TableViewer(mTable);
	   mTableViewer.setUseHashlookup(true);

	   // Cell editors are looked up by these property strings, in the same order as the editors
	   // array below.
	   mTableViewer.setColumnProperties(COLUMN_PROPERTIES);

	   CellEditor[] editors = new CellEditor[COLUMN_PROPERTIES.length];

	   // The type array and its label array are filled in parallel so index i in the combo always
	   // refers to mGuidelineTypes[i].
	   mGuidelineTypes = GuidelineType.values();
	   mGuidelinesTypeNames = new String[mGuidelineTypes.length];
	   int typeCount = mGuidelineTypes.length;
	   for(int i = 0; i < typeCount; i++)
	   {
	   	mGuidelinesTypeNames[i] = getGuidelineTypeName(mGuidelineTypes[i]);
	   }
	   
	   // The combo shows the localized name of each type's invert type, the same text the label
	   // provider shows.
	   ComboBoxCellEditor typeCellEditor = new ComboBoxCellEditor(mTable, mGuidelinesTypeNames);
	   editors[COLUMN_INDEX__TYPE] = typeCellEditor;

	   TextCellEditor positionCellEditor = new TextCellEditor(mTable);
	   Text positionTextEditor = (Text)positionCellEditor.getControl();
	   // Caps the typed position text at 60 characters.
	   positionTextEditor.setTextLimit(60);
	   positionTextEditor.addVerifyListener(new VerifyListener()
	   {
	   	public void verifyText(VerifyEvent e)
	   	{
	   		// Each keystroke is checked against the text that SWTUtils.verifyText derives from the
	   		// event; any validator message cancels the edit, so only text the validator accepts
	   		// can reach the cell modifier.
	   		String newText = SWTUtils.verifyText(e);
	   		String errorMessage = mValidator.isValid(newText);

	   		
				boolean doit = StringUtilities.isEmpty(errorMessage);
				e.doit = doit;
	   	}
	   });
	 editors[COLUMN_INDEX__POSITION] = positionCellEditor;

		mTableViewer.setCellEditors(editors);
		// The attached-id column gets no editor (its slot stays null), and canModify also refuses
		// it.
		mTableViewer.setCellModifier(new GuidelinesCellModifier());
	   
		mTableViewer.addSelectionChangedListener(new ISelectionChangedListener()
	   {
			public void selectionChanged(SelectionChangedEvent event)
	      {
		      ManageGuidelinesDialog.this.updateButtons();
	      }
	   });
		
	   // Sets the initial remove state; right after creation there is no selection, so the button
	   // starts disabled.
	   this.updateButtons();
   }

   /**
    * The remove button is enabled only while a row is selected; this runs on every selection
    * change and after a removal.
    */
   protected void updateButtons()
   {
   	Object selectionNode = SWTUtils.getSelectionNode(mTableViewer);
   	
   	mButtonRemove.setEnabled(selectionNode != null);
   }

	/* (non-Javadoc)
	 * @see org.eclipse.ui.dialogs.SelectionStatusDialog#computeResult()
	 */
	@Override
	protected void computeResult()
	{
	}

	/**
	 * Re-validates every entry and reports the first invalid one's message as an ERROR status. If
	 * there is none, an OK status with an empty message is reported.
	 */
	protected void updateOKStatus()
	{
		IStatus okStatus = new Status(IStatus.OK, "org.eclipse.ui", 0, "", null);
		
		IStatus status = okStatus;
      
		for(GuidelineEditData ge : mGuidelineEditDataList)
		{
			ge.checkValid();
			
			// Once status has been replaced by an error, it no longer equals okStatus, so later
			// invalid entries do not overwrite the first message.
			if(! ge.isOK() && status.equals(okStatus))
			{
				status = new Status(IStatus.ERROR, "org.eclipse.ui", 0, ge.getErrorMessage(), null);
			}
		}
      
      this.updateStatus(status);
	}
	
	public UnitValue getValue()
	{
   	return mValue;
   }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed()
	{
		// Collects all edits into one compound command so they can be applied or undone as a unit.
		CompoundCommand result = new CompoundCommand(Messages.getString("ManageGuidelines.Label"));
		
		// Deleted guidelines go first, then the remaining rows in their current table order;
		// ORIGINAL rows add nothing.
		for(GuidelineEditData ge : mDeleted)
		{
			this.processItem(result, ge);
		}
		
		for(GuidelineEditData ge : mGuidelineEditDataList)
		{
			this.processItem(result, ge);
		}
		
		mResultCommand = result;
		
		// The base class closes the dialog after the command has been stored.
		super.okPressed();
	}
	
	/**
	 * @param result
	 * @param ge
	 */
	private void processItem(CompoundCommand result, GuidelineEditData ge)
	{
		// Dispatches on the edit state: deletes use the original guideline, moves use the
		// difference between the original and edited positions, and creations use only the edited
		// data.
		EditType editType = ge.getEditType();

		Guideline origGuideline = ge.getOrigGuideline();
		GuidelineData guidelineData = ge.getGuidelineData();

		// A CHANGED_POSITION entry without an original is treated as a creation, because there is
		// nothing to move.
		if(editType == EditType.CHANGED_POSITION)
		{
			if(origGuideline == null)
			{
				editType = EditType.ADDED;
			}
		}
		
		switch(editType)
		{
			case CHANGED_POSITION:
			{
				if(origGuideline != null)
				{
					GuidelineType type = origGuideline.getType();
					
					if(type != null)
					{
						DesignerRulerProvider ruler;
						
						// The ruler is chosen by the original's type: HORIZONTAL uses the
						// horizontal ruler, and any other type uses the vertical one.
						if(type == GuidelineType.HORIZONTAL)
						{
							ruler = mGuidelinesHandler.getHorizontalRuler();
						}
						else
						{
							ruler = mGuidelinesHandler.getVerticalRuler();
						}
						
						int origPosition = origGuideline.getPosition();
						int position = guidelineData.getPosition();
						
						// The move is given as a delta in model units; for example an original at
						// 100 edited to 250 gives 150, which modelToScreen converts and the cast
						// truncates to int.
						int positionDelta = position - origPosition;
						
						int screenPositionDelta = (int)DesignerXYLayoutPolicy.modelToScreen(positionDelta);

						Command moveGuideCommand = ruler.getMoveGuideCommand(origGuideline, screenPositionDelta);
						
						result.add(moveGuideCommand);
					}
				}
				
				break;
			}
			
			case ADDED:
			{
				// A new guideline is created at its absolute position, converted from model to
				// screen units.
				if(origGuideline == null)
				{
					GuidelineType type = guidelineData.getType();

					if(type != null)
					{
						DesignerRulerProvider ruler;
						
						if(type == GuidelineType.HORIZONTAL)
						{
							ruler = mGuidelinesHandler.getHorizontalRuler();
						}
						else
						{
							ruler = mGuidelinesHandler.getVerticalRuler();
						}
						
						int position = guidelineData.getPosition();
						
						int screenPosition = (int)DesignerXYLayoutPolicy.modelToScreen(position);
						
						Command createGuideCommand = ruler.getCreateGuideCommand(screenPosition);
						result.add(createGuideCommand);
					}
				}
				
				break;
			}
			
			case REMOVED:
			{
				if(origGuideline != null)
				{
					// The ruler comes from the original guideline's type; unlike the other
					// branches there is no null check, so a null type takes the vertical ruler.
					GuidelineType type = origGuideline.getType();
					
					DesignerRulerProvider ruler;
					
					if(type == GuidelineType.HORIZONTAL)
					{
						ruler = mGuidelinesHandler.getHorizontalRuler();
					}
					else
					{
						ruler = mGuidelinesHandler.getVerticalRuler();
					}
					
					Command deleteGuideCommand = ruler.getDeleteGuideCommand(origGuideline);
					
					result.add(deleteGuideCommand);
				}
				
				break;
			}
			
			// ORIGINAL entries are unchanged and produce no command.
			default:
				break;
		}
   }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#cancelPressed()
	 */
	@Override
	protected void cancelPressed()
	{
		super.cancelPressed();
	}

	/**
	 * Returns the command built in okPressed; this is the dialog's result, since computeResult
	 * leaves the selection result empty.
	 */
	public Command getCommand()
   {
	   return mResultCommand;
   }

	/**
	 * Runs after each add, remove or cell edit: it forgets the sort state, redraws from the shared
	 * list and re-validates.
	 */
	private void onChange()
	{
		mComparator = null;
		
		mTableViewer.refresh();
      this.updateOKStatus();
	}

	/**
	 * @param column
	 */
	private Comparator<GuidelineEditData> getComparator(int column)
   {
		// A fresh comparator starts ascending on the given column; an existing one toggles or
		// switches through doSort. Clicking the same header twice therefore reverses the order.
		if(mComparator == null)
		{
			mComparator = new GuidelinesComparator(column);
		}
		else
		{
			mComparator.doSort(column);
		}

		return mComparator;
   }

	/**
	 * @param guidelineType
	 */
	private static String getGuidelineTypeName(GuidelineType guidelineType)
   {
		// The displayed name is that of the type's invert type, not of the type itself; the combo
		// labels and the cell values use the same mapping.
		GuidelineType invertType = guidelineType.getInvertType();
		return invertType.getLocalizedName();
   }

	/**
	 * Orders rows within type groups: the column value gives the order inside a group, and the
	 * type name decides between groups.
	 */
	private static class GuidelinesComparator implements Comparator<GuidelineEditData>
	{
		static final int ASCENDING = 0;
		static final int DESCENDING = 1;

		private int mColumn;
		private int mDirection = ASCENDING;

		public GuidelinesComparator(int column)
		{
			this.mColumn = column;
		}
		
		/**
		 * Mutates the comparator in place, so the next sort using this instance follows the new
		 * column and direction.
		 */
		public void doSort(int column)
		{
			if(mColumn == column)
			{
				// If the same column is selected and hit again, the sort order changes
				mDirection = 1 - mDirection;
			}
			else
			{
				// New column; do an ascending sort
				mColumn = column;
				mDirection = ASCENDING;
			}
		}

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare(GuidelineEditData e1, GuidelineEditData e2)
		{
			int rc = 0;
			
			GuidelineData p1 = e1.getGuidelineData();
			GuidelineData p2 = e2.getGuidelineData();

			GuidelineType type1 = p1.getType();
			GuidelineType type2 = p2.getType();

			// The Type column adds no column term, so with it only the type grouping below
			// applies.
			switch(mColumn)
			{
				case COLUMN_INDEX__TYPE:
				{
					break;
				}
				case COLUMN_INDEX__POSITION:
				{
					// The result here is only ever -1, 0 or 1, which keeps it smaller than the type
					// term added below.
					rc = Integer.compare(p1.getPosition(), p2.getPosition());
					break;
				}

				case COLUMN_INDEX__ATTACHED_ID_COUNT:
				{
					// Compares how many attached ids each guideline has.
					rc = Integer.compare(p1.getAttachedIds().size(), p2.getAttachedIds().size());
					break;
				}

				default:
					rc = 0;
					break;
			}

			// Only the column term is reversed; the type grouping below is applied afterwards and
			// is unaffected by the direction.
			if(mDirection == DESCENDING)
			{
				rc = -rc;
			}
			
			int rcType;
			
			// A null type gives 100 when only the first entry lacks one, so rows without a type
			// sort after typed rows.
			if(type1 == null && type2 == null)
			{
				rcType = 0;
			}
			else if(type1 == null || type2 == null)
			{
				rcType = (type1 == null) ? 100 : -100;
			}
			else
			{
				// Differing types give a nonzero name comparison of magnitude at least 1, so after
				// the multiplication by 10 it outweighs the column term, which is at most 1. For
				// example, rcType -1 with rc 1 yields -9, which is still negative.
				rcType = p1.getType().name().compareTo(p2.getType().name());
			}
			
			// Ensure, that types never get intermixed
			rc = 10 * rcType + rc;
				
			return rc;
		}
	}

	/**
	 * Connects the cell editors to GuidelineEditData; each column is identified by its localized
	 * column title.
	 */
	private class GuidelinesCellModifier implements ICellModifier
	{
		/**
		 * Constructor.
		 */
		public GuidelinesCellModifier()
		{
		}

		/**
		 * @see org.eclipse.jface.viewers.ICellModifier#canModify(java.lang.Object, java.lang.String)
		 */
		public boolean canModify(Object element, String property)
		{
			GuidelineEditData ge = (GuidelineEditData)element;
			
			boolean result;
			
			if(COLUMN_NAME__TYPE.equals(property))
			{
				// A row's type can be changed only while the row is ADDED. Existing guidelines,
				// and entries whose edit state later changed, keep their type.
				result = ge.getEditType() == EditType.ADDED;
			}
			else if(COLUMN_NAME__POSITION.equals(property))
			{
				result = true;
			}
			else
			{
				result = false;
			}
			
			return result;
		}

		/**
		 * @see org.eclipse.jface.viewers.ICellModifier#getValue(java.lang.Object, java.lang.String)
		 */
		public Object getValue(Object element, String property)
		{
			GuidelineEditData ge = (GuidelineEditData)element;
         GuidelineData g = ge.getGuidelineData();
         
			Object result;
			
			// The combo editor expects an Integer index; -1 is returned when the type is null or
			// its label is not found.
			if(COLUMN_NAME__TYPE.equals(property))
			{
            GuidelineType type = g.getType();
            
            if(type != null)
            {
            	GuidelineType guidelineType = g.getType();
            	String localizedName = getGuidelineTypeName(guidelineType);
            	
            	result = -1;
            	int size = mGuidelinesTypeNames.length;
            	for(int i = 0; i < size; i++)
            	{
            		String typeName = mGuidelinesTypeNames[i];
            		if(typeName.equals(localizedName))
            		{
            			result = i;
            			break;
            		}
            	}
            }
            else
            {
            	result = -1;
            }
			}
			else if(COLUMN_NAME__POSITION.equals(property))
			{
				// Positions are stored as ints in UnitValue.INTERNAL units and shown in
				// centimetres, the same format the label provider uses.
				int position = g.getPosition();
	         UnitValue unitValue = new UnitValue(position, UnitValue.INTERNAL);
	         result = "" + unitValue.toString(UnitValue.CM);
			}
			else
			{
				result = null;
			}
			
			return result;
		}

		/**
		 * @see org.eclipse.jface.viewers.ICellModifier#modify(java.lang.Object, java.lang.String, java.lang.Object)
		 */
		public void modify(Object element, String property, Object value)
		{
			// JFace passes the TableItem here, not the element, so the GuidelineEditData is taken
			// from the item's data.
			TableItem tableItem = (TableItem)element;
			GuidelineEditData ge = (GuidelineEditData)tableItem.getData();
         GuidelineData g = ge.getGuidelineData();

         if(COLUMN_NAME__TYPE.equals(property))
         {
         	// Type edits are applied only to rows that already have a type, and a negative index
         	// (no combo selection) is ignored.
         	if(g.getType() != null)
         	{
         		Integer typeIndex = (Integer)value;
         		if(typeIndex >= 0)
         		{
         			// Relies on mGuidelineTypes having the same order as the combo labels.
         			GuidelineType newType = mGuidelineTypes[typeIndex];
         			g.setType(newType);
         			ManageGuidelinesDialog.this.updateOKStatus();
         		}
         	}
         }
         else if(COLUMN_NAME__POSITION.equals(property))
         {
         	try
         	{
         		int position = g.getPosition();
         		
         		UnitValue unitValue;
         		if(value instanceof UnitValue)
         		{
         			unitValue = (UnitValue)value;
         		}
         		else
         		{
            		// Text from the position editor is parsed as a unit value; a ParseException
            		// skips the update but still falls through to onChange.
            		unitValue = UnitValue.parse((String)value);
         		}
         		// Converts to internal units and truncates to int.
         		int newPosition = (int)unitValue.getValue(UnitValue.INTERNAL);
         		
         		// Re-entering an equal value does not flag the row as moved.
         		if(position != newPosition)
         		{
	         		g.setPosition(newPosition);
         			ManageGuidelinesDialog.this.updateOKStatus();
         			
         			// Only untouched originals become CHANGED_POSITION; ADDED rows stay ADDED so
         			// processItem still creates them.
         			if(ge.mEditType == EditType.ORIGINAL)
         			{
         				ge.setEditType(EditType.CHANGED_POSITION);
         			}
         		}
				}
				catch(ParseException e)
				{
					// an unparsable position leaves the guideline unchanged
				}
         }
         
         // Runs for every edit, including ignored ones, so the table redraws and the sort state
         // resets.
         ManageGuidelinesDialog.this.onChange();
		}
	}

	/**
	 * Renders the type as the invert type's localized name, the position in centimetres and the
	 * attached-id count as a number; unknown columns get an empty string.
	 */
	private static class GuidelineTableLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}
	
		public String getColumnText(Object element, int columnIndex)
		{
			GuidelineEditData ge = (GuidelineEditData)element;
         GuidelineData g = ge.getGuidelineData();
         
			switch(columnIndex)
			{
				case COLUMN_INDEX__TYPE:
				{
					GuidelineType type = g.getType();
					if(type != null)
					{
						return getGuidelineTypeName(type);
					}
					else
					{
						return "";
					}
				}
	
				case COLUMN_INDEX__POSITION:
				{
					int position = g.getPosition();
					
		         UnitValue unitValue = new UnitValue(position, UnitValue.INTERNAL);
		         String string = unitValue.toString(UnitValue.CM);
					return string;
				}
					
				case COLUMN_INDEX__ATTACHED_ID_COUNT:
				{
					int size = g.getAttachedIds().size();
					return "" + size;
				}
			}
	
			return "";
		}
	}

	/**
	 * Class GuidelineTableContentProvider.
	 */
	private static class GuidelineTableContentProvider implements IStructuredContentProvider
	{
		/**
		 * The viewer's input list is held as-is, so getElements reflects later mutations of the
		 * dialog's list.
		 */
		private List<GuidelineEditData> mInput;

		/**
		 * Constructor.
		 */
		public GuidelineTableContentProvider()
		{
		}
		
		/**
		 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
		 */
		public void dispose()
		{
			mInput = null;
		}
	
		/**
		 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
			// The cast assumes the input is always the dialog's list of GuidelineEditData.
			GuidelineTableContentProvider.this.mInput = (List<GuidelineEditData>)newInput;
		}
	
		/**
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
		 */
		public Object[] getElements(Object inputElement)
		{
			return mInput.toArray();
		}
	}
	
	/**
	 * ORIGINAL means untouched, CHANGED_POSITION means an existing guideline was moved, ADDED
	 * means created in this dialog, and REMOVED marks entries in the deleted list.
	 */
	private static enum EditType
	{
		ORIGINAL,
		CHANGED_POSITION,
		ADDED,
		REMOVED
	}

	/**
	 * Per-row edit state: a working copy of the guideline data, the original guideline (null for
	 * new rows), the edit state and the latest validation message.
	 */
	private static class GuidelineEditData
	{
		private final GuidelineData mGuidelineData;
		private final Guideline mOrigGuideline;
		private EditType mEditType;
		private String mErrorMessage = "";

		/**
		 * Constructor.
		 */
		public GuidelineEditData(Guideline origGuideline)
		{
			mOrigGuideline = origGuideline;
			// Edits go to this separate GuidelineData built from the original's data, and
			// processItem later compares it against mOrigGuideline.
			mGuidelineData = new GuidelineData((GuidelineData)mOrigGuideline.getGuidelineData());
			mEditType = EditType.ORIGINAL;
			this.checkValid();
		}
		
		/**
		 * Constructor.
		 */
		public GuidelineEditData()
		{
			mOrigGuideline = null;
			// New rows start at position 0 with no type, so the check below records the
			// missing-type error until a type is set and updateOKStatus re-checks.
			mGuidelineData = new GuidelineData(0, null);
			mEditType = EditType.ADDED;
			this.checkValid();
		}

		/**
		 * @return the editType
		 */
		private EditType getEditType()
		{
			return mEditType;
		}
	
		/**
		 * @param editType the editType to set
		 */
		private void setEditType(EditType editType)
		{
			// Changing the state re-runs validation so the error message stays current.
			mEditType = editType;
			this.checkValid();
		}

		/**
		 * @return the guidelineData
		 */
		private GuidelineData getGuidelineData()
		{
			return mGuidelineData;
		}

		/**
		 * @return the origGuideline
		 */
		private Guideline getOrigGuideline()
		{
			return mOrigGuideline;
		}
		
		/**
       * @return true if content is valid.
       */
		public boolean isOK()
		{
			return StringUtilities.isEmpty(mErrorMessage);
		}
		
		/**
		 * @return the errorMessage
		 */
		public String getErrorMessage()
		{
			return mErrorMessage;
		}
		
		/**
       * Checks that a guideline type is set.
       */
      public boolean checkValid()
      {
	      // The only rule checked is that a type is set; an empty message means valid.
	      GuidelineType type = mGuidelineData.getType();
      	
			mErrorMessage = "";
			
			if(type == null)
			{
				mErrorMessage = Messages.getString("ManageGuidelinesDialog.Message.MissingGuidelineType");
         }
         
         return this.isOK();
      }
	}
}
