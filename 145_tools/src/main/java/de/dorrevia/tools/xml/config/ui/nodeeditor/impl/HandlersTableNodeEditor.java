/*
 * Edits a list of handler class names as a two-column table and stores them as one string of
 * "handlerNN=value" entries joined by ";". setControlValue parses the stored string into Handler
 * rows. performAdd inserts rows, HandlerValueEditingSupport edits them, and each read or edit
 * serializes the list back through getValuesString. Row indices are never kept from input: they
 * are renumbered 1..n from list position before display and before serializing. The shared text
 * cell editor rejects ";". While it has focus, TextCellEditorActionsSupport binds cut, copy,
 * paste, delete, undo, redo and select-all to workbench commands.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.tools.xml.config.ui.resource.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionInfo;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

public class HandlersTableNodeEditor extends MultiValueTableNodeEditor
{
	/**
	 * Rows in table order. The list is replaced on each setControlValue and changed in place by
	 * performAdd and cell edits, because the same list object is the viewer input.
	 */
	private List<Handler> mHandlers;
	private HandlerValueEditingSupport mCol2EditingSupport;
	
	/**
	 * Column index that performAdd hands to EditObjectContainer; 1 is the second column created in
	 * createTableColumns, the handler class column, which is the only one with editing support.
	 */
	private static int CLASS_COLUMN_NUMBER = 1;

	@Override
	protected String getValue() {
		// Renumbers rows as a side effect, so reading the value also resets every index to the
		// row's position.
		return getValuesString();
	}
	
	@Override
	protected void setControlValue(String newValue, boolean disableFireListener)
	{
		// The finally block re-enables fire-change whether or not it was disabled here, so a call
		// with false also leaves it enabled afterwards.
		if (disableFireListener)
			disableFireChangeValue();
		
		try {
			// Null is treated like an empty stored value and yields an empty table.
			if (newValue == null)
				newValue = "";
			mHandlers = Handler.resolveFromNodeString(newValue);
			// Parsed indices come from the string and may have gaps or repeats, e.g.
			// "handler02=A;handler05=B" gives 2 and 5; renumbering turns them into 1 and 2 in
			// string order.
			renumberIndices();
			setInput(mHandlers);
		}
		finally {
			enableFireChangeValue();
		}
	}
	
	protected EditObjectContainer performAdd(IStructuredSelection selection) {
		Handler obj = null;
		// With nothing selected the new row is appended; its empty value serializes to nothing
		// until a class name is entered.
		if (selection.isEmpty()) {
			obj = new Handler(mHandlers.size() + 1, "");
			mHandlers.add(obj);
		}
		else {
			// With a selection the new row goes directly after the last selected item, e.g.
			// selecting row 2 of 3 inserts at position 3, and the old row 3 becomes 4 after
			// renumbering.
			List list = selection.toList();
			int size = selection.size();
			Object object = list.get(size - 1);
			// If the last selected item is not a Handler, nothing is inserted and the returned
			// container holds null.
			if (object instanceof Handler) {
				Handler h = (Handler) object;
				int index = mHandlers.indexOf(h);
				obj = new Handler(h.getIndex() + 1, "");
				mHandlers.add(index + 1, obj);
				renumberIndices();
			}
		}
		return new EditObjectContainer(obj, CLASS_COLUMN_NUMBER);
	}

	/**
	 * Afterwards each row's index equals its 1-based list position.
	 */
	private void renumberIndices()
	{
		int index = 1;
		for (Handler h : mHandlers)
			h.setIndex(index++);
	}
	
	@Override
	protected void createTableColumns()
	{
		final TableViewerColumn col1 = createTableViewerColumn(Messages.getString("HandlersTableNodeEditor.COLUMN_NAME_INDEX"), 50);
		col1.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element) {
				Handler h = (Handler) element;
				return String.valueOf(h.getIndex());
			}
		});
		
		final TableViewerColumn col2 = createTableViewerColumn(Messages.getString("HandlersTableNodeEditor.COLUMN_NAME_HANDLER_CLASS"), 300);
		mCol2EditingSupport = new HandlerValueEditingSupport(getViewer());
		col2.setEditingSupport(mCol2EditingSupport);
		col2.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element) {
				Handler h = (Handler) element;
				return h.getValue();
			}
		});
	}
	
	private String getValuesString()
	{
		// Renumbering first makes the written indices match table order, however rows were
		// inserted.
		renumberIndices();
		
		String value = Handler.getValuesString(mHandlers);
		return value;
	}
	
	/**
	 * One table row: a 1-based position and a handler class string, with static helpers that
	 * convert a list of rows to and from the stored format.
	 */
	public static class Handler
	{
		public static final String INDEX_VALUE_DELIMITER = "=";
		public static final String HANDLER_PREFIX = "handler";
		public static final String HANDLERS_DELIMITER = ";";
		
		private String mValue;
		private int mIndex;
		
		public Handler(int index, String value) {
			mIndex = index;
			mValue = value;
		}
		
		public int getIndex() {
			return mIndex;
		}
		
		public void setIndex(int index) {
			mIndex = index;
		}
		
		/**
		 * Pads single-digit indices to two digits: index 3 gives "handler03", index 12 gives
		 * "handler12". A null prefix falls back to HANDLER_PREFIX.
		 */
		public String getIndexWithPrefix( String prefix) {
			StringBuilder sb = new StringBuilder();
			if (prefix == null)
				prefix = HANDLER_PREFIX;
			sb.append(prefix);
			if (getIndex() < 10)
				sb.append("0");
			sb.append(mIndex);
			return sb.toString();
		}

		public String getValue() {
			return mValue;
		}
		public void setValue(String value) {
			mValue = value;
		}
		
		public String toNodeString() {
			// Rows whose value fails the StringUtilities whitespace-ignoring empty check produce
			// no entry, so blank rows vanish from the stored string.
			if (StringUtilities.isEmptyWithIgnoreWhiteSpace(mValue))
				return "";
			
			// E.g. index 2 and value "com.a.B" give "handler02=com.a.B".
			return getIndexWithPrefix(HANDLER_PREFIX) + INDEX_VALUE_DELIMITER + getValue();
		}
		
		public static String getValuesString(List<Handler> values) {
			StringBuilder sb = new StringBuilder();

			for (Handler h : values) {
				String nodeString = h.toNodeString();
				// The delimiter is written only between two non-empty entries, so skipped rows
				// leave no stray ";". Rows A, blank, B numbered 1 to 3 give
				// "handler01=A;handler03=B", which reloads as indices 1 and 2.
				if (sb.length() > 0 && !nodeString.isEmpty())
					sb.append(HANDLERS_DELIMITER);
				sb.append(nodeString);
			}

			return sb.toString();
		}
		
		public static List<Handler> resolveFromNodeString(String values)
		{
			List<Handler> handlers = new ArrayList<Handler>();
			List<String> tokenized = StringUtilities.tokenizeStrings(values, HANDLERS_DELIMITER);

			for (String tok : tokenized)
			{
				String[] split = tok.split(INDEX_VALUE_DELIMITER);
				// String.split drops trailing empty parts, so "handler01=" yields one part and is
				// skipped, as is any token that does not split into exactly two parts.
				if (split.length != 2 || split[0].length() < HANDLER_PREFIX.length()) continue;

				// Only the length of the first part is checked, not its text. The first seven
				// characters are removed and the rest must parse as an int, e.g. "handler07" gives
				// 7.
				String index = split[0].substring(HANDLER_PREFIX.length());
				String value = split[1];

				// "handler=X" leaves an empty index and is skipped here, before parsing.
				if (index.isEmpty() || value.isEmpty()) continue;

				try {
					int indexInt = Integer.parseInt(index);
					Handler h = new Handler(indexInt, value);
					handlers.add(h);
				}
				catch (NumberFormatException nfe) {
					// A token with a non-numeric index is dropped on its own, and the rest of the
					// parse goes on.
					continue;
				}
			}

			return handlers;
		}
	}

	/**
	 * Makes the class column editable with one TextCellEditor shared by all rows. A committed edit
	 * updates the row and pushes the whole serialized list through changeValue.
	 */
	private class HandlerValueEditingSupport extends EditingSupport
	{
		private TableViewer mViewer;
		private TextCellEditor mEditor;
		private Text mText;
		
		public HandlerValueEditingSupport(TableViewer viewer) {
			super(viewer);
			mViewer = viewer;

			mEditor = new TextCellEditor(viewer.getTable());
			mText = (Text) mEditor.getControl();
			addVerifyListener();
			addKeyboardActionsSupport();
		}
		
		private void addVerifyListener()
		{
			mText.addVerifyListener(getVerifyListener());
		}
		
		private void addKeyboardActionsSupport()
		{
			// Keyboard edit commands are bound only if the active workbench window provides a
			// handler service; otherwise the cell editor works without them.
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			final IHandlerService handlerService = window.getService(IHandlerService.class);
			if (handlerService != null) {
				TextCellEditorActionsSupport support = new TextCellEditorActionsSupport(mEditor, handlerService);
				mText.addFocusListener(support);
				mText.addDisposeListener(support);
			}
		}
		
		protected CellEditor getCellEditor(Object element) {
			return mEditor;
		}

		protected boolean canEdit(Object element) {
			return true;
		}

		protected Object getValue(Object element) {
			return ((Handler)element).getValue();
		}

		protected void setValue(Object element, Object value) {
			((Handler)element).setValue(String.valueOf(value));
			mViewer.update(element, null);
			
			// Serializing renumbers all rows, and the full list string, not just this cell, goes
			// to changeValue.
			changeValue(getValuesString());
		}

		private VerifyListener getVerifyListener()
		{
			return new VerifyListener()
			{
				// ';' separates the handlers in the stored value
				public void verifyText(VerifyEvent e) {
					// Any insertion containing ";", such as a pasted "a;b", is rejected whole
					// rather than filtered.
					e.doit = !e.text.contains(";");
				}
			};
		}
		
	}

	/**
	 * Binds the standard edit commands to the cell editor's text control only while it has focus,
	 * and releases them on focus loss or disposal.
	 */
	private class TextCellEditorActionsSupport
		implements FocusListener, DisposeListener
	{
		/**
		 * Non-empty exactly while the handlers are active, so it doubles as the activation flag.
		 */
		private List<IHandlerActivation> mHandlerActivations = new ArrayList<IHandlerActivation>();
		private TextCellEditor mTextEditor;
		private Text mText;
		private IHandlerService mHandlerService;

		public TextCellEditorActionsSupport(TextCellEditor textEditor, IHandlerService handlerService)
		{
			mTextEditor = textEditor;
			mText = (Text) textEditor.getControl();
			mHandlerService = handlerService;
		}

		public void focusGained(FocusEvent e) {
			Text text = (Text) e.widget;
			// Selecting all on focus means typing replaces the existing class name.
			text.selectAll();

			activateContext();
		}
		
		public void focusLost(FocusEvent e) {
			deactivateContext();
		}

		public void widgetDisposed(DisposeEvent e) {
			deactivateContext();
		}

		protected void activateContext()
		{
			// The guard keeps a second focusGained from registering the seven handlers twice.
			if (mHandlerActivations.isEmpty()) {
				// The first argument picks the branch in createActionHandler: 1 undo, 2 redo, 3
				// cut, 4 copy, 5 paste, 6 delete, 7 select all.
				activateHandler(3, "org.eclipse.ui.edit.cut");
				activateHandler(4, "org.eclipse.ui.edit.copy");
				activateHandler(5, "org.eclipse.ui.edit.paste");
				activateHandler(6, "org.eclipse.ui.edit.delete");
				activateHandler(1, "org.eclipse.ui.edit.undo");
				activateHandler(2, "org.eclipse.ui.edit.redo");
				activateHandler(7, "org.eclipse.ui.edit.selectAll");
			}
		}

		protected void deactivateContext()
		{
			if (!mHandlerActivations.isEmpty()) {
				for (IHandlerActivation activation : mHandlerActivations) {
					mHandlerService.deactivateHandler(activation);
					// Each ActionHandler is disposed after deactivation, since the next activation
					// creates new ones.
					activation.getHandler().dispose();
				}
				mHandlerActivations.clear();
			}
		}
		
		protected void activateHandler(int operation, String actionDefinitionId)
		{
			IHandler actionHandler = createActionHandler(operation, actionDefinitionId);
			// The activation holds only while ActiveFocusControlExpression evaluates true, so the
			// commands act on the text control just while it owns focus.
			IHandlerActivation handlerActivation = mHandlerService.activateHandler(actionDefinitionId, actionHandler, new ActiveFocusControlExpression(mText));
			mHandlerActivations.add(handlerActivation);
		}
		
        private IHandler createActionHandler(final int operation, String actionDefinitionId)
        {
        	Action action = new Action () {
                @Override
                public void run() {
                    // Each branch runs its operation only when the cell editor reports it enabled;
                    // any other number does nothing.
                    if (operation == 3) {
                        if (mTextEditor.isCutEnabled()) {
                        	mTextEditor.performCut();
                        }
                    }
                    else if (operation == 4) {
                        if (mTextEditor.isCopyEnabled()) {
                        	mTextEditor.performCopy();
                        }
                    }
                    else if (operation == 5) {
                        if (mTextEditor.isPasteEnabled()) {
                        	mTextEditor.performPaste();
                        }
                    }
                    else if (operation == 6) {
                        if (mTextEditor.isDeleteEnabled()) {
                        	mTextEditor.performDelete();
                        }
                    }
                    else if (operation == 7) {
                        if (mTextEditor.isSelectAllEnabled()) {
                        	mTextEditor.performSelectAll();
                        }
                    }
                    else if (operation == 1) {
                        if (mTextEditor.isUndoEnabled()) {
                        	mTextEditor.performUndo();
                        }
                    }
                    else if (operation == 2) {
                        if (mTextEditor.isRedoEnabled()) {
                        	mTextEditor.performRedo();
                        }
                    }
                }
            };
            // The definition id ties the action to the workbench command it handles.
            action.setActionDefinitionId(actionDefinitionId);
            return new ActionHandler(action);
        }
        
        private class ActiveFocusControlExpression extends Expression {
            private Control focusControl;
            
            public ActiveFocusControlExpression(Control control) {
                this.focusControl = control;
            }
            
            /**
             * Declares the default variable, activeShell and activeWorkbenchWindow as inputs, so
             * the handler service re-evaluates this expression when any of them changes.
             */
            public void collectExpressionInfo(ExpressionInfo info) {
                info.markDefaultVariableAccessed();
                info.addVariableNameAccess("activeShell");
                info.addVariableNameAccess("activeWorkbenchWindow");
            }
            
            public EvaluationResult evaluate(IEvaluationContext context) throws CoreException {
                // Display.getCurrent is null off the UI thread, where isFocusControl cannot be
                // called, so the result there is FALSE.
                if (Display.getCurrent() != null && focusControl.isFocusControl()) {
                    return EvaluationResult.TRUE;
                }
                return EvaluationResult.FALSE;
            }
        }
	}
}
