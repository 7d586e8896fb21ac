/*
 * Lets the user edit a list of values of one type in a resizable dialog: a property sheet shows
 * one row per element of an Object array, and add, remove, move-up and move-down actions change
 * that array. The actions are reachable from buttons, a popup menu and the DEL and INSERT keys.
 * The dialog is the sheet's property source provider and wraps the array in a ListPropertySource
 * whose property ids are row indices, so edits in the sheet write straight into the array. Each
 * action changes mVal, calls refresh to rebuild the sheet, then selects a row, which updates which
 * actions are enabled; getResult returns the final array.
 */
package de.dorrevia.mtext.workbench.muser.property.editors;

import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyBooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyDatePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyDoublePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyIntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyStringPropertyDescriptor;
import de.dorrevia.mtext.workbench.muser.MUserPlugin;
import de.dorrevia.mtext.workbench.muser.property.descriptors.ReadOnlyDateRangePropertyDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.services.IServiceLocator;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.IPropertySourceProvider;
import org.eclipse.ui.views.properties.PropertySheetPage;

public class ListPropertyEditorDialog extends Dialog implements
		IPropertySourceProvider {
	/**
	 * Minimum width in pixels of the sheet's tree, applied through its grid data in initialize.
	 */
	private static final int PROPERTY_PAGE_MIN_WIDTH = 220;

	/**
	 * Current values. Sheet edits and row moves change this array in place, while adding or
	 * removing a row replaces it with a new, resized array.
	 */
	Object[] mVal;

	/**
	 * Chooses the descriptor kind and the default for new rows: 1 string, 2 integer, 3 boolean, 4
	 * date or date range, 5 double; any other value gets no descriptors and a null default.
	 */
	final int mAttrType;

	private PropertySheetPage mPropertySheetPage;

	/**
	 * Both arrays are indexed by the ADD_ACTION to MOVE_DOWN_ACTION constants, so one index names
	 * the same action in button and menu.
	 */
	private IAction[] popupActions = null;
	private Button[] buttons = null;

	/**
	 * Selected row index, or -1 when getPropIndex cannot place the selected entry; written only by
	 * selectionChanged.
	 */
	int mCurrSelection;

	/**
	 * Cached source; refresh clears it so the next getPropertySource call builds descriptors for
	 * the current array length.
	 */
	private ListPropertySource mListPropertySource;
	private String mTitle;

	private static final int ADD_ACTION = 0;
	private static final int REMOVE_ACTION = 1;
	private static final int MOVE_UP_ACTION = 2;
	private static final int MOVE_DOWN_ACTION = 3;

	private static final String ADD_ROW = "icons/add_obj.gif";
	private static final String REMOVE_ROW = "icons/delete_obj.gif";
	private static final String MOVE_ROW_UP = "icons/prev_nav.gif";
	private static final String MOVE_ROW_DOWN = "icons/next_nav.gif";

	private Composite mdataComp;

	/**
	 * Exposes each array element as one property whose id is its Integer index, so reads and
	 * writes go to the wrapped array directly. Descriptors are built once in the constructor, so a
	 * change in length needs a new instance.
	 */
	class ListPropertySource implements IPropertySource {

		protected IPropertyDescriptor[] DESCRIPTORS;
		private Object[] mValue;

		public ListPropertySource(Object value) {
			 mValue = (Object [])value;
			DESCRIPTORS = initDescriptors();
		}

		public void setPropertyValue(Object id, Object value) {
			mValue[((Integer) id).intValue()] = value;
		}

		public void resetPropertyValue(Object id) {
		}

		public boolean isPropertySet(Object id) {
			return false;
		}

		public Object getPropertyValue(Object id) {
			// Ids are the Integer indices given to the descriptors; any other id yields null.
			if (id instanceof Integer) {
				 return mValue[((Integer) id).intValue()];
			}
			return null;
		}

		IPropertyDescriptor[] initDescriptors() {
			List<IPropertyDescriptor> descList = new ArrayList<IPropertyDescriptor>();
			int index = 0;
			// zero-padded labels, wide enough for the highest index
			int form = (int) Math.floor(Math.log10(Math.max(mValue.length-1,1)));
			String formStr = String.format("%%0%dd",form+1);
			for (Object listValue : mValue) {
				 // Type 4 picks a date range descriptor for elements that are ArrayLists and a
				 // plain date descriptor otherwise. For an unknown type nothing is added, but
				 // index still advances so ids stay equal to array positions.
				 switch (mAttrType) {
				 case 1:
				 descList.add(new ReadOnlyStringPropertyDescriptor
						 (index,String.format(formStr,index), false));
				 break;
			 case 2:
					descList.add(new ReadOnlyIntegerPropertyDescriptor
							 (index,String.format(formStr,index), false));
			 break;
		 case 3:
				descList.add(new ReadOnlyBooleanPropertyDescriptor
						 (index,String.format(formStr,index), false, false));
		 break;
		 case 4:
					if (listValue instanceof ArrayList<?>) {
						descList.add(new ReadOnlyDateRangePropertyDescriptor
								 (index,String.format(formStr,index), false));
					}
					else {
						descList.add(new ReadOnlyDatePropertyDescriptor
								 (index,String.format(formStr,index), false));
					}
					break;
		 case 5:
				descList.add(new ReadOnlyDoublePropertyDescriptor
						 (index,String.format(formStr,index), false));
		 break;
				 }
				 index++;
			 }
				return descList.toArray(new IPropertyDescriptor[descList.size()]);
		}
		public IPropertyDescriptor[] getPropertyDescriptors() {
			return DESCRIPTORS;
		}

		public Object getEditableValue() {
			return null;
		}
	}

	/**
	 * Create the dialog.
	 * 
	 * @param parentShell
	 * @param attrType
	 * @param objectArray
	 * @param selectedAttr
	 *            the dialog title
	 */
	public ListPropertyEditorDialog(Shell parentShell, int attrType,
			Object[] objectArray, String selectedAttr) {
		super(parentShell);

		mAttrType = attrType;
		buttons = new Button[4];
		popupActions = new IAction[4];
		mVal = objectArray;
		mTitle = selectedAttr;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * Default for a row added by NewRowAction, boxed: empty string, Integer 0, Boolean true, the
	 * current date and time, Double 0.0; null for an unknown type.
	 */
	protected Object getNewValue() {
		switch (mAttrType) {
		case 1:
			return "";
		case 2:
			return 0;
		case 3:
			return true;
		case 4:
			return new Date();
		case 5:
			return 0.0;
		}

		return null;

	}

	/**
	 * Appends one default row by copying mVal into an array one longer, then rebuilds the sheet
	 * and selects the new last row.
	 */
	private class NewRowAction extends Action {

		public NewRowAction() {
			super("ADD_ACTION");
		}

		@Override
		public void run() {

			Object[] newArray = new Object[mVal.length + 1];
			System.arraycopy(mVal, 0, newArray, 0, mVal.length);
			mVal = newArray;
			if (mVal.length > 0) {
				mVal[newArray.length - 1] = getNewValue();
			}
			// Refresh must come first, since the tree has no item for the new row until the sheet
			// is rebuilt.
			refresh();
			SelectTreeItem(mVal.length - 1);
		}
	}

	/**
	 * Returns a copy of dest one shorter without the element at pos; an out-of-range pos removes
	 * the last element. Example: length 4, pos 1 copies index 0, then shifts 2 and 3 down to 1 and
	 * 2. dest must not be empty, as the new length would be -1; RemoveRowAction checks this.
	 */
	Object[] removeItem(int pos, Object[] dest) {

		int maxPos = dest.length - 1;

		if (pos > maxPos || pos < 0) {
			pos = maxPos;
		}
		Object[] newArray = new Object[maxPos];
		System.arraycopy(dest, 0, newArray, 0, pos);

		for (int i = pos; i < maxPos; i++) {

			newArray[i] = dest[i + 1];
		}
		return newArray;

	}

	/**
	 * Removes the selected row and selects the one above it, or row 0 when the first row went;
	 * once the list is empty no row is selected.
	 */
	private class RemoveRowAction extends Action {

		public RemoveRowAction() {
			super("REMOVE_ACTION");
		}

		@Override
		public void run() {

			if (mCurrSelection > -1 && mVal.length > 0) {

				mVal = removeItem(mCurrSelection, mVal);

				int sel = mCurrSelection;
				refresh();

				SelectTreeItem(sel - 1);
			}

		}
	}

	/**
	 * Finds the position, by equals, of a sheet entry among the children of the root entry the
	 * sheet stores as its tree's data; -1 when the page is not created, the data is no entry or
	 * nothing matches.
	 */
	int getPropIndex(Object obj) {

		if (mPropertySheetPage != null) {
			Object data = mPropertySheetPage.getControl().getData();
			if (data instanceof IPropertySheetEntry) {
				int index = 0;
				for (IPropertySheetEntry entry : ((IPropertySheetEntry) data)
						.getChildEntries()) {
					if (entry.equals(obj))
						return index;
					index++;
				}
			}
		}
		return -1;
	}

	/**
	 * On row 0 switchItems ignores index -1 and SelectTreeItem(-1) clamps to 0, so the list and
	 * selection stay on the first row.
	 */
	private class MoveRowUpAction extends Action {

		public MoveRowUpAction() {
			super("MOVE_UP");
		}

		@Override
		public void run() {

			if (mCurrSelection > -1) {
				switchItems(mCurrSelection, mCurrSelection - 1,mVal);

				int sel = mCurrSelection;
				refresh();

				SelectTreeItem(sel - 1);
			}

		}
	}

	/**
	 * On the last row the swap is ignored and SelectTreeItem gets an index equal to the length,
	 * which it skips without selecting a row.
	 */
	private class MoveRowDownAction extends Action {

		public MoveRowDownAction() {
			super("MOVE_DOWN");
		}

		@Override
		public void run() {

			if (mCurrSelection > -1) {
				switchItems(mCurrSelection, mCurrSelection + 1, mVal);

				int sel = mCurrSelection;
				refresh();

				SelectTreeItem(sel + 1);
			}

		}
	}

	/**
	 * The shell exists only after super.create, so the title is set here.
	 */
	@Override
	public void create() {
		super.create();
		getShell().setText(mTitle);
	}

	/**
	 * Clamps negatives to 0 and ignores indices at or past the array length. Calls
	 * selectionChanged itself because selecting a tree item from code sends no SWT selection
	 * event. Assumes one top-level tree item per array element.
	 */
	public void SelectTreeItem(int i) {

		if (i < 0) {
			i = 0;

		}
		if (i < mVal.length) {
			TreeItem item = ((Tree)this.mPropertySheetPage.getControl()).getItem(i);
			((Tree)this.mPropertySheetPage.getControl()).select(item);
			selectionChanged(i);
		}
	}

	/**
	 * Swaps in place; does nothing if either index is outside 0 to length-1, which lets the move
	 * actions run at the list ends.
	 */
	public void switchItems(int pos1, int pos2, Object[] dest) {
		int maxPos = dest.length;
		if (pos1 < 0 || pos2 < 0 || pos1 >= maxPos || pos2 >= maxPos) {
			return;
		}

		Object obj = dest[pos1];
		dest[pos1] = dest[pos2];
		dest[pos2] = obj;

	}

	/**
	 * For a row index: row 0 disables move-up and enables move-down only with at least two rows,
	 * leaving it as it was for a single row; the last row disables move-down; other rows enable
	 * both. Remove ends up enabled each time.
	 */
	void selectionChanged(int selectionIndex) {

		mCurrSelection = selectionIndex;

		int itemCount = mVal.length;

		if (mCurrSelection == -1) {
			setActionAvailability(REMOVE_ACTION, false);
			setActionAvailability(MOVE_UP_ACTION, false);
			setActionAvailability(MOVE_DOWN_ACTION, false);
		}
		if (mCurrSelection == 0) {
			setActionAvailability(MOVE_UP_ACTION, false);
			if (itemCount > 1) {
				setActionAvailability(MOVE_DOWN_ACTION, true);
			}

		} else {
			setActionAvailability(MOVE_UP_ACTION, true);

			if (mCurrSelection == itemCount - 1) {
				setActionAvailability(MOVE_DOWN_ACTION, false);
			} else {
				setActionAvailability(MOVE_DOWN_ACTION, true);
			}

		}
		if (!getActionAvailability(REMOVE_ACTION)) {
			setActionAvailability(REMOVE_ACTION, true);

		}
	}

	/**
	 * Initialize the shell.
	 * 
	 * @param shell
	 */
	protected void initialize(final Composite shell) {

		// Builds a bordered sheet composite, a column of image buttons, and a status line spanning
		// both columns below. buttons and popupActions must be filled before setActionAvailability
		// runs, as it indexes both.
		Composite tableComp = new Composite(shell, SWT.BORDER);
		tableComp.setLayout(new GridLayout());
		tableComp.setLayoutData(new GridData(GridData.FILL_BOTH
				| GridData.VERTICAL_ALIGN_FILL));

		mPropertySheetPage = new PropertySheetPage();
		mPropertySheetPage.createControl(tableComp);

		mPropertySheetPage.getControl().addKeyListener(new KeyListener() {

			public void keyReleased(KeyEvent e) {

			}

			// DEL removes the selected row, INSERT appends a new one
			public void keyPressed(KeyEvent e) {

				if (e.keyCode == SWT.DEL) {
					new RemoveRowAction().run();
				} else {
					if (e.keyCode == SWT.INSERT) {
						new NewRowAction().run();
					}
				}
			}
		});
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		layoutData.minimumWidth = PROPERTY_PAGE_MIN_WIDTH;
		mPropertySheetPage.getControl().setLayoutData(layoutData);

		((Tree)mPropertySheetPage.getControl()).addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			public void widgetSelected(SelectionEvent e) {

				// The item's data is the row's sheet entry; its position among the root's children
				// is taken as the array index.
				selectionChanged(getPropIndex(e.item.getData()));

			}
		});

		// These instances live in the popup menu; buttons and keys run fresh instances that act on
		// the same dialog state.
		popupActions[ADD_ACTION] = new NewRowAction();
		popupActions[REMOVE_ACTION] = new RemoveRowAction();
		popupActions[MOVE_UP_ACTION] = new MoveRowUpAction();
		popupActions[MOVE_DOWN_ACTION] = new MoveRowDownAction();

		MenuManager popupMenu = new MenuManager();
		popupMenu.add(popupActions[ADD_ACTION]);
		popupMenu.add(popupActions[REMOVE_ACTION]);
		popupMenu.add(popupActions[MOVE_UP_ACTION]);
		popupMenu.add(popupActions[MOVE_DOWN_ACTION]);

		Composite buttonComp = new Composite(shell, SWT.NONE);
		buttonComp.setLayout(new GridLayout(1, false));
		buttonComp.setLayoutData(new GridData(SWT.FILL | SWT.TOP));

		StatusLineManager statusLineManager = new StatusLineManager();
		statusLineManager.createControl(shell);
		layoutData = new GridData(SWT.FILL,GridData.END,true,	false);
		layoutData.horizontalSpan = 2;
		statusLineManager.getControl().setLayoutData(layoutData);

		ToolBarManager toolBarManager = new ToolBarManager();

		// Minimal action bars for a page outside a workbench part: it gets the popup menu, the
		// status line and a toolbar manager whose control is never created; global handlers and
		// services are not supported.
		mPropertySheetPage.setActionBars(new IActionBars() {

			public void clearGlobalActionHandlers() {
			}

			public IAction getGlobalActionHandler(String actionId) {
				return null;
			}

			public IMenuManager getMenuManager() {
				return popupMenu;
			}

			public IServiceLocator getServiceLocator() {
				return null;
			}

			public IStatusLineManager getStatusLineManager() {
				return statusLineManager;
			}

			public IToolBarManager getToolBarManager() {
				return toolBarManager;
			}

			public void setGlobalActionHandler(String actionId, IAction handler) {
			}

			public void updateActionBars() {
			}
		});
		
		Button addRowButton = new Button(buttonComp,SWT.PUSH);
		Button removeRowButton = new Button(buttonComp,SWT.PUSH);
		
		Button moveUpButton = new Button(buttonComp,SWT.PUSH);
		
		Button moveDownButton = new Button(buttonComp,SWT.PUSH);
		
		// Stored by action constant so availability is looked up by the same index as
		// popupActions.
		buttons[ADD_ACTION] = addRowButton;
		buttons[REMOVE_ACTION] = removeRowButton;
		buttons[MOVE_UP_ACTION] = moveUpButton;
		buttons[MOVE_DOWN_ACTION] = moveDownButton;
		addRowButton.setImage(getButtonImage(ADD_ACTION));
		addRowButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				new NewRowAction().run();
			}
		});
		removeRowButton.setImage(getButtonImage(REMOVE_ACTION));
		removeRowButton.setEnabled(false);
		removeRowButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				(new RemoveRowAction()).run();
			}
		});
		moveUpButton.setImage(getButtonImage(MOVE_UP_ACTION));
		moveUpButton.setEnabled(false);
		moveUpButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				
				new MoveRowUpAction().run();
			}
		});

		moveDownButton.setImage(getButtonImage(MOVE_DOWN_ACTION));
		moveDownButton.setEnabled(false);
		moveDownButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {

				new MoveRowDownAction().run();
			}
		});

		// Nothing is selected yet, so remove and both moves start disabled in buttons and menu
		// alike.
		setActionAvailability(REMOVE_ACTION, false);
		setActionAvailability(MOVE_UP_ACTION, false);
		setActionAvailability(MOVE_DOWN_ACTION, false);

		// Must precede refresh so the sheet asks this dialog for the array's property source.
		mPropertySheetPage.setPropertySourceProvider(this);
		refresh();
	}

	/**
	 * The array is wrapped in a one-element array because StructuredSelection would otherwise
	 * treat each element as a separate selected object.
	 */
	void refresh() {
		
		Object[] selection = new Object[1];
		selection[0] = mVal;
		this.mListPropertySource = null;
		mPropertySheetPage.selectionChanged(null, new StructuredSelection(selection));
	}

	/**
	 * Reads the button only; setActionAvailability keeps the popup action in step.
	 */
	private boolean getActionAvailability(int actionID) {

		return buttons[actionID].getEnabled();
	}

	private void setActionAvailability(int actionID, boolean availability) {
		buttons[actionID].setEnabled(availability);
		popupActions[actionID].setEnabled(availability);
	}

	private Image getButtonImage(int actionID) {
		String imgStr = null;
		switch (actionID) {
		case ADD_ACTION:
			imgStr = ADD_ROW;
			break;
		case REMOVE_ACTION:
			imgStr = REMOVE_ROW;
			break;
		case MOVE_UP_ACTION:
			imgStr = MOVE_ROW_UP;
			break;
		case MOVE_DOWN_ACTION:
			imgStr = MOVE_ROW_DOWN;
			break;
		}
		return MUserPlugin.getImage(imgStr);
	}

	/**
	 * Only the Object[] handed in by refresh gets a source, reused until the next refresh clears
	 * it.
	 */
	public IPropertySource getPropertySource(Object object) {
		if (!(object instanceof Object[])) {
			return null;
		}

		if (mListPropertySource == null) {
			mListPropertySource = new ListPropertySource(object);
		}

		return mListPropertySource;
	}

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		 // The default dialog area uses a GridLayout; two columns put sheet and buttons side by
		 // side.
		 mdataComp = (Composite) super.createDialogArea(parent);
		 GridLayout gl_mdataComp = (GridLayout) mdataComp.getLayout();
		 gl_mdataComp.marginHeight = 0;
		 gl_mdataComp.numColumns = 2;

		initialize(mdataComp);
		
		return mdataComp;
		
	}

	/**
	 * After any add or remove this is a new array, not the one passed to the constructor.
	 */
	public Object getResult() {
		return mVal;
	}
}
