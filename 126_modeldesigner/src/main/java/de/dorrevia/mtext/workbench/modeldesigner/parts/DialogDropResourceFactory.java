/*
 * Turns items dropped onto the model dialog designer into GEF commands that create dialog fields.
 * processResource dispatches on the dropped object: dictionary variables and variable files, data
 * model files, images, and model files. For a variable, the dialog field's type picks a field
 * object, its settings are copied across, and a label is added when the variable has one. For a
 * data model node, the tree is walked recursively and each leaf gets a field and label, with label
 * translations written to property files. Each created field moves the caller's drop Point down,
 * so successive fields stack vertically.
 */
package de.dorrevia.mtext.workbench.modeldesigner.parts;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.ModelResourceBundle;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.DialogUnitValue.DialogUnit;
import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.editor.model.ModelErrorType;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.ui.ModelDialogFactory;
import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.BooleanValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.DataModelNodeFieldType;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationType;
import de.dorrevia.mtext.format.datamapping.DateValueFormat;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.VariableType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dnd.DropDataModelUtils;
import de.dorrevia.mtext.workbench.common.dnd.IDropDataModelCommandFactory;
import de.dorrevia.mtext.workbench.common.dnd.IDropResourceCommandFactory;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.AbstractEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.CheckboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ComboboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.DateEditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.EditFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ImageFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.LabelFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ListboxFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MemoFieldSyntax;
import de.dorrevia.mtext.workbench.common.syntax.RadioGroupSyntax;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;
import de.dorrevia.mtext.workbench.common.syntax.UsesData;
import de.dorrevia.mtext.workbench.common.syntax.VariableValueCheckings;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;
import de.dorrevia.mtext.workbench.common.util.DataModelValidationResourceBundleHelper;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.util.InternationalLabelList;
import de.dorrevia.mtext.workbench.datadictionary.api.CheckboxDialog;
import de.dorrevia.mtext.workbench.datadictionary.api.ComboboxDialog;
import de.dorrevia.mtext.workbench.datadictionary.api.DateFieldDialog;
import de.dorrevia.mtext.workbench.datadictionary.api.DialogField;
import de.dorrevia.mtext.workbench.datadictionary.api.DictionaryVariable;
import de.dorrevia.mtext.workbench.datadictionary.api.EditFieldDialog;
import de.dorrevia.mtext.workbench.datadictionary.api.HeightDialog;
import de.dorrevia.mtext.workbench.datadictionary.api.ItemSource;
import de.dorrevia.mtext.workbench.datadictionary.api.ListboxDialog;
import de.dorrevia.mtext.workbench.datadictionary.api.MemoFieldDialog;
import de.dorrevia.mtext.workbench.datadictionary.api.RadioGroupDialog;
import de.dorrevia.mtext.workbench.datadictionary.api.VariableFactory;
import de.dorrevia.mtext.workbench.datadictionary.api.VariableFactoryException;
import de.dorrevia.mtext.workbench.modeldesigner.Localizator;
import de.dorrevia.mtext.workbench.modeldesigner.ModelDesignerPlugin;
import de.dorrevia.mtext.workbench.modeldesigner.dialogitem.ModelDialogFactoryProvider;
import de.dorrevia.mtext.workbench.modeldesigner.model.AbstractModelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ImageObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.LabelObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.CreateCommand;
import de.dorrevia.mtext.workbench.modeldesigner.model.command.CreateFromModelDialogDataCommand;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;

/**
 * Factory to create commands from a dropped resource.
 */
public class DialogDropResourceFactory implements IDropResourceCommandFactory, IDropDataModelCommandFactory {
	/**
	 * Supplies the dialog factory, the edited file, the root syntax and new model objects; set
	 * once by the constructor and used by every method that builds commands.
	 */
	ModelDialogFactoryProvider mFactoryProvider = null;
	Localizator mLocalizator = ModelDesignerPlugin.getDefault().getLocalizator();
	boolean emptyDialog = false;
	/**
	 * The four-digit pattern is used for dictionary date fields flagged four-digit, and as the
	 * fallback when a data model node yields no date pattern.
	 */
	private static final String DATEFORMAT_LONG = "DD.MM.YYYY";
	private static final String DATEFORMAT_SHORT = "DD.MM.YY";
	/**
	 * Width in dialog columns given to every field built from a data model node; also used as the
	 * screen width of that field's bounds.
	 */
	private static final int DEFAULT_EDIT_FIELD_LENGTH = 25;

	public DialogDropResourceFactory(ModelDialogFactoryProvider factoryProvider) {
		super();
		mFactoryProvider = factoryProvider;
	}


	/**
	 * The field width comes from the dialog field length, and the height only from height-aware
	 * dialogs. Both are converted from dialog units to screen pixels. The returned command is a
	 * compound of label plus field when the variable has a label caption; otherwise it is the
	 * single field command.
	 */
	public Command processVariable(EditPart target, DictionaryVariable variable, Point location) {
		AbstractModelObject modelObject = getModelObject(variable);
		AbstractModelObject label = getModelLabel(variable);

		// convert data model size values from dialog units to GUI screen units.
		ModelDialogFactory dialogFactory = mFactoryProvider.getModelDialogFactory();
		DialogField dField = variable.getDialogField(false);
		// The length is cast to int before conversion, so any fractional part is dropped.
		int xSize = dialogFactory.modelToScreenWidth((int)dField.getLength());
		int ySize = 0;
		
		// Only dialogs that carry a height (such as list, memo and radio group) give a non-zero
		// height; other fields keep height 0.
		if (dField instanceof HeightDialog) {
			ySize = dialogFactory.modelToScreenHeight((int) ((HeightDialog) dField).getHeight());
		}
		Rectangle bounds = new Rectangle(location.x, location.y, xSize, ySize);

		// Mutates the caller's Point, so the next dropped field lands below this one; zero-height
		// fields still advance by one dialog row.
		if (ySize > 0) {
			location.y += ySize;
		}
		else {
			location.y += dialogFactory.modelToScreenHeight(1);
		}
		if (label != null) {
			CompoundCommand result = new CompoundCommand();
			Rectangle labelBounds = new Rectangle(bounds);
			// The label shares the field's bounds but starts 15 dialog units to the left, for
			// example at x = 200 minus the screen width of 15 units.
			labelBounds.x -= dialogFactory.modelToScreenWidth(15);
			// The label is created with a null syntax argument, while the field gets the dialog
			// syntax, so only the field is linked to the model dialog source.
			result.add(new CreateCommand((ModelDialogContainerObject) target.getModel(), label, labelBounds, null));
			result.add(new CreateCommand((ModelDialogContainerObject) target.getModel(), modelObject, bounds,
				mFactoryProvider.getModelDialogSyntax()));
			return result;
		}
		else {
			return new CreateCommand((ModelDialogContainerObject) target.getModel(), modelObject, bounds,
				mFactoryProvider.getModelDialogSyntax());
		}
	}

	/**
	 * Returns null whenever the drop cannot be handled, including read errors, which are reported
	 * to the user first.
	 */
	public Command processResource(EditPart target, Object resource, Point location) {
		if (resource instanceof DictionaryVariable) {
			return processVariable(target, (DictionaryVariable) resource, location);
		}
		// Anything that is not a DictionaryVariable must be an IFile here; the resource type is
		// then derived from the file.
		IFile file = (IFile) resource;
		WorkbenchResourceType type = WorkbenchResourceType.getResourceType(file);
		if (WorkbenchResourceType.VARIABLE.equals(type)) {
			DictionaryVariable variable;
			try {
				variable = VariableFactory.getVariable(file);
			} catch (VariableFactoryException e) {
				CommonPlugin.errorMessage(this.getClass(), "Error", "Error reading variable definition. ");
				return null;
			}
			return processVariable(target, variable, location);
		} else if (WorkbenchResourceType.DATA_MODEL.equals(type)) {
			try {
				DataModelNode dataModelNode = DataModelLoader.loadDataModel(file, CommonPlugin.getWorkbenchResourceProvider());
				// Load or processing errors are reported and cancel the drop by returning null.
				return processDataModelNode(target, dataModelNode, file, location);
			} catch (Exception e) {
				CommonPlugin.errorMessage(this.getClass(), null, "Error", "Error reading data model.", e);
				return null;
			}
		} else if (WorkbenchResourceType.IMAGE.equals(type)) {
			// Images are created with zero size, so the image's own dimensions determine the final
			// bounds.
			Rectangle bounds = new Rectangle(location.x, location.y, 0, 0);
			ImageObject image = new ImageObject(mFactoryProvider);
			ImageFieldSyntax imageSyntax = (ImageFieldSyntax) image.getElement();
			IFile modelFile = mFactoryProvider.getEditedFile();
			IPath path;
			// A project-relative path is stored when the image sits in the same project as the
			// edited model; otherwise the full workspace path is stored. Both are converted to the
			// M/Text path form.
			if (modelFile != null && modelFile.getProject().equals(file.getProject())) {
				path = file.getProjectRelativePath();
			}
			else {
				path = file.getFullPath();
			}
			imageSyntax.setFileName(PathUtil.toMTextPath(path));
			return new CreateCommand((ModelDialogContainerObject) target.getModel(), image, bounds, null);
		} else if (WorkbenchResourceType.MODEL.equals(type)) {
			Object parentObject = target.getModel();
			// A model file is only accepted when the drop target's model is a dialog container;
			// otherwise it falls through to null.
			if (parentObject instanceof ModelDialogContainerObject) {
				return new CreateFromModelDialogDataCommand(file, (ModelDialogContainerObject) parentObject);
			}
		}

		return null;
	}

	// ################################################## Process ModelFieldTypes
	// ############################################################
	private AbstractModelObject getModelObject(DictionaryVariable var) {
		// The object comes from the provider for the variable's dialog field type, and the
		// matching setter fills its syntax element. Types not listed in the switch are returned
		// without any settings from the variable.
		DialogFieldType type = var.getDialogField(false).getType();

		AbstractModelObject modelObject = mFactoryProvider.createModelObject(type);
		switch (type) {
		case EDITFIELD: {
			EditFieldSyntax edit = (EditFieldSyntax) modelObject.getElement();
			setEditFieldProperties(edit, var);
		}
			break;
		case LISTBOX: {
			ListboxFieldSyntax listbox = (ListboxFieldSyntax) modelObject.getElement();
			setListboxProperties(listbox, var);
		}
			break;
		case COMBOBOX: {
			ComboboxFieldSyntax combo = (ComboboxFieldSyntax) modelObject.getElement();
			setComboboxProperties(combo, var);
		}
			break;
		case CHECKBOX: {
			CheckboxFieldSyntax check = (CheckboxFieldSyntax) modelObject.getElement();
			setCheckBoxProperties(check, var);
		}
			break;
		case RADIOGROUP: {
			RadioGroupSyntax radio = (RadioGroupSyntax) modelObject.getElement();
			setRadioProperties(radio, var);
		}
			break;
		case DATEFIELD: {
			DateEditFieldSyntax date = (DateEditFieldSyntax) modelObject.getElement();
			setDateFieldProperties(date, var);
		}
			break;
		case MEMOFIELD: {
			MemoFieldSyntax memo = (MemoFieldSyntax) modelObject.getElement();
			setMemoProperties(memo, var);
		}
			break;
		}
		return modelObject;
	}

	private AbstractModelObject getModelLabel(DictionaryVariable var) {
		// Only these five field types get a separate label object, and only when the caption is
		// non-empty. Checkboxes and radio groups put the label into their own caption instead, so
		// null is returned for them.
		DialogFieldType type = var.getDialogField(false).getType();
		AbstractModelObject modelObject = null;
		switch (type) {
		case EDITFIELD:
		case LISTBOX:
		case COMBOBOX:
		case DATEFIELD:
		case MEMOFIELD: {
			String labelCaption = var.getDialogField(false).getLabel();
			if (labelCaption != null && labelCaption.length() > 0) {
				modelObject = new LabelObject(mFactoryProvider);
				LabelFieldSyntax label = (LabelFieldSyntax) modelObject.getElement();
				label.setCaption(labelCaption);
			}
		}
		}

		return modelObject;
	}

	/**
	 * Adopt an AbstractEditFieldSyntax (Base of all field syntax elements) from a DictionaryVariable.
	 * 
	 * @param item Target of the command.
	 * @param var DictionaryVariable to adopt from.
	 */
	public static void setVariableDialogItemProperties(final AbstractEditFieldSyntax item, final DictionaryVariable var) {
		item.setDescription(var.getDescription());
		item.setGlobalVariable(var.getName());

		// errorIndex counts the array slots: one for the mandatory check when required, plus one
		// slot always added below for either the value or the type check.
		int errorIndex = 0;
		ModelErrorType mandatoryError = null;
		ModelErrorType typeError = null;
		ModelErrorType valueError = null;
		if (var.isRequired()) {
			mandatoryError = ModelErrorType.MANDATORY_ERROR;
			errorIndex++;
		}
		String[] allowedItems = var.getItemsArray();
		// A non-empty list of allowed items replaces the type check with a value check, so
		// typeError stays null in that case and exactly one of typeError and valueError is set.
		if (allowedItems.length > 0) {
			valueError = ModelErrorType.VALUE_ERROR;
		}
		else {
			VariableType type = var.getType();
			switch (type) {
			case Integer:
				typeError = ModelErrorType.NUMERIC_ERROR;
				break;
			case Float:
				typeError = ModelErrorType.ARITHMETIC_ERROR;
				break;
			case Date:
				typeError = ModelErrorType.DATE_ERROR;
				break;
			case EDate:
				typeError = ModelErrorType.EURODATE_ERROR;
				break;
			case PrinterName:
				typeError = ModelErrorType.PRINTER_NAME_ERROR;
				break;
			case Enumeration:
				typeError = ModelErrorType.VALUE_ERROR;
				break;
			case Time:
				typeError = ModelErrorType.TIME_ERROR;
				break;
			default:
				typeError = ModelErrorType.NO_ERROR;
			}	
		}
		// Example: a required variable with allowed items "A","B" gives errorIndex 2 and the array
		// [MANDATORY_ERROR, VALUE_ERROR]. An optional Integer variable without items gives
		// [NUMERIC_ERROR].
		errorIndex++;
		
		ModelErrorType[] errorTypes = new ModelErrorType[errorIndex];
		int tempIndex = 0;
		if (mandatoryError != null) {
			errorTypes[tempIndex++] = mandatoryError;
		}
		if (typeError != null) {
			errorTypes[tempIndex++] = typeError;
		}
		if (valueError != null) {
			errorTypes[tempIndex] = valueError;
		}

		// A missing maximum length is passed on as -1.
		Integer maxLengthValue = var.getMaxLength();
		int maxLength = -1;
		if (maxLengthValue != null) {
			maxLength = (int) maxLengthValue;
		}

		
		VariableValueCheckings checkings = new VariableValueCheckings(errorTypes, allowedItems, maxLength, null);
		item.setCheckings(checkings);
	}

	private void setRadioProperties(final RadioGroupSyntax syntax, final DictionaryVariable var) {
		RadioGroupDialog varDialog = (RadioGroupDialog) var.getDialogField(false);

		// *********** now connect logical dependencies
		setVariableDialogItemProperties(syntax, var);

		// ************ set values
		syntax.setCaption(varDialog.getLabel());
		// Height is given in rows and width in columns, so these sizes remain in dialog units
		// rather than pixels.
		syntax.setHeight(new DialogUnitValue(varDialog.getHeight(), DialogUnit.RowsWidth));
		syntax.setWidth(new DialogUnitValue(varDialog.getLength(), DialogUnit.ColsWidth));
		syntax.setItems(getListItemArray(varDialog));

	}

	private void setMemoProperties(final MemoFieldSyntax syntax, final DictionaryVariable var) {
		MemoFieldDialog varDialog = (MemoFieldDialog) var.getDialogField(false);

		// ************* now connect logical dependencies
		setVariableDialogItemProperties(syntax, var);

		// ************ set values
		syntax.setHeight(new DialogUnitValue(varDialog.getHeight(), DialogUnit.RowsWidth));
		syntax.setWidth(new DialogUnitValue(varDialog.getLength(), DialogUnit.ColsWidth));
		// Uses the explicit line count when it is at least 1; otherwise the dialog length is used
		// as the line limit. For example, a null count with length 40 gives 40 lines.
		Integer lineCount = varDialog.getLineCount();
		if (lineCount != null && lineCount >= 1) {
			syntax.setMaxLines((int) lineCount);
		}
		else {
			syntax.setMaxLines((int) varDialog.getLength());
		}

	}

	private void setListboxProperties(final ListboxFieldSyntax syntax, final DictionaryVariable var) {
		
		ListboxDialog varDialog = (ListboxDialog) var.getDialogField(false);

		setVariableDialogItemProperties(syntax, var);

		// ************ set values
		syntax.setHeight(new DialogUnitValue(varDialog.getHeight(), DialogUnit.RowsWidth));
		syntax.setWidth(new DialogUnitValue(varDialog.getLength(), DialogUnit.ColsWidth));
		syntax.setItems(getListItemArray(varDialog));
	}

	private void setEditFieldProperties(final EditFieldSyntax syntax, final DictionaryVariable var) {
		EditFieldDialog varDialog = (EditFieldDialog) var.getDialogField(false);

		setVariableDialogItemProperties(syntax, var);

		// ************ set values
		syntax.setWidth(new DialogUnitValue(varDialog.getLength(), DialogUnit.ColsWidth));
		// The variable's maximum length is passed through unchanged, including when it is null.
		syntax.setMaxLength(var.getMaxLength());
	}

	private void setDateFieldProperties(final DateEditFieldSyntax syntax, final DictionaryVariable var) {
		DateFieldDialog varDialog = (DateFieldDialog) var.getDialogField(false);

		setVariableDialogItemProperties(syntax, var);
		String dateFormat;
		// Only the digit count of the year is taken from the dialog; the day-month-year order is
		// fixed.
		if (varDialog.fourDigitFormat()) {
			dateFormat = DATEFORMAT_LONG;
		}
		else {
			dateFormat = DATEFORMAT_SHORT;
		}

		syntax.setFormat(dateFormat);
		syntax.setMaxLength(var.getMaxLength());
	}

	private void setCheckBoxProperties(final CheckboxFieldSyntax syntax, final DictionaryVariable var) {
		CheckboxDialog varDialog = (CheckboxDialog) var.getDialogField(false);

		setVariableDialogItemProperties(syntax, var);

		syntax.setCaption(varDialog.getLabel());
		syntax.setWidth(new DialogUnitValue(varDialog.getLength(), DialogUnit.ColsWidth));
		// True and false texts are copied as given, with no empty check, unlike the data model
		// variant below.
		syntax.setTrueText(varDialog.getTrueValue());
		syntax.setFalseText(varDialog.getFalseValue());
	}

	private void setComboboxProperties(final ComboboxFieldSyntax syntax, final DictionaryVariable var) {
		ComboboxDialog varDialog = (ComboboxDialog) var.getDialogField(false);
		// ******** now connect logical dependencies
		setVariableDialogItemProperties(syntax, var);

		syntax.setItems(getListItemArray(varDialog));
		syntax.setWidth(new DialogUnitValue(varDialog.getLength(), DialogUnit.ColsWidth));
		// Drop count, maximum length and editability all come from the dictionary definition; the
		// items come from the dialog's item source.
		syntax.setDropCount(varDialog.getDropSize());
		syntax.setMaxLength(var.getMaxLength());
		syntax.setEditable(varDialog.isEditable());

	}

	/**
	 * Convert an array of value string to an Array of ListItem objects.
	 * 
	 * @param itemSource ItemSourceobject.
	 * @return IDialogListItems.ListItem array.
	 */
	private IDialogListItems.ListItem[] getListItemArray(ItemSource itemSource) {
		// Produces one list item per string in source order; an empty source yields an empty
		// array.
		ArrayList<String> varItems = itemSource.getDFItems();
		int itemsSize = varItems.size();
		IDialogListItems.ListItem[] items = new IDialogListItems.ListItem[itemsSize];
		for (int i = 0; i < itemsSize; i++) {
			items[i] = new IDialogListItems.ListItem(varItems.get(i));
		}
		return items;
	}

	// ################################ MTEXTModel Nodes #######################################

	/**
	 * Create Label Object from a DataModelNode.
	 */
	private AbstractModelObject getModelLabel(DataModelNode node) {
		AbstractModelObject modelObject = null;

		String labelCaption = getLabelCaption(node);
		// Checkboxes get no separate label because their caption already carries the label text. A
		// node with an empty caption gets no label either.
		if (!DataModelNodeFieldType.CHECKBOX.equals(getFieldType(node)) && !StringUtilities.isEmpty(labelCaption)) {
			modelObject = new LabelObject(mFactoryProvider);
			LabelFieldSyntax label = (LabelFieldSyntax) modelObject.getElement();
			label.setCaption(labelCaption);
		}

		return modelObject;
	}

	/**
	 * Get a label caption from the Label field of a data model node or the Name field if there is none.
	 */
	private String getLabelCaption(DataModelNode node) {
		DataModelNodeValidation validation = node.getValidation();
		// The validation label wins when present and non-empty; otherwise the node name is used,
		// so a node named "City" without validation is labelled "City".
		String labelCaption = validation != null && !StringUtilities.isEmpty(validation.getLabel()) ? validation.getLabel() : node
			.getName();
		return labelCaption;
	}

	/**
	 * Create a syntax object for the dialog.
	 */
	private AbstractModelObject getModelObject(DataModelNode node, String text) {
		DataModelNodeValidation.DataModelNodeFieldType fieldType = getFieldType(node);
		ComboboxFieldSyntax combo;
		DataModelNodeValidation validation = node.getValidation();
		AbstractModelObject modelObject;
		// Maps data model field types onto the four dialog field kinds. Date, date-time and time
		// all become a date field, and every other type becomes a plain edit field.
		switch (fieldType) {
		case COMBOBOX:
			modelObject = mFactoryProvider.createModelObject(DialogFieldType.COMBOBOX);
			combo = (ComboboxFieldSyntax) modelObject.getElement();
			setComboboxProperties(combo, text, validation, node);
			break;
		case CHECKBOX:
			modelObject = mFactoryProvider.createModelObject(DialogFieldType.CHECKBOX);
			String trueText = null;
			String falseText = null;
			if (node.getOutputFormat() instanceof BooleanValueFormat) {
				trueText = ((BooleanValueFormat) node.getOutputFormat()).getTrueValue();
				falseText = ((BooleanValueFormat) node.getOutputFormat()).getFalseValue();
			}
			setCheckBoxProperties((CheckboxFieldSyntax) modelObject.getElement(), text, getLabelCaption(node), trueText, falseText);
			break;
		case DATEFIELD:
		case DATETIMEFIELD:
		case TIMEFIELD:
			modelObject = mFactoryProvider.createModelObject(DialogFieldType.DATEFIELD);
			// The edit format takes precedence; the output format is only used when no edit format
			// is defined.
			AbstractValueFormat editFormat = node.getEditFormat();
			if(editFormat == null) {
				editFormat = node.getOutputFormat();
			}
			setDateFieldProperties((DateEditFieldSyntax) modelObject.getElement(), text, editFormat);
			break;
		default:
			modelObject = mFactoryProvider.createModelObject(DialogFieldType.EDITFIELD);
			setEditFieldProperties((EditFieldSyntax) modelObject.getElement(), text, validation);
		}
		return modelObject;
	}

	private DataModelNodeFieldType getFieldType(DataModelNode node) {
		DataModelNodeFieldType fieldType = null;
		// A type chosen in the node's validation takes precedence; when there is no validation, or
		// it gives no type, the default for the node's data type is used.
		if (node.getValidation() != null) {
			fieldType = node.getValidation().getDialogField(node.getDataType());
		}
		if (fieldType == null) {
			fieldType = DataModelNodeFieldType.getDefaultFieldType(node.getDataType());
		}
		return fieldType;
	}

	private void setEditFieldProperties(final EditFieldSyntax syntax, String name, DataModelNodeValidation validation) {

		syntax.setWidth(new DialogUnitValue(DEFAULT_EDIT_FIELD_LENGTH, DialogUnit.ColsWidth));

		// Binds the field to the data provider path built by addField rather than to a global
		// variable.
		syntax.setTargetVariable(VariableName.newDataProviderName(name));
	}

	private void setCheckBoxProperties(final CheckboxFieldSyntax syntax, String name, String label, String trueText,
		String falseText) {
		// Empty caption, true or false texts are skipped, so the syntax keeps its own defaults for
		// those values.
		if (!StringUtilities.isEmpty(label)) {
			syntax.setCaption(label);
		}
		syntax.setWidth(new DialogUnitValue(DEFAULT_EDIT_FIELD_LENGTH, DialogUnit.ColsWidth));
		if (!StringUtilities.isEmpty(trueText)) {
			syntax.setTrueText(trueText);
		}
		if (!StringUtilities.isEmpty(falseText)) {
			syntax.setFalseText(falseText);
		}
		syntax.setTargetVariable(VariableName.newDataProviderName(name));
	}

	private void setComboboxProperties(final ComboboxFieldSyntax syntax, String name, DataModelNodeValidation validation,
		DataModelNode node) {

		if (validation != null) {
			// Values are only read for LIST validation. The combobox is editable only when
			// validation is neither a data model node reference nor a list with values. Without
			// validation, editability is left unchanged.
			DataModelNodeValidation.ValidationValue[] values = validation.getValidationType() != ValidationType.LIST ? null
				: validation.getValues();
			syntax.setEditable(validation.getValidationType() != ValidationType.DATAMODEL_NODE && values == null);
		}

		syntax.setWidth(new DialogUnitValue(DEFAULT_EDIT_FIELD_LENGTH, DialogUnit.ColsWidth));

		syntax.setTargetVariable(VariableName.newDataProviderName(name));
	}

	private void setDateFieldProperties(final DateEditFieldSyntax syntax, String name, AbstractValueFormat editFormat) {

		String fmt = null;
		// Takes the explicit pattern of a date format. When locale settings are used, that pattern
		// is replaced by one derived from the default locale and the stored style, using the JDK
		// date, time or date-time instance.
		if(editFormat instanceof DateValueFormat) {
			DateValueFormat dateFormat = (DateValueFormat) editFormat;
			fmt = dateFormat.getDateFormat();
			if(dateFormat.isUseLocaleSettings()) {
				int style = dateFormat.getDateStyle();
				DateFormat dateFormatInstance = null;
				switch (dateFormat.getType()) {
				case DATE:
					dateFormatInstance = DateFormat.getDateInstance(style, Locale.getDefault());
					break;
				case TIME:
					dateFormatInstance = DateFormat.getTimeInstance(style, Locale.getDefault());
					break;
				case BOTH:
				default:
					dateFormatInstance = DateFormat.getDateTimeInstance(style, style, Locale.getDefault());
					break;
				}
				// Only SimpleDateFormat exposes a pattern; for any other DateFormat the explicit
				// pattern (possibly null) is kept.
				if(dateFormatInstance instanceof SimpleDateFormat) {
					fmt = ((SimpleDateFormat) dateFormatInstance).toPattern();
				}
			}
		}
		// Non-date formats, a missing format and a null pattern all fall back to the long dotted
		// pattern.
		if(fmt == null) {
			fmt = DATEFORMAT_LONG;
		}
		syntax.setFormat(fmt);
		syntax.setTargetVariable(VariableName.newDataProviderName(name));
	}

	private void addField(CompoundCommand result, EditPart target, String text, DataModelNode node, Point location) {
		// Inner nodes create nothing themselves; recursion continues down to the leaves, and each
		// leaf produces one field plus an optional label.
		if (node.getChildLength() > 0) {
			for (int i = 0; i < node.getChildLength(); i++) {
				DataModelNode child = node.getChild(i);
				// Example: text "Customer" with child "Address" whose leaf is "City" produces the
				// path "Customer.Address.City".
				String partText = text + "." + child.getName();
				addField(result, target, partText, child, location);
			}
		}
		else {
			AbstractModelObject modelObject = getModelObject(node, text);
			AbstractModelObject label = getModelLabel(node);
			// convert data model size values from dialog units to GUI screen units.
			ModelDialogFactory dialogFactory = mFactoryProvider.getModelDialogFactory();
			int width = dialogFactory.modelToScreenWidth(DEFAULT_EDIT_FIELD_LENGTH);
			int height = 0;
			Rectangle bounds = new Rectangle(location.x, location.y, width, height);

			// The shared Point moves down one dialog row per leaf, so a node's leaves appear as a
			// vertical column in tree order.
			location.y += dialogFactory.modelToScreenHeight(1);
			Rectangle labelBounds = new Rectangle(bounds);
			// Data model labels sit 10 dialog units left of the field, compared with 15 for
			// dictionary variables.
			labelBounds.x -= dialogFactory.modelToScreenWidth(10);
			if (label != null) {
				MTextDocumentSyntax rootSyntax = ((ModelDialogContainerObject) target.getModel()).getDialogFactoryProvider().getRootSyntax();
				DocumentName documentName = rootSyntax.getDocumentName();
				// The caption is replaced by an international label under a new free resource key.
				// Translations for that key are written to the document's property files at once,
				// while the command is being built, not when it runs.
				DataModelValidationResourceBundleHelper dataModelResourceHelper = new DataModelValidationResourceBundleHelper(node, null);
				try {
					List<Locale> availableTranslations = dataModelResourceHelper.getAvailableTranslations(dataModelResourceHelper.getOriginResourceName());
					String resourceKey = CommonPlugin.getInstance().getFreeTranslationResourceKey(rootSyntax);
					LabelFieldSyntax labelField = (LabelFieldSyntax) label.getElement();
					labelField.setCaption(new InternationalLabel(resourceKey, labelField.getCaption()).toString());
					createLabelTranslations(documentName, dataModelResourceHelper, availableTranslations, resourceKey);
				} catch (CoreException e) {
					CommonPlugin.errorMessage(this.getClass(), null, "Error", "Error by label translation.", e);
					return;
				} catch (IOException e) {
					CommonPlugin.errorMessage(this.getClass(), null, "Error", "Error by label translation.", e);
					return;
				}	
				
				result.add(new CreateCommand((ModelDialogContainerObject) target.getModel(), label, labelBounds, null));
			}

			result.add(new CreateCommand((ModelDialogContainerObject) target.getModel(), modelObject, bounds, null));
		}
	}

	/**
	 * For each locale whose validation label is non-empty, loads the existing translation file for
	 * the document and locale if there is one, adds the label under the given key, and writes the
	 * file back. Locales with an empty label leave their file untouched.
	 */
	protected void createLabelTranslations(DocumentName documentName, DataModelValidationResourceBundleHelper dataModelResourceHelper,
			List<Locale> availableTranslations, String resourceKey) throws CoreException, IOException,
			UnsupportedEncodingException {
		for(Locale locale : availableTranslations) {
			String labelCaption = dataModelResourceHelper.getValidationLabel(locale);
			if(!StringUtilities.isEmpty(labelCaption)) {
				IFile file = CommonPlugin.getInstance().getTranslationPropertyFile(documentName, locale);
				InternationalLabelList list = new InternationalLabelList();
				// Without this load, writing the list would replace any labels already stored in
				// the file.
				if(file.exists()) {
					ModelResourceBundle bundle = CommonPlugin.getInstance().readResourceBundle(file, locale);
					list.load(bundle);
				}
				list.add(new InternationalLabel(resourceKey, labelCaption));
				CommonPlugin.getInstance().updateTranslationFile(new NullProgressMonitor(), file, list);
			}
		}
	}

	/**
	 * Returns null when the USES check fails. Otherwise field commands come first and the USES
	 * command last, and the compound is unwrapped.
	 */
	public Command processDataModelNode(EditPart target, DataModelNode node, IFile dataModel, Point location) {
		if (!checkUses(node))
			return null;
		// Logische Beziehung zum Datenmodell herstellen.
		ISyntaxElement syntax = mFactoryProvider.getModelDialogSyntax();

		CompoundCommand usesCommand = new CompoundCommand();
		// Fills usesCommand with whatever is needed to make the data model known to the dialog
		// source, and returns the full data provider name used as the root path for addField.
		String text = DropDataModelUtils.getDataProviderFullName(node, dataModel, syntax, usesCommand);

		CompoundCommand result = new CompoundCommand();
		addField(result, target, text, node, location);
		// The USES command is dropped for metadata nodes and added for all other nodes.
		if (!(node instanceof MetadataNode)) {
			result.add(usesCommand);
		}
		// GEF's unwrap returns the only command when there is one, an unexecutable command when
		// there is none, and the compound otherwise.
		return result.unwrap();
	}

	/**
	 * Check the USES for the data model of a node.
	 * 
	 * @param node New assigned DataModelNode or Metadata.
	 * @return true if the USES check returned data.
	 */
	public boolean checkUses(DataModelNode node) {
		// Checks the USES of the root document against the node's metadata key, using the current
		// project and the document's current line count.
		MTextDocumentSyntax rootSyntax = mFactoryProvider.getRootSyntax();
		SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();
		IProject currentProject = EclipseUtils.getCurrentProject();
		ISourceCodeLine[] lines = rootSyntax.getSourceCode().getLines();
		UsesData usesData = helper.checkUsesForDataModel(currentProject, rootSyntax, lines.length, VariableName
			.newDataProviderName(node.getMetadataKey()), true);
		// A null result means no USES data was found, and the drop is refused.
		return (usesData != null);

	}

}
