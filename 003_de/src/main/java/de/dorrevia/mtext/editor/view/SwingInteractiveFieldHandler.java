/*
 * Connects a document's interactive form fields (check boxes, text fields, radio buttons, combo
 * boxes) to Swing widgets and writes edited values back into the document's data providers.
 * createSwingComponents builds one widget per new field and registers it through put, which
 * attaches listeners and records the pair in two maps. assignParent adds the widgets to a
 * container, and setComponentLocation lays them out. User edits reach fireContentChanged, which
 * marks the document modified and revalidates the field, and the listeners record undo operations
 * that later reapply values by field id. The mUpdating counter mutes listeners during programmatic
 * updates, and mUndoable stops undo recording while undo or redo runs. clearUnusedComponents must
 * follow createSwingComponents, because it drops every widget not marked used in that pass.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentExplainReader;
import de.dorrevia.mtext.editor.model.AbstractUndoOperation;
import de.dorrevia.mtext.editor.model.ApplyChangesOption;
import de.dorrevia.mtext.editor.model.CommandList;
import de.dorrevia.mtext.editor.model.DialogDataProviderValuesHandler;
import de.dorrevia.mtext.editor.model.DialogDataProvidersSaver;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.MTextDocumentExplainReader;
import de.dorrevia.mtext.editor.model.ModelError;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.ui.SwingScreenDevice;
import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.ScriptDataProviderFunction;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;
import de.dorrevia.mtext.util.debug.Debug;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class SwingInteractiveFieldHandler implements InteractiveFieldHandler {

	/**
	 * Border colour for fields that have no validation error.
	 */
	private static final Color INPUT_COLOR = new Color(35, 118, 255);

	private static final Color ERROR_COLOR = Color.RED;

	/**
	 * Thin borders mark unfocused fields and the 2-pixel variants mark the focused one; other code
	 * compares borders by identity, so only these shared instances are recognised when the
	 * thickness is switched.
	 */
	private static final Border INPUT_BORDER = BorderFactory.createLineBorder(INPUT_COLOR);

	private static final Border ERROR_BORDER = BorderFactory.createLineBorder(ERROR_COLOR);


	private static final Border INPUT_BORDER_THICK = BorderFactory.createLineBorder(INPUT_COLOR, 2);

	private static final Border ERROR_BORDER_THICK = BorderFactory.createLineBorder(ERROR_COLOR, 2);


	/**
	 * Maps each form component to its widget; together with mSwingComponents it forms a two-way
	 * index that put and clearUnusedComponents keep in step.
	 */
	private final HashMap<FormComponent, JComponent> mFormFieldComponents = new HashMap<>();

	/**
	 * Reverse index, kept as a LinkedHashMap so that assignParent, validateAllComponents and
	 * focusLastInteractiveField visit widgets in registration order.
	 */
	private final HashMap<JComponent, FormComponent> mSwingComponents = new LinkedHashMap<>();

	/**
	 * One ButtonGroup per radio group id, so selecting one button deselects the others with the
	 * same id; a group stays in this map once created.
	 */
	private HashMap<String, ButtonGroup> mButtonGroups = new HashMap<>();

	/**
	 * Form components seen in the current createSwingComponents pass; clearUnusedComponents
	 * removes the widgets of all others and then empties the set.
	 */
	private final HashSet<FormComponent> mUsedComponents = new HashSet<>();


	/**
	 * Last known text per text field id, used as the old value of the next text undo operation.
	 */
	private final HashMap<String, String> mTextFieldValues = new HashMap<>();

	private Document mDocument;

	/**
	 * Locale for formatting and parsing values; null falls back to the document's locale.
	 */
	private Locale mExplainLocale;

	private InteractiveFieldEditorCallback mEditorCallback;

	/**
	 * False while values are applied programmatically (initial fill, undo, redo), so listeners
	 * record no new undo operations.
	 */
	private boolean mUndoable = true;

	/**
	 * Nesting counter; while it is above zero, listeners ignore events completely.
	 */
	private int mUpdating;

	/**
	 * Set by fireContentChanged and cleared by a successful save; save does nothing while it is
	 * false.
	 */
	private boolean mModified = false;

	/**
	 * Container the widgets were last added to; put resets it so that the next assignParent adds
	 * all widgets again, including new ones.
	 */
	private JComponent mParentComponent;

	/**
	 * Id of the field that last lost focus; focusLastInteractiveField returns focus there.
	 */
	private String mLastFocusedField;

	/**
	 * When set, createSwingComponents refreshes the enabled state, visibility, value and
	 * validation of widgets that already exist; clearUnusedComponents resets it.
	 */
	private boolean mNeedRevalidate;


	public SwingInteractiveFieldHandler(InteractiveFieldEditorCallback editorCallback)
	{
		mEditorCallback = editorCallback;

	}

	/**
	 * Returns the live map rather than a copy, so callers see and can change the handler's own
	 * state.
	 */
	public HashMap<FormComponent, JComponent> getFormFieldComponents()
	{
		return mFormFieldComponents;
	}

	/**
	 * Handler whose save step reads each registered widget's current value as text and passes it
	 * to the saver under the data provider name built from the form component's editor value.
	 */
	private DialogDataProviderValuesHandler createDialogValuesHandler()
	{
		return new DialogDataProviderValuesHandler() {

			@Override
			public void saveDataProviderValues(DialogDataProvidersSaver saver) throws ScriptEvalException
			{
				if (mFormFieldComponents == null) return;
				for (Entry<FormComponent, JComponent> entry : mFormFieldComponents.entrySet()) {
					FormComponent formComponent = entry.getKey();
					String editorValue = formComponent.getEditorValue();
					VariableName variable = VariableName.newDataProviderName(editorValue);
					String value = getComponentValue(entry.getValue());
					saver.saveValue(variable.getName(), value, null, 0);
				}
			}

			@Override
			public boolean canSaveOriginalValues()
			{
				return true;
			}
		};
	}

	/**
	 * Saver bound to the document's command list; value formats use the explain locale, the same
	 * locale used to format the values shown in the fields.
	 */
	private DialogDataProvidersSaver createDialogValueSaver(Document document,
			DialogDataProviderValuesHandler handler)
	{
		return new DialogDataProvidersSaver(document, handler, document.getCommands()) {

			@Override
			public de.dorrevia.mtext.format.datamapping.AbstractValueFormat getValueFormat(Object dialogItem, DataModelNode dataModelNode)
			{
				return AbstractMTextDocumentExplainReader.getDialogValueFormat(dialogItem, dataModelNode, getExplainLocale());
			}

		};
	}


	/**
	 * Needs mDocument to be set when no explain locale was given.
	 */
	protected Locale getExplainLocale()
	{
		return mExplainLocale == null ? mDocument.getLocale() : mExplainLocale;
	}


	/**
	 * Text components give their text, buttons give "true" or "false", and combo boxes give the
	 * selected item's toString, or "" when nothing is selected; any other component gives "". A
	 * checked check box, for example, is saved as "true".
	 */
	private String getComponentValue(Component component)
	{
		if (component instanceof JTextComponent) {
			return ((JTextComponent) component).getText();
		} else if (component instanceof AbstractButton) {
			return Boolean.toString(((AbstractButton) component).isSelected());
		} else if (component instanceof JComboBox) {
			Object selectedItem = ((JComboBox<?>) component).getSelectedItem();

			return selectedItem == null ? "" : selectedItem.toString();
		} else {
			return "";
		}
	}

	/**
	 * Returns false without touching the document when no widgets exist or nothing changed since
	 * the last save. A ScriptEvalException is wrapped in OperationFailedException and leaves
	 * mModified set, so a later save tries again.
	 */
	public boolean save(Document document) throws OperationFailedException
	{
		if (mFormFieldComponents.isEmpty()) return false;

		if (!mModified) return false;

		DialogDataProviderValuesHandler handler = createDialogValuesHandler();

		DialogDataProvidersSaver saver = createDialogValueSaver(document, handler);
		try {
			saver.save();
		} catch (ScriptEvalException ex) {
			throw new OperationFailedException(ex);
		}

		mModified = false;

		return true;
	}

	@Override
	public void put(FormComponent component, JComponent swingComponent)
	{
		// Listeners are attached by widget type; a combo box gets an item listener and, when
		// editable, extra hooks on its inner editor.
		swingComponent.addFocusListener(new ComponentFocusListener(component));

		if (swingComponent instanceof JTextComponent) {
			JTextComponent tf = (JTextComponent) swingComponent;
			tf.getDocument().addDocumentListener(new TextFieldListener(component));
		}

		if (swingComponent instanceof JCheckBox) {
			AbstractButton button = (JCheckBox) swingComponent;
			button.addItemListener(new CheckBoxListener(component));
		}

		if (swingComponent instanceof JRadioButton) {
			AbstractButton button = (JRadioButton) swingComponent;
			button.addItemListener(new RadioButtonListener(component));
		}

		if (swingComponent instanceof JComboBox<?>) {
			JComboBox<?> cb = (JComboBox<?>) swingComponent;
			ComboBoxListener comboListener = new ComboBoxListener(cb, component);
			cb.addItemListener(comboListener);

			// For an editable combo box the typed text lives in a nested text component, so its
			// undoable edits and focus events are hooked up separately.
			if (cb.isEditable()) {
				JTextComponent textField = findTextComponent(cb);
				if (textField != null) {
					textField.getDocument().addUndoableEditListener(comboListener);
					// focus events of the editor field are reported for the combo box itself
					textField.addFocusListener(new ComponentFocusListener(component)
					{

						@Override
						protected Component getAwtComponent(FocusEvent e)
						{
							return swingComponent;
						};
					});
				}
			}
		}

		mFormFieldComponents.put(component, swingComponent);

		mSwingComponents.put(swingComponent, component);

		// Forces the next assignParent to add all widgets again, including this new one.
		mParentComponent = null;
	}

	/**
	 * Depth-first search that returns the first JTextComponent found, or null.
	 */
	private JTextComponent findTextComponent(Container c)
	{
		if (c instanceof JTextComponent) return (JTextComponent) c;

		for (int i = 0; i < c.getComponentCount(); i++) {
			Component kid = c.getComponent(i);

			if (kid instanceof JTextComponent) {
				return (JTextComponent) kid;
			}

			if (kid instanceof Container) {
				JTextComponent result = findTextComponent((Container) kid);
				if (result != null) return result;
			}
		}

		return null;
	}

	/**
	 * Acts only when the parent changes. Each widget, or the scroll pane around it, is placed
	 * off-screen at (-100,-100) until setComponentLocation positions it, and is made focusable.
	 */
	@Override
	public void assignParent(JComponent parent)
	{
		if (mParentComponent != parent) {
			mParentComponent = parent;
			for (JComponent c : mSwingComponents.keySet()) {
				c = findComponentRoot(c);
				c.setLocation(-100, -100);
				c.setFocusable(true);
				parent.add(c);
			}
		}
	}

	// returns the enclosing scroll pane for components shown in a viewport
	private JComponent findComponentRoot(JComponent c)
	{
		if (c.getParent() instanceof JViewport) {
			JViewport viewport = (JViewport) c.getParent();
			if (viewport.getParent() instanceof JScrollPane) {
				return (JComponent) viewport.getParent();
			}
		}
		return c;
	}

	/**
	 * Only fields whose variable resolves to a DataModelNodeInstance are checked. The text is
	 * parsed with the dialog value format (raw text when there is none) and checked by the node's
	 * rules. A null errorsFromModels makes the model-error lookup scan the document's models now.
	 * The border reflects both the result and focus, and the status message is set only when
	 * setStatusMessage is true.
	 */
	private void validate(JComponent component, Map<VariableName, String> errorsFromModels, boolean setStatusMessage, boolean focused, boolean contentChanged)
	{
		// The widget must already be registered through put, or formComponent is null here.
		FormComponent formComponent = mSwingComponents.get(component);

		String editorValue = formComponent.getEditorValue();
		VariableName variable = VariableName.newDataProviderName(editorValue);

		String text = getComponentValue(component);
		if (mDocument != null) {

			DataProviderManager.ParseResult provider = resolveDataProvider(variable);

			if (provider != null) {
				DataProvider dataProvider = provider.getProvider();
				boolean isDataModelNodeInstance = dataProvider instanceof DataModelNodeInstance;

				if (isDataModelNodeInstance) {
					DataModelNodeInstance instance = (DataModelNodeInstance) dataProvider;
					DataModelNode node = instance.getNode();
					AbstractValueFormat fmt = AbstractMTextDocumentExplainReader.getDialogValueFormat(null, node,
							getExplainLocale());
					Object value = (fmt == null) ? text : fmt.parse(text);

					IDataModelNodeInstanceProvider dataModelNodeInstanceProvider = new DataModelNodeInstanceProvider(instance.getRootInstance());
					String validate = node.validate(value, dataModelNodeInstanceProvider, mDocument.getLocale(), mDocument.getResourceProvider(),
							null);
					// When the node's own rules pass, an error that a model reports for this
					// variable still marks the field.
					if (validate == null) {
						String errorFromModel = findErrorFromModel(variable, errorsFromModels, instance);
						validate = errorFromModel;
					}
					Border border;

					if (validate != null) {
						border = focused ? ERROR_BORDER_THICK : ERROR_BORDER;
					} else {
						border = focused ? INPUT_BORDER_THICK : INPUT_BORDER;
					}
					// A multiline text area gets its border on the enclosing scroll pane, so the
					// border surrounds the visible area.
					JComponent outerComponent = findComponentRoot(component);
					outerComponent.setBorder(border);

					if (setStatusMessage) {
						mEditorCallback.setValidationMessage(validate);
					}
				}
			}

		}
	}

	/**
	 * Resolves the variable name at document position 0 within the part found there; callers treat
	 * a null result as unresolved.
	 */
	protected DataProviderManager.ParseResult resolveDataProvider(VariableName variable)
	{
		CommandList commands = mDocument.getCommands();

		DataProviderManager dataProviderManager = commands.getDataProviderManager();

		AbstractDocumentPart parent = mDocument.getPartAtPosition(0);

		DataProviderManager.ParseResult provider = dataProviderManager.parse(0, variable.getName(), commands, parent);

		return provider;
	}

	/**
	 * Collects one message per target variable across all models, and a later error for the same
	 * variable overwrites an earlier one. Errors without a target variable are skipped. The result
	 * is the immutable empty map when there is no document or no targeted error.
	 */
	private Map<VariableName, String> findErrorsFromModels()
	{
		if (mDocument == null) return Collections.EMPTY_MAP;

		Map result = null;

		List<ModelStartMark> models = mDocument.getModels();
		for (ModelStartMark modelStartMark : models) {
			int errCount = modelStartMark.getErrorCount();
			for (int i = 0; i < errCount; i++) {
				ModelError err = modelStartMark.getError(i);
				if (err.getTargetVariable() != null) {
					if (result == null) {
						result = new HashMap<VariableName, String>();
					}
					result.put(err.getTargetVariable(), err.getMessage());
				}
			}
		}

		return result == null ? Collections.EMPTY_MAP : result;
	}

	/**
	 * With a precomputed map the lookup is direct and ignore has no effect. Otherwise the models
	 * are scanned, and the first error for the variable whose node instance is not ignore
	 * (compared by identity) is returned.
	 */
	private String findErrorFromModel(VariableName variable, Map<VariableName, String> errorsFromModels, DataModelNodeInstance ignore)
	{
		if (errorsFromModels != null) {
			return errorsFromModels.get(variable);
		}

		if (mDocument == null) return null;

		List<ModelStartMark> models = mDocument.getModels();
		for (ModelStartMark modelStartMark : models) {
			int errCount = modelStartMark.getErrorCount();
			for (int i = 0; i < errCount; i++) {
				ModelError err = modelStartMark.getError(i);
				if (variable.equals(err.getTargetVariable())) {
					if (ignore == null || ignore != err.getNodeInstance()) {
						return err.getMessage();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Reloads values from the document and revalidates every widget. The update counter is raised
	 * so that these changes trigger no listeners and no undo entries. Model errors are gathered
	 * once for all widgets.
	 */
	private void validateAllComponents()
	{
		Map<VariableName, String> errorsFromModels = findErrorsFromModels();
		mUndoable = false;
		beginUpdate();
		try {
			for (Entry<JComponent, FormComponent> entry : mSwingComponents.entrySet()) {
				JComponent jComponent = entry.getKey();
				FormComponent component = entry.getValue();
				updateValue(component, jComponent);
				// Focus is checked so the widget that currently has focus keeps its thick border.
				validate(jComponent, errorsFromModels, false, isFocusOwner(jComponent) != null, false);
			}
		} finally {
			mUndoable = true;
			endUpdate();
		}
	}

	/**
	 * The casts expect the widget type that createSwingComponents builds for each form component
	 * type; any other pairing throws ClassCastException.
	 */
	public void updateValue(FormComponent component, JComponent jComponent)
	{
		if (component instanceof Textfield) {
			updateTextFieldValue((Textfield) component, (JTextComponent) jComponent);
		} else if (component instanceof Combobox) {
			updateComboValue((Combobox) component, (JComboBox<?>) jComponent);
		} else if (component instanceof RadioButton) {
			RadioButton rb = (RadioButton) component;
			JRadioButton swingRb = (JRadioButton) jComponent;
			swingRb.setSelected(rb.isChecked());
		} else if (component instanceof Checkbox) {
			Checkbox cb = (Checkbox) component;
			JCheckBox swingCb = (JCheckBox) jComponent;
			swingCb.setSelected(cb.isChecked());
		}

	}

	/**
	 * Does nothing without a document. Otherwise it marks both the handler and the document
	 * modified and revalidates the widget with a status message. For the MANUAL apply option it
	 * also shows the refresh button.
	 */
	private void fireContentChanged(FormComponent component)
	{
		if (mDocument != null) {
			mModified = true;
			mDocument.setModified(true);
			JComponent jComponent = mFormFieldComponents.get(component);
			validate(jComponent, null, true, isFocusOwner(jComponent) != null, true);
			ApplyChangesOption applyChangesOption = component.getApplyChangesOption();
			if (ApplyChangesOption.MANUAL.equals(applyChangesOption)) {
				mEditorCallback.showRefreshDataModelsButton(true);
			}
		}
	}

	@Override
	public boolean contains(FormComponent component)
	{
		return mFormFieldComponents.containsKey(component);
	}

	@Override
	public JComponent get(FormComponent component)
	{
		return mFormFieldComponents.get(component);
	}

	/**
	 * Acts only when the document instance changes; a new locale passed with the same document is
	 * ignored.
	 */
	public void setDocument(Document document, Locale explainLocale)
	{
		if (document != mDocument) {
			mDocument = document;
			mExplainLocale = explainLocale;
			validateAllComponents();
		}
	}

	/**
	 * Widgets whose form component was not seen in the latest createSwingComponents are detached
	 * and hidden. If one of them holds focus, focus first moves to its parent. Calling this twice
	 * in a row removes every widget, because the first call empties the used set.
	 */
	@SuppressFBWarnings("WMI_WRONG_MAP_ITERATOR")
	public void clearUnusedComponents()
	{
		for (Iterator<FormComponent> iterator = mFormFieldComponents.keySet().iterator(); iterator.hasNext();) {
			FormComponent formComponent = iterator.next();
			boolean used = mUsedComponents.contains(formComponent);
			if (!used) {
				JComponent jComponent = mFormFieldComponents.get(formComponent);

				JComponent rootComponent = findComponentRoot(jComponent);

				Container parent = rootComponent.getParent();
				if (parent != null) {
					if (isFocusOwner(jComponent) != null) {
						parent.requestFocusInWindow();
					}
					parent.remove(rootComponent);
					rootComponent.setVisible(false);
				}

				mSwingComponents.remove(jComponent);

				// Removing through the iterator keeps the key-set iteration valid.
				iterator.remove();

			}
		}

		mUsedComponents.clear();

		mNeedRevalidate = false;
	}

	/**
	 * Returns defaultValue unless a document is set and the name resolves to a
	 * DataModelNodeInstance (formatted with the dialog value format and the explain locale) or to
	 * a ScriptDataProviderFunction (formatted at documentPosition); any other provider type keeps
	 * the default.
	 */
	private String resolveEditFieldValue(VariableName dataProvider, String defaultValue,
			int documentPosition)
	{
		String resolvedValue = defaultValue;

		if (mDocument != null) {

			CommandList commands = mDocument.getCommands();

			DataProviderManager.ParseResult provider = resolveDataProvider(dataProvider);
			if (provider != null) {
				if (provider.getProvider() instanceof DataModelNodeInstance) {
					DataModelNodeInstance instance = (DataModelNodeInstance) provider.getProvider();
					AbstractValueFormat format = MTextDocumentExplainReader.getDialogValueFormat(null, instance.getNode(),
							getExplainLocale());
					resolvedValue = instance.getFormattedValue(format, getExplainLocale(), false, false, 0, mDocument.getResourceProvider(), true);
				}

				if (provider.getProvider() instanceof ScriptDataProviderFunction) {
					resolvedValue = ((ScriptDataProviderFunction) provider.getProvider()).getFormatedValue(getExplainLocale(),
							commands.getMTextConfiguration(), documentPosition);
				}
			}
		}

		return resolvedValue;
	}

	// grows or shrinks the component around its centre when the border thickness changes
	private void adjustComponentSize(JComponent component, Border prevBorder, Border currentBorder)
	{
		int prevWidth = getBorderWidth(prevBorder);

		int currentWidth = getBorderWidth(currentBorder);

		// Going from a 1-pixel to a 2-pixel border gives diff 1, so a 100x20 widget at (10,10)
		// becomes 102x22 at (9,9) and its content stays in place; the parent is repainted so the
		// area the widget covered is redrawn.
		int diff = currentWidth - prevWidth;
		if (diff != 0) {
			Dimension size = component.getSize();
			int x = component.getX();
			int y = component.getY();

			size.width += 2 * diff;
			size.height += 2 * diff;
			x -= diff;
			y -= diff;

			component.setSize(size);

			component.setLocation(x, y);

			Container parent = component.getParent();
			if (parent != null) {
				parent.repaint();
			}
		}
	}

	/**
	 * Only a LineBorder's thickness counts; any other border, or null, gives 0.
	 */
	private int getBorderWidth(Border border)
	{
		int prevWidth = 0;
		if (border instanceof LineBorder) {
			LineBorder lb = (LineBorder) border;
			prevWidth = lb.getThickness();
		}
		return prevWidth;
	}

	/**
	 * Grows the given content rectangle by the current border width on each side. Check boxes and
	 * radio buttons keep their preferred size and are centred in that rectangle, while other
	 * widgets fill it. Returns the previous bounds when they changed, and null otherwise.
	 */
	@Override
	public Rectangle setComponentLocation(JComponent component, int x, int y, int width,
			int height, double zoom)
	{
		int borderWidth = getBorderWidth(component.getBorder());

		x -= borderWidth;
		y -= borderWidth;
		width += 2 * borderWidth;
		height += 2 * borderWidth;
		JComponent outerComponent = findComponentRoot(component);
		if (component instanceof JCheckBox || component instanceof JRadioButton) {

			outerComponent.setSize(component.getPreferredSize());

			Dimension size = outerComponent.getSize();

			// Example: border 1, x=100, width=38 give x=99 and width=40; with a preferred width of
			// 20, x moves by (40-20)/2 to 109.
			x += (width - size.width) / 2;
			y += (height - size.height) / 2;
		} else {
			outerComponent.setSize(width, height);
		}

		java.awt.Rectangle originalBounds = outerComponent.getBounds();

		outerComponent.setLocation(x, y);

		Font defaultFont = null;

		if (component instanceof JTextComponent) {
			defaultFont = UIManager.getFont("TextField.font");
		} else if (component instanceof JComboBox) {
			defaultFont = UIManager.getFont("ComboBox.font");
		}

		if (defaultFont != null) {
			// A 12-point look-and-feel default at zoom 1.5 gives 18 points; the font is replaced
			// only when the size differs, so repeated layouts at the same zoom change nothing.
			float size = defaultFont.getSize2D() * (float) zoom;
			Font font = component.getFont();
			if (size != font.getSize2D()) {
				font = font.deriveFont(size);
				component.setFont(font);
			}
		}

		outerComponent.repaint();

		// Compared after the move, so a pure location change also returns the old bounds.
		if (!outerComponent.getBounds().equals(originalBounds)) {
			return new Rectangle(originalBounds.x, originalBounds.y, originalBounds.width, originalBounds.height);
		}

		return null;
	}

	/**
	 * Builds widgets only for fields not yet registered, skipping fields without an editor value
	 * and marking each remaining field as used. Model errors are gathered in advance only for more
	 * than one field; with a single field, validate scans the models itself.
	 */
	@Override
	public void createSwingComponents(List<FormComponent> fields)
	{
		mUndoable = false;

		beginUpdate();

		try {
			Map<VariableName, String> errorsFromModels = fields.size() > 1 ? findErrorsFromModels() : null;
			mEditorCallback.showRefreshDataModelsButton(false);

			for (FormComponent component : fields) {

				if (component.getEditorValue() == null) continue;

				mUsedComponents.add(component);

				// Existing widgets are reused and refreshed only when mNeedRevalidate is set.
				if (contains(component)) {

					if (mNeedRevalidate) {
						JComponent swingComponent = get(component);
						swingComponent.setEnabled(!component.isReadOnly());
						swingComponent.setVisible(!component.isHidden());
						updateValue(component, swingComponent);
						validate(swingComponent, errorsFromModels, false, false, false);
					}

					continue;
				}

				JComponent swingComponent = null;
				if (component instanceof Checkbox) {
					Checkbox cb = (Checkbox) component;
					// Overrides setBorder so that each switch between thin and thick borders
					// resizes the widget around its centre.
					JCheckBox swingCb = new JCheckBox() {

						@Override
						public void setBorder(Border border)
						{
							Border prevBorder = getBorder();
							super.setBorder(border);
							adjustComponentSize(this, prevBorder, border);
						}
					};
					swingCb.setSelected(cb.isChecked());
					swingCb.setBorderPainted(true);
					swingCb.setBorder(INPUT_BORDER);
					swingComponent = swingCb;
				} else if (component instanceof Textfield) {
					Textfield textField = (Textfield) component;
					JTextComponent swingTextField;
					if (textField.isMultiline()) {
						// With do-not-scroll set, an edit whose text no longer fits the area's
						// height is rolled back to the previous text.
						JTextArea ta = new JTextArea()
						{

							@Override
							public void replaceSelection(String content)
							{
								String oldtext = getText();
								super.replaceSelection(content);
								// reject input that would need scrolling
								if (textField.isDoNotScroll()) {
									Dimension d = getPreferredScrollableViewportSize();
									double textHeight = d.getHeight();
									int componentheight = getHeight();
									if (textHeight > componentheight) {
										setText(oldtext);
									}
								}
							}

						};
						ta.setTabSize(0);

						// TAB and shift-TAB move focus instead of inserting tab characters.
						ta.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
								Collections.singleton(KeyStroke.getKeyStroke("TAB")));
						ta.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
								Collections.singleton(KeyStroke.getKeyStroke("shift TAB")));
						ta.setFocusTraversalKeysEnabled(true);

						ta.setWrapStyleWord(true);
						ta.setLineWrap(true);
						Font font = UIManager.getFont("TextField.font");
						if (font != null) {
							ta.setFont(font);
						}
						swingTextField = ta;
						JScrollPane scroll = new JScrollPane(ta,
								JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
								JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
						{

							// Revalidates when the size actually changes, so the scroll pane lays
							// out its viewport for the new size.
							@Override
							public void setSize(int width, int height)
							{
								boolean revalidate = width != getWidth() || height != getHeight();
								super.setSize(width, height);
								if (revalidate) {
									revalidate();
								}
							}

						};
						// The border goes on the scroll pane, which findComponentRoot returns as
						// the widget's outer component.
						scroll.setBorder(INPUT_BORDER);
					} else {
						JTextField ta = new JTextField();
						ta.setBorder(INPUT_BORDER);
						// alignment: 0 = left, 1 = center, 2 = right
						switch (textField.getAlignment()) {
						case 0:
							ta.setHorizontalAlignment(SwingConstants.LEFT);
							break;
						case 1:
							ta.setHorizontalAlignment(SwingConstants.CENTER);
							break;
						case 2:
							ta.setHorizontalAlignment(SwingConstants.RIGHT);
							break;
						}
						swingTextField = ta;
					}
					// A maximum of 0 or less means no limit. The limiting document is installed
					// before updateTextFieldValue sets the text, so the text goes into it.
					int maxLength = textField.getMaxLength();
					if (maxLength > 0) {
						swingTextField.setDocument(new LimitedLengthDocument(maxLength));
					}

					// Comb fields get a monospaced font with the old style and size, so every
					// character takes the same width.
					if (textField.isComb()) {
						Font oldFont = swingTextField.getFont();
						swingTextField.setFont(new Font(Font.MONOSPACED, oldFont.getStyle(), oldFont.getSize()));
					}

					updateTextFieldValue(textField, swingTextField);

					swingComponent = swingTextField;
				} else if (component instanceof RadioButton) {
					RadioButton rb = (RadioButton) component;
					JRadioButton swingRb = new JRadioButton() {

						@Override
						public void setBorder(Border border)
						{
							Border prevBorder = getBorder();
							super.setBorder(border);
							adjustComponentSize(this, prevBorder, border);
						}

					};

					// HashMap accepts a null key, so radio buttons without a group id all share
					// one group.
					String groupId = rb.getGroupId();
					ButtonGroup buttonGroup = mButtonGroups.get(groupId);
					if (buttonGroup == null) {
						buttonGroup = new ButtonGroupWithFocusActions();
						mButtonGroups.put(groupId, buttonGroup);
					}
					buttonGroup.add(swingRb);
					swingRb.setSelected(rb.isChecked());
					swingRb.setBorderPainted(true);
					swingRb.setBorder(INPUT_BORDER);
					swingComponent = swingRb;
				} else if (component instanceof Combobox) {
					Combobox cb = (Combobox) component;
					JComboBox<String> swingCb = new JComboBox<String>()
					{

						@Override
						public void setSize(int width, int height)
						{
							boolean revalidate = getWidth() != width || getHeight() != height;
							super.setSize(width, height);
							if (revalidate) {
								revalidate();
							}
						}

						@Override
						public void setBorder(Border border)
						{
							Border prevBorder = getBorder();
							super.setBorder(border);
							adjustComponentSize(this, prevBorder, border);
						}

						// Opening the popup thickens the border as focus does; only the shared
						// thin instances are recognised.
						@Override
						public void firePopupMenuWillBecomeVisible()
						{
							Border border = getBorder();
							if (border == ERROR_BORDER) {
								setBorder(ERROR_BORDER_THICK);
							} else if (border == INPUT_BORDER) {
								setBorder(INPUT_BORDER_THICK);
							}

							super.firePopupMenuWillBecomeVisible();

						}

					};

					swingCb.setEditable(cb.isEditable());

					String[] cbValues = cb.getValues();
					// Items are added before updateComboValue, so the value can match one of them.
					for (int i = 0; i < cbValues.length; i++) {
						swingCb.addItem(cbValues[i]);
					}

					updateComboValue(cb, swingCb);
					swingCb.setBorder(INPUT_BORDER);
					swingComponent = swingCb;
				}

				if (swingComponent != null) {
					swingComponent.setEnabled(!component.isReadOnly());
					swingComponent.setVisible(!component.isHidden());
					put(component, swingComponent);
					// Runs after put because validate looks the form component up in
					// mSwingComponents.
					validate(swingComponent, errorsFromModels, false, false, false);
				}

			}
		} finally {
			mUndoable = true;
			endUpdate();
		}
	}

	/**
	 * Uses the resolved editor value only when isUseEditorValue is set, and the default value
	 * otherwise.
	 */
	protected void updateComboValue(Combobox cb, JComboBox<?> swingCb)
	{
		VariableName editorValueName = VariableName.newDataProviderName(cb.getEditorValue());
		String value = cb.isUseEditorValue() ? resolveEditFieldValue(editorValueName, cb.getDefaultValue(), 0)
				: cb.getDefaultValue();
		// For a non-editable combo box, Swing ignores a value that is not among its items.
		swingCb.setSelectedItem(value);
	}

	/**
	 * Literal backslash-n sequences become line breaks in multiline fields and spaces otherwise,
	 * so "a\\nb" shows as two lines or as "a b". The value is also stored as the baseline for the
	 * next undo step.
	 */
	protected void updateTextFieldValue(Textfield textField, JTextComponent swingTextField)
	{
		VariableName editorValueName = VariableName.newDataProviderName(textField.getEditorValue());

		String value = textField.isUseEditorValue() ? resolveEditFieldValue(editorValueName, textField.getText(), 0)
				: textField.getText();

		if (value.indexOf("\\n") > -1) {
			value = textField.isMultiline() ? value.replace("\\n", "\n") : value.replace("\\n", " ");
		}
		mTextFieldValues.put(textField.getId(), value);
		LimitedLengthDocument lld = null;
		if (swingTextField.getDocument() instanceof LimitedLengthDocument) {
			lld = (LimitedLengthDocument) swingTextField.getDocument();

			// The length limit is switched off while setting text, because LimitedLengthDocument
			// drops an over-long insert completely; finally switches it back on.
			lld.setValidate(false);
		}
		try {
			swingTextField.setText(value);
		} finally {
			if (lld != null) {
				lld.setValidate(true);
			}
		}
	}

	/**
	 * Linear search by id that returns the first match, or null.
	 */
	private JComponent findComponent(String componentId)
	{
		for (Entry<FormComponent, JComponent> entry : mFormFieldComponents.entrySet()) {
			FormComponent formComponent = entry.getKey();
			if (formComponent.getId().equals(componentId)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Null or unknown ids do nothing; the focus request is queued with invokeLater so it runs
	 * after events already pending.
	 */
	public void focusInteractiveField(String fieldId)
	{
		if (fieldId == null) return;
		for (Entry<FormComponent, JComponent> e : mFormFieldComponents.entrySet()) {
			FormComponent formComponent = e.getKey();
			if (fieldId.equals(formComponent.getId())) {
				final JComponent c = e.getValue();
				if (c != null) {
					EventQueue.invokeLater(new Runnable()
					{

						@Override
						public void run()
						{
							c.requestFocusInWindow();
						}
					});

					break;
				}
			}
		}
	}

	/**
	 * Before any field has lost focus, this falls back to the first widget in registration order.
	 */
	public void focusLastInteractiveField()
	{

		String focus = mLastFocusedField;
		if (focus == null) {
			for (FormComponent formComponent : mSwingComponents.values()) {
				JComponent c = mFormFieldComponents.get(formComponent);
				if (c != null) {
					focus = formComponent.getId();
					break;
				}
			}
		}

		if (focus != null) {
			focusInteractiveField(focus);
		}
	}

	/**
	 * Returns the id of the field whose widget, or a descendant of it, owns focus, or null.
	 */
	public String getFocusedField()
	{
		for (Entry<FormComponent, JComponent> e : mFormFieldComponents.entrySet()) {
			FormComponent formComponent = e.getKey();
			final JComponent c = e.getValue();
			if (isFocusOwner(c) != null) {
				return formComponent.getId();
			}
		}
		return null;
	}

	/**
	 * Returns the widget itself or its first focused descendant (depth-first), and null otherwise;
	 * callers compare the result with null.
	 */
	protected Component isFocusOwner(JComponent c)
	{
		if (c.isFocusOwner()) return c;

		for (int i = 0; i < c.getComponentCount(); i++) {
			Component kid = c.getComponent(i);
			if (kid.isFocusOwner()) return kid;
			if (kid instanceof JComponent) {
				Component result = isFocusOwner((JComponent) kid);
				if (result != null) return result;
			}
		}

		return null;
	}

	/**
	 * Returns true as soon as any widget has focus, even a check box, in which case the action is
	 * consumed without effect; only text components get copy, cut, paste or select-all.
	 */
	@Override
	public boolean forwardStandardUIAction(StandardUIAction action)
	{
		for (JComponent c : mFormFieldComponents.values()) {
			Component focusOwner = isFocusOwner(c);
			if (focusOwner != null) {
				if (focusOwner instanceof JTextComponent) {
					JTextComponent textComponent = (JTextComponent) focusOwner;
					switch (action) {
					case COPY:
						textComponent.copy();
						break;
					case CUT:
						textComponent.cut();
						break;
					case PASTE:
						textComponent.paste();
						break;
					case SELECT_ALL:
						textComponent.selectAll();
						break;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Inserts and removals each record the whole new text against the remembered text as one undo
	 * step; replacing a selection arrives as a removal plus an insert, giving two steps.
	 * fireContentChanged also runs during undo and redo.
	 */
	private class TextFieldListener implements DocumentListener
	{

		private final FormComponent mComponent;

		private TextFieldListener(FormComponent component)
		{
			mComponent = component;
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			if (isUpdating()) return;
			String id = mComponent.getId();
			fireContentChanged(mComponent);
			try {
				if (mUndoable) {
					String newValue = e.getDocument().getText(0, e.getDocument().getLength());
					mDocument.getUndoManager().addUndo(
							new TextFieldUndoOperation(false, id, newValue, mTextFieldValues.get(id)));
					mTextFieldValues.put(id, newValue);
				}
			} catch (BadLocationException ex) {
				Debug.message(
						"Unable to create undo for form field (textfield) change. Field id: " + id + ", error message: " + ex.toString(),
						4);
			}
		}

		@Override
		public void insertUpdate(DocumentEvent e)
		{

			if (isUpdating()) return;
			String id = mComponent.getId();
			fireContentChanged(mComponent);
			try {
				if (mUndoable) {
					String newValue = e.getDocument().getText(0, e.getDocument().getLength());
					mDocument.getUndoManager().addUndo(
							new TextFieldUndoOperation(false, id, newValue, mTextFieldValues.get(id)));
					mTextFieldValues.put(id, newValue);
				}
			} catch (BadLocationException ex) {
				Debug.message(
						"Unable to create undo for form field (textfield) change. Field id: " + id + ", error message: " + ex.toString(),
						4);
			}
		}

		@Override
		public void changedUpdate(DocumentEvent e)
		{
		}
	}

	/**
	 * Each select or deselect event is its own undo step. Selecting records the button as the new
	 * id, and deselecting records it as the old id. Switching a group from Y to X therefore yields
	 * one step that reselects Y on undo and one that reselects X on redo. Model refresh for AUTO
	 * happens only when the change is recordable.
	 */
	private class RadioButtonListener implements ItemListener
	{

		private final FormComponent mComponent;

		private RadioButtonListener(FormComponent component)
		{
			mComponent = component;
		}

		@Override
		public void itemStateChanged(ItemEvent e)
		{
			if (isUpdating()) return;

			String id = mComponent.getId();
			fireContentChanged(mComponent);
			if (mUndoable) {
				String before;
				String after;
				if (e.getStateChange() == ItemEvent.SELECTED) {
					before = null;
					after = id;
				} else {
					before = id;
					after = null;
				}
				mDocument.getUndoManager().addUndo(new RadioButtonFieldUndoOperation(false, after, before));
				if (ApplyChangesOption.AUTO.equals(mComponent.getApplyChangesOption())) {
					mEditorCallback.refreshDataModels();
				}
			}
		}
	}

	/**
	 * Redo sets the new text and undo the old one; the widget is looked up by id when the step
	 * runs, not when it is created.
	 */
	class TextFieldUndoOperation extends AbstractUndoOperation
	{

		private String mComponentId;

		private String mNewValue;

		private String mOldValue;

		TextFieldUndoOperation(boolean inverse, String componentId, String newValue, String oldValue)
		{
			super(inverse);
			mComponentId = componentId;
			mNewValue = newValue;
			mOldValue = oldValue;
		}

		private void setValue(String componentId, String value)
		{
			mUndoable = false;
			try {
				JComponent jComponent = findComponent(componentId);
				if (jComponent != null && jComponent instanceof JTextComponent) {
					JTextComponent tf = (JTextComponent) jComponent;
					tf.setText(value);
				}
			} finally {
				mUndoable = true;
			}
		}

		@Override
		public void executeRedo(Document document)
		{
			setValue(mComponentId, mNewValue);
		}

		@Override
		public void executeUndo(Document document)
		{
			setValue(mComponentId, mOldValue);
		}

		@Override
		public int internalGetUndoGroup()
		{
			return 13;
		}
	}

	class RadioButtonFieldUndoOperation extends AbstractUndoOperation
	{

		private String mNewComponentId;

		private String mOldComponentId;

		public RadioButtonFieldUndoOperation(boolean inverse, String newComponentId,
				String oldComponentId)
		{
			super(inverse);
			mNewComponentId = newComponentId;
			mOldComponentId = oldComponentId;
		}

		/**
		 * Only ever selects; a null id does nothing, and deselection of the other buttons is left
		 * to the ButtonGroup.
		 */
		private void setTrue(String componentId)
		{
			if (componentId == null) return;
			mUndoable = false;
			try {
				JComponent jComponent = findComponent(componentId);
				if (jComponent != null && jComponent instanceof JRadioButton) {
					JRadioButton button = (JRadioButton) jComponent;
					button.setSelected(true);
				}
			} finally {
				mUndoable = true;
			}
		}

		@Override
		public void executeRedo(Document document)
		{
			setTrue(mNewComponentId);
		}

		@Override
		public void executeUndo(Document document)
		{
			setTrue(mOldComponentId);
		}

		@Override
		public int internalGetUndoGroup()
		{
			return 15;
		}
	}

	/**
	 * Must be paired with endUpdate; callers do this in try/finally.
	 */
	private void beginUpdate()
	{
		mUpdating++;
	}

	private void endUpdate()
	{
		mUpdating--;
	}

	private boolean isUpdating()
	{
		if (mUpdating > 0) return true;
		return false;
	}

	/**
	 * Reselects the stored item of the combo box with this id on undo or redo.
	 */
	class ComboBoxFieldUndoOperation extends AbstractUndoOperation
	{

		private String mComponentId;

		private Object mOldSelectedValue;

		private Object mNewSelectedValue;

		public ComboBoxFieldUndoOperation(boolean inverse, String componentId,
				Object newValue, Object oldValue)
		{
			super(inverse);
			mComponentId = componentId;
			mNewSelectedValue = newValue;
			mOldSelectedValue = oldValue;
		}

		private void selectItem(String componentId, Object value)
		{
			mUndoable = false;
			try {
				JComponent jComponent = findComponent(componentId);
				if (jComponent != null && jComponent instanceof JComboBox) {
					JComboBox<?> cb = (JComboBox<?>) jComponent;
					cb.setSelectedItem(value);
				}
			} finally {
				mUndoable = true;
			}
		}

		@Override
		public void executeRedo(Document document)
		{
			selectItem(mComponentId, mNewSelectedValue);
		}

		@Override
		public void executeUndo(Document document)
		{
			selectItem(mComponentId, mOldSelectedValue);
		}

		@Override
		public int internalGetUndoGroup()
		{
			return 16;
		}
	}

	/**
	 * lastValue starts as the selection at creation and follows every SELECTED event, even when no
	 * undo is recorded, so the next step holds the right previous item. DESELECTED events are
	 * ignored, so each change yields one step.
	 */
	private class ComboBoxListener implements ItemListener, UndoableEditListener
	{

		private final FormComponent mComponent;

		private Object lastValue;

		private ComboBoxListener(JComboBox<?> cb, FormComponent component)
		{
			mComponent = component;
			lastValue = cb.getSelectedItem();
		}

		@Override
		public void itemStateChanged(ItemEvent e)
		{
			if (isUpdating()) return;
			if (ItemEvent.SELECTED == e.getStateChange()) {
				fireContentChanged(mComponent);
				String id = mComponent.getId();
				Object newValue = e.getItem();
				if (mUndoable) {
					mDocument.getUndoManager().addUndo(new ComboBoxFieldUndoOperation(false, id, newValue, lastValue));
				}
				lastValue = newValue;
			}
		}

		/**
		 * Typing into an editable combo box reports a change only while the document is still
		 * unmodified; the recorded step selects lastValue on both undo and redo.
		 */
		@Override
		public void undoableEditHappened(UndoableEditEvent e)
		{
			if (isUpdating()) return;
			if (mUndoable) {
				if (!mDocument.isModified()) {
					String id = mComponent.getId();
					fireContentChanged(mComponent);
					mDocument.getUndoManager().addUndo(new ComboBoxFieldUndoOperation(false, id, lastValue, lastValue));
				}
			}
		}

	}

	/**
	 * Every state change marks the content changed and, outside undo or redo, records a toggle
	 * step and refreshes models for AUTO.
	 */
	private class CheckBoxListener implements ItemListener
	{

		private final FormComponent mComponent;

		private CheckBoxListener(FormComponent component)
		{
			mComponent = component;
		}

		@Override
		public void itemStateChanged(ItemEvent e)
		{
			if (isUpdating()) return;
			String id = mComponent.getId();
			fireContentChanged(mComponent);
			if (mUndoable) {
				mDocument.getUndoManager().addUndo(new CheckBoxFieldUndoOperation(false, id));
				if (ApplyChangesOption.AUTO.equals(mComponent.getApplyChangesOption())) {
					mEditorCallback.refreshDataModels();
				}
			}
		}

	}

	/**
	 * Undo and redo both invert the current state, so the step carries no value and depends on
	 * steps being replayed in order.
	 */
	class CheckBoxFieldUndoOperation extends AbstractUndoOperation
	{

		private String mComponentId;

		public CheckBoxFieldUndoOperation(boolean inverse, String componentId)
		{
			super(inverse);
			mComponentId = componentId;
		}

		@Override
		public void executeRedo(Document document)
		{
			mUndoable = false;
			try {
				JComponent jComponent = findComponent(mComponentId);
				if (jComponent != null && jComponent instanceof JCheckBox) {
					JCheckBox button = (JCheckBox) jComponent;
					button.setSelected(!button.isSelected());
				}
			} finally {
				mUndoable = true;
			}
		}

		@Override
		public void executeUndo(Document document)
		{
			executeRedo(document);
		}

		@Override
		public int internalGetUndoGroup()
		{
			return 14;
		}
	}

	/**
	 * Lets the Down and Up arrow keys move selection and focus to the next or previous button of
	 * the group.
	 */
	static class ButtonGroupWithFocusActions extends ButtonGroup
	{

		private ButtonGroupWithFocusActions()
		{
		}

		private final Action mFocusNext = new AbstractAction("focusNext") {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				focusNext(true);
			}
		};

		private final Action mFocusPrev = new AbstractAction("focusPrev") {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				focusNext(false);
			}
		};

		// selects and focuses the button after (or before) the current one
		final void focusNext(boolean forward)
		{
			// With buttons A, B, C and B selected, prev is A and next is C; at either end nothing
			// happens. When no button is selected or focused, prev ends as the last button and
			// next stays null, so Up selects the last button and Down does nothing.
			AbstractButton current = null;
			AbstractButton prev = null;
			AbstractButton next = null;
			for (Enumeration<AbstractButton> elements = getElements(); elements.hasMoreElements();) {
				AbstractButton b = elements.nextElement();
				if (current != null) {
					next = b;
					break;
				}
				if (b.isSelected() || b.hasFocus()) {
					current = b;
				}
				if (current == null) {
					prev = b;
				}
			}

			if (forward) {
				if (next != null) {
					next.setSelected(true);
					next.requestFocusInWindow();
				}
			} else {
				if (prev != null) {
					prev.setSelected(true);
					prev.requestFocusInWindow();
				}
			}
		}

		/**
		 * Binds the keys on each button as it joins, active only while that button has focus.
		 */
		@Override
		public void add(AbstractButton b)
		{
			super.add(b);
			registerActionKey(b, KeyEvent.VK_DOWN, mFocusNext);
			registerActionKey(b, KeyEvent.VK_UP, mFocusPrev);
		}

		private void registerActionKey(JComponent component, int keyCode, Action a)
		{
			String actionName = (String) a.getValue(Action.NAME);
			component.getActionMap().put(actionName, a);
			KeyStroke key = KeyStroke.getKeyStroke(keyCode, 0);
			component.getInputMap(JComponent.WHEN_FOCUSED).put(key, actionName);
		}
	}

	/**
	 * Apply option and id are read once at construction, so later changes to the form component
	 * are not seen.
	 */
	private class ComponentFocusListener implements FocusListener
	{

		private final ApplyChangesOption mApplyChanges;

		private final String mComponentId;

		private ComponentFocusListener(FormComponent component)
		{
			mApplyChanges = component.getApplyChangesOption();
			mComponentId = component.getId();
		}

		/**
		 * Clears the status message, turns simple focus traversal off again, refreshes models for
		 * AUTO, remembers the field and resets a thick border to the thin one of the same colour.
		 */
		@Override
		public void focusLost(FocusEvent e)
		{
			if (isUpdating()) return;

			mEditorCallback.setValidationMessage(null);

			enableFocusTraversal(getAwtComponent(e), false);

			if (ApplyChangesOption.AUTO.equals(mApplyChanges)) {
				mEditorCallback.refreshDataModels();
			}

			mLastFocusedField = mComponentId;

			Component c = getAwtComponent(e);
			if (c instanceof JComponent) {
				JComponent jc = findComponentRoot((JComponent) c);
				if (jc.getBorder() == INPUT_BORDER_THICK) {
					jc.setBorder(INPUT_BORDER);
				} else if (jc.getBorder() == ERROR_BORDER_THICK) {
					jc.setBorder(ERROR_BORDER);
				}
			}
		}

		/**
		 * Revalidates with the thick border and status message, enables simple focus traversal on
		 * the screen device and asks the editor to scroll the field into view. For an editable
		 * combo box's editor, getAwtComponent returns the combo box, so the lookup in
		 * mSwingComponents finds it.
		 */
		@Override
		public void focusGained(FocusEvent e)
		{
			if (isUpdating()) return;

			Component c = getAwtComponent(e);
			if (c instanceof JComponent) {
				validate((JComponent) c, null, true, true, false);
			}

			enableFocusTraversal(c, true);

			mEditorCallback.scrollToView(mSwingComponents.get(c));
		}

		protected Component getAwtComponent(FocusEvent e)
		{
			return e.getComponent();
		}

		/**
		 * Walks up the parent chain to the first SwingScreenDevice; nothing happens when there is
		 * none.
		 */
		private void enableFocusTraversal(Component c, boolean value)
		{
			while (c != null) {
				if (c instanceof SwingScreenDevice) {
					((SwingScreenDevice) c).enableSimpleFocusTraversal(value);
					break;
				} else {
					c = c.getParent();
				}
			}
		}

	}

	public boolean isNeedRevalidate()
	{
		return mNeedRevalidate;
	}

	public void setNeedRevalidate(boolean needRevalidate)
	{
		mNeedRevalidate = needRevalidate;
	}

	// plain document that rejects input beyond a maximum length while validation is on
	private static class LimitedLengthDocument extends PlainDocument
	{

		private final int mMaxLength;

		private boolean mValidate = true;

		public LimitedLengthDocument(int maxLength)
		{
			mMaxLength = maxLength;
		}

		@Override
		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
		{
			if (str == null) {
				return;
			}

			// With a maximum of 5 and length 3, inserting "abc" would give 6, so the whole insert
			// is dropped rather than cut; a null string is ignored.
			if (!mValidate || getLength() + str.length() <= mMaxLength) {
				super.insertString(offset, str, attr);
			}
		}

		protected void setValidate(boolean validate)
		{
			mValidate = validate;
		}
	}

}
