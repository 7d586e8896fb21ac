/*
 * Edits a node value that lists component class names as a table with one editable column.
 * setControlValue parses the node string into a list of Component rows, renumbers them 1..n and
 * hands the list to the viewer. Cell edits and performAdd change that list, and getValue or each
 * committed cell edit turns it back into delimited prefix-index=value entries. The cell editor
 * refuses the delimiter, and while its text field has focus the workbench cut, copy, paste,
 * delete, undo, redo and select-all commands go to it through handlers that are activated and
 * deactivated with the focus.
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

public class ComponentsTableNodeEditor extends MultiValueTableNodeEditor
{
	/**
	 * Rows shown in the table. setControlValue replaces this list with a freshly parsed one and
	 * passes that same list to setInput, while performAdd and renumberIndices change it in place.
	 * performAdd therefore needs setControlValue to have run first.
	 */
	private List<Component> mComponents;

	private ComponentValueEditingSupport mCol2EditingSupport;

	/**
	 * Column index returned together with a newly added row in the EditObjectContainer from
	 * performAdd.
	 */
	private static int CLASS_COLUMN_NUMBER = 1;

	public ComponentsTableNodeEditor()
	{
	}

	@Override
	protected String getValue()
	{
		// Renumbers the rows before serializing, so the stored indices follow table order rather
		// than the indices the rows carried before.
		return getValuesString();
	}

	/**
	 * Trigger editor to set the node value of the control.
	 * @param disableFireListener true if the control shall NOT trigger the change event (e.g. for "InitValue" calls),
	 * false if the control shall trigger the change event, causing the underlying node to be modified.
	 */
	@Override
	protected void setControlValue(String newValue, boolean disableFireListener)
	{
		// Suppression is conditional, but the finally block re-enables firing in both cases,
		// including when parsing throws.
		if (disableFireListener) 
			disableFireChangeValue();
		try
		{
			// A null node value is handled like an empty one.
			if (newValue == null)
				newValue = "";
			mComponents = Component.resolveFromNodeString(newValue);
			// Parsed indices can have gaps or any order; for example, entries ComponentClass03
			// then ComponentClass01 become rows 1 and 2, in string order.
			this.renumberIndices();
			setInput(mComponents);
		}
		finally 
		{
			enableFireChangeValue();
		}
	}

	@Override
	protected EditObjectContainer performAdd(IStructuredSelection selection)
	{
		Component newComponent = null;
		// Without a selection, the new empty row goes last with index size + 1, so no renumbering
		// is needed. With a selection, it is inserted after the last selected element and the
		// following rows are renumbered.
		if (selection.isEmpty())
		{
			// Add at last position
			newComponent = new Component(mComponents.size() + 1, "");
			mComponents.add(newComponent);
		}
		else
		{
			// Add after selected item
			@SuppressWarnings("unchecked")
			List<Object> list = selection.toList();
			int size = selection.size();
			// Only the last selected element counts. If it is not a Component, nothing is added
			// and the returned container holds null.
			Object lastItem = list.get(size - 1);
			if (lastItem instanceof Component)
			{
				Component component = (Component)lastItem;
				int index = mComponents.indexOf(component);
				newComponent = new Component(component.getIndex() + 1, "");
				// Example: with rows 1..3 and row 2 selected, the new row is inserted at list
				// position 2. Renumbering then gives it index 3 and gives the former row 3 index
				// 4.
				mComponents.add(index + 1,  newComponent);
				renumberIndices();
			}
		}
		return new EditObjectContainer(newComponent, CLASS_COLUMN_NUMBER);
	}

	/**
	 * Sets indices to 1, 2, 3 and so on in list order, so each index matches the row's table
	 * position after parsing, after inserting and before serializing.
	 */
	private void renumberIndices()
	{
		int index = 1;
		for (Component component : this.mComponents)
		{
			component.setIndex(index++);
		}
	}

	@Override
	protected void createTableColumns()
	{
		// Single column with width 300. Its editing support is kept in mCol2EditingSupport.
		TableViewerColumn column = this.createTableViewerColumn(
			Messages.getString("ComponentsTableNodeEditor.COLUMN_NAME_COMPONENT_CLASS"), 300);
		mCol2EditingSupport = new ComponentValueEditingSupport(this.getViewer());
		column.setEditingSupport(mCol2EditingSupport);
		column.setLabelProvider(new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				// The viewer input is mComponents, so each element is a Component.
				Component component = (Component)element;
				return component.getValue();
			}
		});
	}

	private String getValuesString()
	{
		this.renumberIndices();
		return Component.getValuesString(this.mComponents);
	}

	/**
	 * One table row: a position index and a component class value, convertible to and from one
	 * entry of the node string.
	 */
	public static class Component
	{
		public static final String INDEX_VALUE_DELIMITER = "=";
		public static final String HANDLER_PREFIX = "ComponentClass";
		public static final String HANDLERS_DELIMITER = ";";

		private String mValue;
		private int mIndex;

		public Component(int index, String value)
		{
			mIndex = index;
			mValue = value;
		}

		public int getIndex()
		{
			return mIndex;
		}

		public void setIndex(int index)
		{
			mIndex = index;
		}

		/**
		 * Builds the prefix plus the index padded to at least two digits: index 5 gives
		 * ComponentClass05 and index 12 gives ComponentClass12. A null prefix falls back to
		 * HANDLER_PREFIX.
		 */
		public String getIndexWithPrefix(String prefix)
		{
			StringBuilder sb = new StringBuilder();
			if (prefix == null)
				prefix = HANDLER_PREFIX;
			sb.append(prefix);
			if (getIndex() < 10)
				sb.append("0"); // 1-digit values need a 0
			sb.append(mIndex);
			return sb.toString();
		}

		public String getValue()
		{
			return mValue;
		}

		public void setValue(String value)
		{
			this.mValue = value;
		}

		public String toNodeString()
		{
			// Values flagged by StringUtilities.isEmptyWithIgnoreWhiteSpace serialize to an empty
			// string, so blank rows drop out of the node.
			if (StringUtilities.isEmptyWithIgnoreWhiteSpace(mValue))
				return "";
			return getIndexWithPrefix(HANDLER_PREFIX) + INDEX_VALUE_DELIMITER + getValue();
		}

		/**
		 * A delimiter goes only between two non-empty entries. Rows a, blank, b numbered 1..3 give
		 * ComponentClass01=a;ComponentClass03=b, keeping the gap left by the blank row.
		 */
		public static String getValuesString(List<Component> values)
		{
			StringBuilder sb = new StringBuilder();
			for (Component component : values)
			{
				String nodeString = component.toNodeString();
				// Skip empty values
				if (sb.length() > 0 && !nodeString.isEmpty())
					sb.append(HANDLERS_DELIMITER);
				sb.append(nodeString);
			}
			return sb.toString();
		}

		/**
		 * Parses the node string back into rows in string order, keeping each entry's parsed
		 * index. Malformed entries are dropped one by one rather than failing the whole value.
		 */
		public static List<Component> resolveFromNodeString(String values)
		{
			List<Component> handlers = new ArrayList<Component>();
			List<String> tokenized = StringUtilities.tokenizeStrings(values, HANDLERS_DELIMITER);
			for (String tok : tokenized)
			{
				// An entry without '=', or whose value itself contains '=', does not split into
				// exactly two parts and is skipped.
				String[] split = tok.split(INDEX_VALUE_DELIMITER);
				if (split.length != 2 || split[0].length() < HANDLER_PREFIX.length())
					continue;
				// The leading HANDLER_PREFIX.length() characters are cut off without being
				// compared to the prefix. The rest, for example 01 from ComponentClass01, must be
				// an int.
				String index = split[0].substring(HANDLER_PREFIX.length());
				String value = split[1];
				if (index.isEmpty() || value.isEmpty())
					continue; // Skip if index or value is empty
				try
				{
					// Integer.parseInt accepts leading zeros, so 01 becomes 1. Non-numeric text
					// throws, and that entry is skipped.
					int indexInt = Integer.parseInt(index);
					Component component = new Component(indexInt, value);
					handlers.add(component);
				}
				catch (NumberFormatException e)
				{
					// Skip entries with an invalid index
				}
			}
			return handlers;
		}
	}

	private class ComponentValueEditingSupport extends EditingSupport
	{
		private TableViewer mViewer;
		private TextCellEditor mEditor;
		private Text mText;


		/**
		 * Creates one TextCellEditor shared by all rows of the viewer's table, then attaches the
		 * delimiter filter and the keyboard command support to its Text control.
		 */
		public ComponentValueEditingSupport(TableViewer viewer)
		{
			super(viewer);
			mViewer = viewer;
			mEditor = new TextCellEditor(viewer.getTable());
			mText = (Text)mEditor.getControl();
			addVerifyListener();
			this.addKeyboardActionsSupport();
		}

		private void addVerifyListener()
		{
			mText.addVerifyListener(getVerifyListener());
		}

		private void addKeyboardActionsSupport()
		{
			// Uses the active workbench window's handler service. If that service is missing, the
			// editor works without the command handlers.
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IHandlerService handlerService = window.getService(IHandlerService.class);
			if (handlerService == null)
				return;
			TextCellEditorActionsSupport support = new TextCellEditorActionsSupport(mEditor, handlerService); 
			// The same support object listens for focus and disposal, so handlers registered when
			// focus is gained are removed on focus loss or when the control is destroyed.
			mText.addFocusListener(support);
			mText.addDisposeListener(support);
		}

		@Override
		protected CellEditor getCellEditor(Object element)
		{
			return mEditor;
		}

		@Override
		protected boolean canEdit(Object element)
		{
			return true;
		}

		@Override
		protected Object getValue(Object element)
		{
			return ((Component)element).getValue();
		}

		@Override
		protected void setValue(Object element, Object value)
		{
			((Component)element).setValue(String.valueOf(value));
			// Refreshes only this row's label, then renumbers and serializes the whole list and
			// passes it to changeValue, so each committed cell edit updates the node.
			mViewer.update(element, null);
			changeValue(getValuesString());
		}

		/**
		 * An insertion is refused when the inserted text contains ";".
		 */
		private VerifyListener getVerifyListener()
		{
			// A ';' inside a value would split it into separate entries on the next parse, so
			// typed or pasted text containing it is refused as a whole.
			return new VerifyListener()
			{
				@Override
				public void verifyText(VerifyEvent e)
				{
					// Ignore ';'
					e.doit = !e.text.contains(Component.HANDLERS_DELIMITER);
				}
			};
		}

	}

	/**
	 * Support keyboard focus for the cell editor
	 */
	private class TextCellEditorActionsSupport implements FocusListener, DisposeListener
	{
		/**
		 * Activations registered by activateContext; an empty list means no handlers are currently
		 * active.
		 */
		private List<IHandlerActivation> mHandlerActivations = new ArrayList<IHandlerActivation>();
		private TextCellEditor mTextEditor;
		private Text mText;
		private IHandlerService mHandlerService;

		public TextCellEditorActionsSupport(TextCellEditor textEditor, IHandlerService handlerService)
		{
			mTextEditor = textEditor;
			mText = (Text)textEditor.getControl();
			mHandlerService = handlerService;
		}

		@Override
		public void focusGained(FocusEvent e)
		{
			Text text = (Text) e.widget;
			text.selectAll();
			activateContext();
		}

		@Override
		public void focusLost(FocusEvent e)
		{
			deactivateContext();
		}

		@Override
		public void widgetDisposed(DisposeEvent e)
		{
			deactivateContext();
		}

		/**
		 * The isEmpty guard keeps repeated focus gains from registering a second set of handlers.
		 * Each call passes an operation code that createActionHandler maps to a cell editor
		 * operation, for example 3 to cut.
		 */
		protected void activateContext()
		{
			// Operation codes as in ITextOperationTarget
			if (mHandlerActivations.isEmpty())
			{
				activateHandler(3, "org.eclipse.ui.edit.cut");
				activateHandler(4, "org.eclipse.ui.edit.copy");
				activateHandler(5, "org.eclipse.ui.edit.paste");
				activateHandler(6, "org.eclipse.ui.edit.delete");
				activateHandler(1, "org.eclipse.ui.edit.undo");
				activateHandler(2, "org.eclipse.ui.edit.redo");
				activateHandler(7, "org.eclipse.ui.edit.selectAll");
			}
		}

		/**
		 * Deactivates and disposes each registered handler, then clears the list so the next focus
		 * gain registers a fresh set.
		 */
		protected void deactivateContext()
		{
			if (!mHandlerActivations.isEmpty())
			{
				for (IHandlerActivation activation : mHandlerActivations)
				{
					mHandlerService.deactivateHandler(activation);
					activation.getHandler().dispose();
				}
				mHandlerActivations.clear();
			}
		}

		protected void activateHandler(final int operation, String actionDefinitionId)
		{
			IHandler actionHandler = createActionHandler(operation, actionDefinitionId);
			// Each handler is bound to its command id and limited by ActiveFocusControlExpression,
			// so it takes over the command only while this Text control has focus.
			IHandlerActivation handlerActivation = mHandlerService.activateHandler(actionDefinitionId, actionHandler, new ActiveFocusControlExpression(mText));
			mHandlerActivations.add(handlerActivation);
		}

		private IHandler createActionHandler(final int operation, String actionDefinitionId)
		{
			Action action = new Action()
			{
				@Override
				public void run()
				{
					// Each branch checks the matching is...Enabled method before performing the
					// operation, so a disabled operation does nothing. A code matching no branch
					// also does nothing.
					if (operation == 3)
					{
						if (mTextEditor.isCutEnabled())
							mTextEditor.performCut();
					}
					else if (operation == 4)
					{
						if (mTextEditor.isCopyEnabled())
							mTextEditor.performCopy();
					}
					else if (operation == 5)
					{
						if (mTextEditor.isPasteEnabled())
							mTextEditor.performPaste();
					}
					else if (operation == 6)
					{
						if (mTextEditor.isDeleteEnabled())
							mTextEditor.performDelete();
					}
					else if (operation == 7)
					{
						if (mTextEditor.isSelectAllEnabled())
							mTextEditor.performSelectAll();
					}
					else if (operation == 1)
					{
						if (mTextEditor.isUndoEnabled())
							mTextEditor.performUndo();
					}
					else if (operation == 2)
					{
						if (mTextEditor.isRedoEnabled())
							mTextEditor.performRedo();
					}
				}
			};
			action.setActionDefinitionId(actionDefinitionId);
			return new ActionHandler(action);
		}

		/**
		 * An expression that is only evaluated to <code>true</code> if the
		 * specified control has focus at the time of evaluation.
		 */
		private class ActiveFocusControlExpression extends Expression
		{
			/**
			 * Control whose focus state decides the result of evaluate.
			 */
			private Control focusControl;

			/**
			 * Constructs a new instance of {@link ActiveFocusControlExpression}.
			 * @param control The control to monitor; must not be <code>null</code>.
			 */
			public ActiveFocusControlExpression(Control control)
			{
				this.focusControl = control;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.core.expressions.Expression#collectExpressionInfo(org.eclipse.core.expressions.ExpressionInfo)
			 */
			@Override
			public void collectExpressionInfo(ExpressionInfo info)
			{
				// Declares the default variable and the activeShell and activeWorkbenchWindow
				// variables as accessed, so the handler service re-evaluates the expression when
				// they change.
				info.markDefaultVariableAccessed();
				info.addVariableNameAccess("activeShell");
				info.addVariableNameAccess("activeWorkbenchWindow");
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see org.eclipse.core.expressions.Expression#evaluate(org.eclipse.core.expressions.IEvaluationContext)
			 */
			@Override
			public EvaluationResult evaluate(IEvaluationContext context) throws CoreException
			{
				// Must additionally check the current display object
				if ((Display.getCurrent() != null) && this.focusControl.isFocusControl())
					return EvaluationResult.TRUE;
				// Display.getCurrent() is non-null only on a UI thread, so evaluating off that
				// thread yields FALSE before isFocusControl is ever called.
				return EvaluationResult.FALSE;
			}
		}
	}

}
