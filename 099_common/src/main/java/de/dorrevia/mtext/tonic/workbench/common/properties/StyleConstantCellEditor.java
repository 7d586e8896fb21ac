package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.BaseFontSizeConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.BaseFontSizeConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.CharHeightConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.CharHeightConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColorConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColumnWidthConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ColumnWidthConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ElementSizeConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.ElementSizeConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontSizeConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontSizeConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontStyleValueConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.FontStyleValueConstantValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstant;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleManager;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactorySettings;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AbstractPropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.FontStyleCellEditor;
import de.dorrevia.mtext.workbench.common.property.EditableComboBoxCellEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * CellEditor implementation that supports constants in style property values.
 * <p>
 * This CellEditor presents in fact two cell editors: a combo box cell editor that
 * allows editing the constant name or choosing the constant name from a list of constants matching
 * the constant value type, and the original CellEditor that allows editing the actual value.
 * </p>
 * <p>
 * Which of the two editors is shown depends on the value set: if the value is a constant, the constant
 * cell editor is shown, otherwise the original cell editor.
 * </p>
 * <p>
 * So this class can be used to transform value based style property CellEditors (without constants) to support editing of constants.
 * </p>
 *
 */
public class StyleConstantCellEditor extends CellEditor {

	private CellEditor mBaseEditor;
	private EditableComboBoxCellEditor mConstEditor;
	private EditableComboBoxCellEditor.ValueProvider mComboValueProvider;

	private Composite mMainComposite; //main composite

	private List<Constants> mRefConstants;
	private Constants mConstants;

	private boolean mConstEditationActive = true;
	private CellEditorFactories.CellEditorFactory mBaseEditorFactory;

	// this map is used to find the class of the constants that are valid for
	// constant editation for a specific editor class
	private Map<Class, Class> mEditorResultClasses = new HashMap<>() {
		{
			put(ColorCellEditor.class, ColorConstant.class);
			put(UnitValueTonicCellEditor.class, UnitValueConstant.class);
			put(BaseFontSizeCellEditor.class, BaseFontSizeConstant.class);
			put(ColumnWidthEditableComboBoxCellEditor.class, ColumnWidthConstant.class);
			put(ElementSizeEditableComboBoxCellEditor.class, ElementSizeConstant.class);
			put(FontSizeCellEditor.class, FontSizeConstant.class);
			put(FontStyleCellEditor.class, FontStyleValueConstant.class);
			put(CharHeightCellEditor.class, CharHeightConstant.class);
		}
	};

	/**
	 * The base editor is created inside mMainComposite, which already exists here because the
	 * CellEditor constructor calls createControl before returning. Field initializers such as
	 * mEditorResultClasses and mConstEditationActive only run after super(parent), so
	 * createControl must not use them.
	 */
	public StyleConstantCellEditor(Composite parent, CellEditorFactories.CellEditorFactory baseEditorFactory,
			CellEditorFactorySettings settings) {
		super(parent);
		mBaseEditorFactory = baseEditorFactory;

		// Base editor first, then constant editor: this fixes their order as children of the
		// one-column grid.
		createBaseEditor(settings);
		createConstEditor();
	}

	/**
	 * @return true if the input control for the constant is activated.
	 */
	public boolean isConstantEditActive() {
		return mConstEditationActive;
	}

	private void updateEditorsVisibility() {
		((GridData) mBaseEditor.getControl().getLayoutData()).exclude = mConstEditationActive;
		mBaseEditor.getControl().setVisible(!mConstEditationActive);

		((GridData) mConstEditor.getControl().getLayoutData()).exclude = !mConstEditationActive;
		mConstEditor.getControl().setVisible(mConstEditationActive);

		// Recomputes the layout so the changed exclude flags take effect.
		mMainComposite.layout(true);
	}

	@Override
	protected void doSetValue(Object value) {
		mConstEditationActive = isValueConstant(value);

		if (mConstEditationActive) {

			if (mConstEditor != null) {
				mConstEditor.setValue(value.toString());
			}

			// store value for later use
			mLastValue = value;
		}
		else {
			if (mBaseEditor != null) {
				mBaseEditor.setValue(value);
			}
		}

		// the editors may not be created yet when this method is
		// triggered
		if (mBaseEditor != null && mConstEditor != null) {
			updateEditorsVisibility();
		}
	}

	public void setConstants(Constants constants) {
		// Identity comparison: passing the same instance again, even with changed contents, does
		// not refresh the combo values.
		if (constants != mConstants) {
			mConstants = constants;

			refreshValueProvider();
		}
	}

	private void refreshValueProvider() {
		if (mComboValueProvider != null) {
			mComboValueProvider.valuesChanged();
		}
	}

	private boolean isValueConstant(Object value) {
		// A value counts as a constant only if its string form parses to a constant name; null
		// never does.
		return (value != null && Constants.parseConstantName(value.toString()) != null);
	}

	@Override
	public String getErrorMessage() {
		// In constant mode the error message of this editor is used, not the one of the combo.
		return (mConstEditationActive) ? super.getErrorMessage() : mBaseEditor.getErrorMessage();
	}

	public CellEditor getBaseEditor() {
		return mBaseEditor;
	}

	private void createBaseEditor(CellEditorFactorySettings settings) {
		mBaseEditor = mBaseEditorFactory.createCellEditor(mMainComposite, settings, "");

		mBaseEditor.addListener(new ICellEditorListener() {
			@Override
			public void editorValueChanged(boolean oldValidState, boolean newValidState) {
				fireEditorValueChanged(oldValidState, newValidState);
			}

			@Override
			public void cancelEditor() {
				fireCancelEditor();
			}

			@Override
			public void applyEditorValue() {
				fireApplyEditorValue();
			}
		});

		GridData layoutData = new GridData();
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		// Initially true, so the base editor starts excluded from the layout while the constant
		// editor takes the space.
		layoutData.exclude = mConstEditationActive;

		mBaseEditor.getControl().setLayoutData(layoutData);
		mBaseEditor.getControl().setVisible(true);
	}

	private Object mLastValue;

	@Override
	protected Object doGetValue() {

		if (mConstEditationActive) {
			String value = (String) mConstEditor.getValue();

			String constantName = Constants.parseConstantName(value);

			// create result object instance based on last or cell editor object value type.
			return createStyleConstantResult(constantName);
		}
		else {
			return mBaseEditor.getValue();
		}
	}

	// create result object instance of a constant based on last or cell editor object value type.
	private Object createStyleConstantResult(String constantName) {
		// A missing or unparsable name still yields a typed result, with an empty name.
		if (constantName == null) {
			constantName = "";
		}

		// The checks run in order and the first match wins. The type of the last constant value
		// set takes precedence over the type of the base editor. If neither matches any pair, the
		// result is null.
		if (mLastValue instanceof ColorConstant || mBaseEditor instanceof ColorCellEditor) {
			return new ColorConstantValue(constantName);
		}
		else if (mLastValue instanceof UnitValueConstant || mBaseEditor instanceof UnitValueTonicCellEditor) {
			return new UnitValueConstantValue(constantName);
		}
		else if (mLastValue instanceof BaseFontSizeConstant || mBaseEditor instanceof BaseFontSizeCellEditor) {
			return new BaseFontSizeConstantValue(constantName);
		}
		else if (mLastValue instanceof ColumnWidthConstant || mBaseEditor instanceof ColumnWidthEditableComboBoxCellEditor) {
			return new ColumnWidthConstantValue(constantName);
		}
		else if (mLastValue instanceof ElementSizeConstant || mBaseEditor instanceof ElementSizeEditableComboBoxCellEditor) {
			return new ElementSizeConstantValue(constantName);
		}
		else if (mLastValue instanceof FontSizeConstant || mBaseEditor instanceof FontSizeCellEditor) {
			return new FontSizeConstantValue(constantName);
		}
		else if (mLastValue instanceof FontStyleValueConstant || mBaseEditor instanceof FontStyleCellEditor) {
			return new FontStyleValueConstantValue(constantName);
		}
		else if (mLastValue instanceof CharHeightConstant || mBaseEditor instanceof CharHeightCellEditor) {
			return new CharHeightConstantValue(constantName);
		}
		return null;
	}

	@Override
	protected Control createControl(Composite parent) {
		Font font = parent.getFont();
		//color scheme
		Color backgroundColor = parent.getBackground();

		mMainComposite = new Composite(parent, getStyle());

		mMainComposite.setFont(font);
		mMainComposite.setBackground(backgroundColor);

		GridLayout layout = new GridLayout(1, false);
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginWidth = 0;
		layout.marginHeight = 0;

		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;

		mMainComposite.setLayoutData(layoutData);

		mMainComposite.setLayout(layout);

		return mMainComposite;
	}

	private void createConstEditor() {
		mComboValueProvider = new EditableComboBoxCellEditor.ValueProvider() {
			@Override
			public String[] values() {
				return getConstantLabels();
			}
		};

		mConstEditor = new EditableComboBoxCellEditor(mMainComposite, getStyle(), mComboValueProvider);

		mConstEditor.addListener(new ICellEditorListener() {
			@Override
			public void editorValueChanged(boolean oldValidState, boolean newValidState) {
				fireEditorValueChanged(oldValidState, newValidState);
			}

			@Override
			public void cancelEditor() {
				fireCancelEditor();
			}

			@Override
			public void applyEditorValue() {
				// a constants context with the current constants is pushed
				// for the duration of applying the editor value
				Constants.DefaultStyleConstantsContext styleContext = new Constants.DefaultStyleConstantsContext();
				styleContext.addConstants(mConstants);
				ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, styleContext);

				try {
					fireApplyEditorValue();
				} finally {
					ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
				}

			}
		});

		GridData layoutData = new GridData();
		layoutData.grabExcessHorizontalSpace = true;
		layoutData.grabExcessVerticalSpace = true;
		layoutData.horizontalAlignment = GridData.FILL;
		layoutData.exclude = !mConstEditationActive;

		mConstEditor.getControl().setLayoutData(layoutData);

		mConstEditor.getControl().setVisible(true);

		mConstEditor.setActivationStyle(4);
	}

	/**
	 * Provides the constant values for the style property constants editor.
	 * <p>
	 * Collects the names of all constants of the constant type belonging to the base editor,
	 * from the own constants and from the referenced constants, without duplicates.
	 */
	private String[] getConstantLabels() {
		// The lookup uses the exact runtime class of the base editor, so a subclass of a mapped
		// editor finds nothing. A null class matches no constant, and the list stays empty.
		Class requestedClass = mEditorResultClasses.get(mBaseEditor.getClass());

		List<String> labels = new ArrayList<>();

		if (mConstants != null) {
			getConstantsByType(requestedClass, labels, mConstants);
		}

		if (mRefConstants != null) {
			mRefConstants.forEach(refConstants -> getConstantsByType(requestedClass, labels, refConstants));
		}

		// Own constants are collected before referenced ones; distinct keeps the first occurrence,
		// so that order is preserved.
		List<String> result = labels.stream().distinct().collect(Collectors.toList());

		return result.toArray(new String[0]);
	}

	private void getConstantsByType(Class requestedClass, List<String> result, Constants constants) {
		if (constants == null) {
			return;
		}

		for (AbstractConstant c : constants.getConstants()) {
			if (c.getClass().equals(requestedClass)) {
				result.add(Constants.constantToString(c.getName()));
			}
		}
	}

	@Override
	protected void doSetFocus() {
		if (mConstEditationActive) {
			mConstEditor.setFocus();
		}
		else {
			mBaseEditor.setFocus();
		}
	}

	@Override
	public void activate() {
		if (mConstEditationActive) {
			mConstEditor.activate();
		}
		else {
			mBaseEditor.activate();
		}
	}

	@Override
	public void activate(ColumnViewerEditorActivationEvent activationEvent) {
		if (mConstEditationActive) {
			mConstEditor.activate(activationEvent);
		}
		else {
			mBaseEditor.activate(activationEvent);
		}
	}

	/**
	 * Always refreshes, even for an unchanged list.
	 */
	public void setRefConstants(List<Constants> refConstants) {
		mRefConstants = refConstants;

		refreshValueProvider();
	}

	//
	// the actions below work on the property object selected in the tree viewer
	private static abstract class AbstractConstantEditorAction extends Action {

		protected TreeViewer mTreeViewer;

		protected AbstractConstantEditorAction(TreeViewer treeViewer) {
			mTreeViewer = treeViewer;
		}

		protected AbstractPropertyObject getSelectedObject() {
			ISelection selection = mTreeViewer.getSelection();

			if (selection instanceof StructuredSelection) {
				Object selectedObject = ((StructuredSelection) selection).getFirstElement();

				if (selectedObject instanceof AbstractPropertyObject) {
					return (AbstractPropertyObject) selectedObject;
				}
			}

			return null;
		}
	}

	public static class SwitchToConstantEditorAction extends AbstractConstantEditorAction {
		private boolean mToValue;
		private AbstractStyleManager mStyleManager;

		public SwitchToConstantEditorAction(TreeViewer treeViewer, AbstractStyleManager styleManager) {
			super(treeViewer);
			mStyleManager = styleManager;

			// The direction and label are fixed once at construction. A selected property object
			// is required at that time.
			init();
		}

		/**
		 * When switching to the value editor, a value supporting constants is resolved with the constants
		 * of the style manager; if resolving fails with a {@code SerializationException}, or the value cannot be
		 * resolved, the default value is restored.
		 * <p>
		 * When switching to the constant editor, the default constant value is restored.
		 */
		public void run() {
			if (mToValue) {
				AbstractPropertyObject selectedObject = getSelectedObject();

				if (selectedObject != null) {
					Object value = selectedObject.getValue();

					// Without a style manager, or for a value that cannot hold constants, the
					// default value is restored instead of resolving.
					if (value instanceof Constants.SupportsConstants && mStyleManager != null) {
						Constants.StyleConstantsContext constantsContext = mStyleManager.createConstantsContext();

						try {
							selectedObject.changeValue(((Constants.SupportsConstants) value).resolve(constantsContext.getConstants()));
						} catch (SerializationException e) {
							selectedObject.restoreDefaultValue();
						}
					}
					else {
						selectedObject.restoreDefaultValue();
					}
				}
			}
			else {
				AbstractPropertyObject selectedObject = getSelectedObject();

				if (selectedObject != null) {
					selectedObject.restoreDefaultConstantValue();
				}
			}
		}

		private void init() {
			if (Constants.parseConstantName(getSelectedObject().getValueString()) != null) {
				setText(Messages.getString("StyleConstantCellEditor.SwitchToValueEditAction"));
				mToValue = true;
			}
			else {
				setText(Messages.getString("StyleConstantCellEditor.SwitchToConstantEditAction"));
				mToValue = false;
			}
		}
	}

	/**
	 * CellEditor action for creating a style constant from the value of the selected property object.
	 * <p>
	 * The name (key) of the new constant is entered in an input dialog. The action is only enabled
	 * if the selected object has a value and a value type.
	 */
	public static class CreateNewConstantEditorAction extends AbstractConstantEditorAction {
		private AbstractStyleManager mStyleManager;
		private AbstractPropertyObject mSelectedObject;

		public CreateNewConstantEditorAction(TreeViewer treeViewer, AbstractStyleManager styleManager) {
			super(treeViewer);

			mStyleManager = styleManager;
			// The selection is captured once; run and isEnabled always act on this object even if
			// the selection changes later.
			mSelectedObject = getSelectedObject();

			setText(Messages.getString("StyleConstantCellEditor.CreateNewConstantAction"));
		}

		@Override
		public void run() {
			Class valueType = mSelectedObject.getValueType();

			InputDialog inputDialog = new InputDialog(null,
					Messages.getString("StyleConstantCellEditor.CreateNewConstantTitle"),
					Messages.getString("StyleConstantCellEditor.CreateNewConstantMsg"),
					null,
					new NewConstantNameValidator(mStyleManager.getConstants()));

			if (inputDialog.open() == Window.OK) {
				String newName = inputDialog.getValue();
				String value = mSelectedObject.getValueString();

				ConstantsEditor constantsEditor = new ConstantsEditor(mStyleManager.getConstants());

				// The current value string of the property becomes the value of the new constant.
				Operation operation = constantsEditor.addConstant(newName, value, valueType);

				mStyleManager.executeOperation(operation);

				// The property is switched to the constant only if the operation created one and
				// returned it.
				if (operation instanceof ConstantsEditor.CreateNewConstantOperation) {
					AbstractConstant newlyCreatedConstant = ((ConstantsEditor.CreateNewConstantOperation) operation).getNewConstant();

					if (newlyCreatedConstant != null) {
						mSelectedObject.changeValue(newlyCreatedConstant.getConstantValue());
					}
				}
			}
		}

		@Override
		public boolean isEnabled() {
			// Both a value and a value type are required, since run uses both to create the
			// constant.
			if (super.isEnabled() && mSelectedObject.getValue() != null && mSelectedObject.getValueType() != null) {
				return true;
			}
			return false;
		}
	}

	@Override
	public boolean isValueValid() {
		if (mConstEditationActive) {
			return mConstEditor.isValueValid();
		}
		else {
			return mBaseEditor.isValueValid();
		}
	}

	/**
	 * Input validator for new constant name in the ConstantsEditor input dialog.
	 * <p>
	 * A name is valid if constants are given and no constant with that name exists yet.
	 */
	public static class NewConstantNameValidator implements IInputValidator {

		private Constants mConstants;

		public NewConstantNameValidator(Constants constants) {
			mConstants = constants;
		}

		@Override
		public String isValid(String newText) {
			// Returning null means valid. Without constants, every name is rejected.
			return (mConstants != null && mConstants.getConstant(newText) == null) ? null
					: Messages.getString("StyleConstantCellEditor.InvalidNewConstantNameErrMsg");
		}
	}

	@Override
	public void setValidator(ICellEditorValidator validator) {
		// The validator is attached only to the base editor, so it never checks constant names.
		mBaseEditor.setValidator(validator);
	}
}
