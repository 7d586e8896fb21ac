/*
 * Builds an in-memory dialog description from a series of handler callbacks and then shows it.
 * Each handleImg callback adds a control, label, font or setting to the shared ModelDialogSetup.
 * Before that, checkFieldType can use the user's roles and the field-group rights to hide a
 * control or make it read-only. List and radio items go to whichever list ModelDialogSetup
 * currently marks as its target, so item callbacks must follow their control until a list end or
 * radio end clears it. Once built, setValues fills the controls from variable values, and
 * showDialog loads data-model list items, displays the dialog and turns the pressed key into a
 * small integer.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.BorderStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.FocusTraversalPolicy;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.model.DataProviderResolver;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.DocumentUserInformation;
import de.dorrevia.mtext.editor.model.FieldEvaluationException;
import de.dorrevia.mtext.editor.model.FieldRights;
import de.dorrevia.mtext.editor.model.IDialogItem;
import de.dorrevia.mtext.editor.model.IDialogListItems;
import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;
import de.dorrevia.mtext.editor.model.LocalVariableValue;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentExplainReader;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingErrorType;
import de.dorrevia.mtext.editor.model.ModelDialogSetupBuilder;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.VariableValues;
import de.dorrevia.mtext.format.datamapping.AbstractValueFormat;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.DataModelNodeDescriptionHelper;
import de.dorrevia.mtext.format.datamapping.DataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.datamapping.MetadataNodeInstanceDescriptionHelper;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.format.dataprovider.ScriptDataProviderFunction;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.runtime.EditHash;
import de.dorrevia.mtext.util.StringUtilities;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ModelDialogSetupBuilderImpl implements ModelDialogSetupBuilder {

	/**
	 * Shared dialog description that every handler writes to and that showDialog finally displays.
	 */
	private final ModelDialogSetup mModelDialogSetup;
	private final IWindow mParent;
	private final WidgetFactory mWidgets;
	/**
	 * Stored only once by setModelDescription and joined with mModelName in formatDescription.
	 */
	private String mModelDescription;
	private String mModelName;
	private final Editor mEditor;

	/**
	 * Attributes with no bits set, used for controls whose callback brings no attributes of its
	 * own; checkFieldType builds a new instance when bits change, so this shared value is never
	 * modified there.
	 */
	private static final ImgEditFieldAttributes EMPTY_ATTRIBUTES = new ImgEditFieldAttributes();
	/**
	 * Resolver cache keyed by locale only, filled on first use by getLocalizedStringResolver.
	 */
	private Map<Locale, LocalizedStringResolver> mBundleResolver = new HashMap<Locale, LocalizedStringResolver>();
	/**
	 * Roles of the current user, tested against FieldRights in checkFieldType.
	 */
	private final String[] mUserRoles;
	private final Locale mLocale;
	/**
	 * Passed on to VariableValues.valueOf in setValue.
	 */
	private final boolean mResolveVariables;
	private final MinimizeHandler mMinimizeHandler;
	/**
	 * Rights per field type name; setFieldGroups replaces the whole map, and a field type missing
	 * from it leaves attributes unchanged.
	 */
	private Map<String, FieldRights> mFieldGroups = new HashMap<String, FieldRights>();
	/**
	 * Optional; while null, loadDataModelListItems returns at once and list boxes keep only their
	 * explicit items.
	 */
	private DataProviderResolver mDataProviderResolver;
	/**
	 * List boxes whose text was saved by reloadListItems, mapped to that text; setValue refreshes
	 * the saved text and addListItemsFromDataModel writes it back after reloading items.
	 */
	private Map<ListBox, String> mListControls = new HashMap<ListBox, String>();
	/**
	 * When true, formatDescription returns only the model name.
	 */
	private boolean mIsModelTitle;

	ModelDialogSetupBuilderImpl(Editor editor, ModelDialogSetup modelDialogSetup, IWindow parent, WidgetFactory widgets, String[] userRoles, Locale locale, boolean resolveVariables, MinimizeHandler minimizeHandler)
	{
		mEditor = editor;
		mModelDialogSetup = modelDialogSetup;
		mParent = parent;
		mWidgets = widgets;

		// Application name that setMessage later places in front of the message in the window
		// caption.
		mModelDialogSetup.setApplication("M/TEXT"); //$NON-NLS-1$

		mUserRoles = userRoles;
		mLocale = locale;
		mResolveVariables = resolveVariables;
		mMinimizeHandler = minimizeHandler;
	}

	@Override
	public void handleImgBackground(Color color)
	{
		mModelDialogSetup.setColor(color);
	}

	@Override
	public void handleImgEdit(VariableName var, DialogUnitValue lin, DialogUnitValue col, ImgEditFieldAttributes attr, DialogUnitValue len, String fieldType, int maxLength, String bookmark)
	{
		// Field-type rights may add invisible or read-only bits to the given attributes before
		// setupField applies them.
		attr = checkFieldType(attr, fieldType);

		// Text starts empty; setValues fills in the variable's value later.
		EditField edit = mModelDialogSetup.addEditField(lin, col, len, var, "", maxLength);
		edit.setBookmark(bookmark);

		setupField(edit, attr);
	}

	/**
	 * Returns attr unchanged when fieldType is null or has no entry in mFieldGroups. Otherwise it
	 * ORs in 0x10 when the roles cannot read and 1 when they cannot write, so rights only add
	 * restrictions and never clear bits already set. Example: attributes 0 with a write-denied
	 * type become 1, returned as a new read-only instance.
	 */
	private ImgEditFieldAttributes checkFieldType(ImgEditFieldAttributes attr, String fieldType)
	{
		if (fieldType != null)
		{
			FieldRights rights = mFieldGroups.get(fieldType);
			if (rights != null)
			{
				int value = attr.getAttributes();
				if (!rights.canRead(mUserRoles))
					value |= 0x10; // invisible
				if (!rights.canWrite(mUserRoles))
					value |= 1; // read-only

				// A new object is made only when a bit actually changed, so the caller's instance,
				// possibly EMPTY_ATTRIBUTES, is never altered.
				if (value != attr.getAttributes())
					attr = new ImgEditFieldAttributes(value);
			}
		}
		return attr;
	}

	@Override
	public void handleImgLabel(DialogUnitValue lin, DialogUnitValue col, String attr, int len, String label, int fontNumber, int rotation, String fieldType, VariableName focusControl)
	{
		// Labels carry no attributes of their own, so only the field-type rights decide, and an
		// invisible label is never added at all.
		ImgEditFieldAttributes attributes = checkFieldType(EMPTY_ATTRIBUTES, fieldType);

		if (!attributes.isInvisible())
		{
			mModelDialogSetup.addLabel(lin, col, label, fontNumber, rotation, focusControl);
		}
	}

	@Override
	public void handleImgBackground(String filename, ImagePosition imagePosition) throws MTextFormatException
	{
		mModelDialogSetup.setBackgroundImage(filename, imagePosition);
	}

	@Override
	public void handleImgBevel(DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width, DialogUnitValue height, boolean lowered, String fieldType) throws MTextFormatException
	{
		// Same rule as labels: a bevel hidden by its field type is left out of the dialog.
		ImgEditFieldAttributes attr = checkFieldType(EMPTY_ATTRIBUTES, fieldType);

		if (!attr.isInvisible())
		{
			mModelDialogSetup.addBevel(lin, col, width, height, lowered ? BorderStyle.LOWERED : BorderStyle.RAISED);
		}
	}

	@Override
	public void handleImgCheckbox(VariableName targetVariable, DialogUnitValue lin, DialogUnitValue col, DialogUnitValue len, String caption, String trueText, String falseText, int fontIndex, String fieldType, String bookmark) throws MTextFormatException
	{
		ImgEditFieldAttributes attr = checkFieldType(EMPTY_ATTRIBUTES, fieldType);

		// Checkbox starts with empty text; trueText and falseText are handed to the setup with it.
		VariableDialogItem fld = mModelDialogSetup.addCheckBox(lin, col, len, targetVariable, fontIndex, caption, "", trueText, falseText);
		fld.setBookmark(bookmark);

		setupField(fld, attr);
	}

	@Override
	public void handleImgCombobox(VariableName var, DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width, int dropCount, String dataSource, boolean sorted, boolean editable, int maxLength, String fieldType, VariableName valueNode, VariableName displayTextNode, String bookmark) throws MTextFormatException
	{
		ImgEditFieldAttributes attr = checkFieldType(EMPTY_ATTRIBUTES, fieldType);

		ComboBox combo = mModelDialogSetup.addComboBox(lin, col, width, dropCount, var, "", editable, sorted, dataSource, maxLength, valueNode, displayTextNode);
		combo.setBookmark(bookmark);

		setupField(combo, attr);
	}

	@Override
	public void handleImgComboitem(String item, String displayText) throws MTextFormatException
	{
		// Routed like list items, to the list the setup currently targets.
		mModelDialogSetup.addListItem(item, displayText);
	}

	@Override
	public void handleImgCur(VariableName var) throws MTextFormatException
	{
		mModelDialogSetup.setFocusVariable(var);
	}

	/**
	 * Copies every attribute flag onto the control, with invisible becoming setVisible(false). All
	 * variable-bound controls use it; push buttons instead take only visibility and read-only.
	 */
	private void setupField(VariableDialogItem fld, ImgEditFieldAttributes attr)
	{
		fld.setAlwaysModified(attr.isModified());
		fld.setPassword(attr.isPassword());
		fld.setNumeric(attr.isNumeric());
		fld.setReadOnly(attr.isReadOnly());
		fld.setVisible(!attr.isInvisible());
		fld.setOutputFormat(attr.isOutputFormat());
	}

	@Override
	public void handleImgDate(VariableName var, DialogUnitValue lin, DialogUnitValue col, ImgEditFieldAttributes attr, DialogUnitValue len, String dateFormat, String fieldType, String bookmark)
			throws MTextFormatException
	{
		attr = checkFieldType(attr, fieldType);

		DateField fld = mModelDialogSetup.addDateEditField(lin, col, len, var, "", dateFormat);
		fld.setBookmark(bookmark);

		setupField(fld, attr);
	}

	@Override
	public void handleImgDefaultOrder(boolean defaultOrder) throws MTextFormatException
	{
		mModelDialogSetup.setFocusTraversal(defaultOrder ? FocusTraversalPolicy.LAYOUT_ORDER : FocusTraversalPolicy.CONTAINER_ORDER);
	}

	@Override
	public void handleImgFont(int fontNr, String fontFace, int size, int attrs, Color color) throws MTextFormatException
	{
		// A missing color falls back to black and a missing face to the dialog font's family.
		if (color == null)
			color = Color.BLACK;
		if (fontFace == null)
			fontFace = mModelDialogSetup.getDialogFont().getFontFamily();
		int pointSize;
		// Size 0 keeps the dialog font's point size; any other size is multiplied by
		// SwingFontData.SWING_FONT_SIZE_SCALE and rounded, so if that scale were 1.5, size 10
		// would give 15.
		if (size == 0)
			pointSize = (int) (mModelDialogSetup.getDialogFont().getPointSize());
		else
			pointSize = (int) Math.round(size * SwingFontData.SWING_FONT_SIZE_SCALE);

		mModelDialogSetup.setupFont(fontNr, fontFace, attrs, pointSize, color);
	}

	@Override
	public void handleImgImage(DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width, DialogUnitValue height, String fileName, ImagePosition position, String fieldType)
			throws MTextFormatException
	{
		ImgEditFieldAttributes attr = checkFieldType(EMPTY_ATTRIBUTES, fieldType);

		if (!attr.isInvisible())
		{
			// Only visible images are added, as with bevels and labels.
			mModelDialogSetup.addImage(lin, col, width, height, position, fileName);
		}
	}

	@Override
	public void handleImgListbox(VariableName var, DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width, DialogUnitValue height, String dataSource, boolean sorted, String fieldType, VariableName valueNode, VariableName displayTextNode, String bookmark) throws MTextFormatException
	{
		ImgEditFieldAttributes attr = checkFieldType(EMPTY_ATTRIBUTES, fieldType);

		ListBox fld = mModelDialogSetup.addListBox(lin, col, width, height, var, "", sorted, dataSource, valueNode, displayTextNode);
		fld.setBookmark(bookmark);

		setupField(fld, attr);
	}

	/**
	 * Rebuilds a list box's items from the data provider while keeping items declared in the
	 * dialog. Explicit items are copied out and the box cleared, the box is made the current list
	 * target while the resolver loads values, and then the explicit items are appended after the
	 * loaded ones. If the variable's data-model node has list validation,
	 * doAddListItemsFromValidation may then add items, but it does so only when the box is still
	 * empty.
	 */
	private void loadDataModelListItems(ListBox fld, IResourceProvider resourceProvider)
	{
		if (mDataProviderResolver == null)
			return;

		// The explicit items are copied out before clearItems so that they can be appended again
		// after the loaded values.
		List explicitItems = new ArrayList();
		List lbItems = fld.getLBItems();
		for (Object item : lbItems)
		{
			explicitItems.add(item);
		}
		fld.clearItems();

		// retrieve items with this listbox set as the current one
		mModelDialogSetup.setCurrentListbox(fld);
		mDataProviderResolver.loadValues(this, fld, resourceProvider);

		DataModelNodeInstance dataModelNodeInstance = mDataProviderResolver.getProviderInstance(fld.getVariable());
		DataModelNode dataModelNode = dataModelNodeInstance == null ? null : dataModelNodeInstance.getNode();

		// Cleared again so that later list-item callbacks are not routed into this box.
		mModelDialogSetup.setCurrentListbox(null);

		// Fetched again after loading; the explicit items are placed after the provider's items.
		lbItems = fld.getLBItems();
		for (Object item : explicitItems)
		{
			lbItems.add(item);
		}

		// list validation?
		if ((dataModelNodeInstance != null) && (dataModelNode != null) && (dataModelNode.getValidation() != null)
				&& (dataModelNode.getValidation().isListValidation()))
			doAddListItemsFromValidation(fld, dataModelNode, new DataModelNodeInstanceProvider(dataModelNodeInstance.getRootInstance()), resourceProvider);
	}

	@Override
	public void handleImgListend() throws MTextFormatException
	{
		// Ends the routing of list items into the current list box.
		mModelDialogSetup.setCurrentListbox(null);
	}

	@Override
	public void handleImgListitem(String item, String displayText) throws MTextFormatException
	{
		mModelDialogSetup.addListItem(item, displayText);
	}

	@Override
	public void handleImgMessage(String message, String soundfile) throws MTextFormatException
	{
		// Shown as a non-error message with no change of focus; the sound file is not passed on.
		setMessage(null, message, false, null);
	}

	@Override
	public void handleImgMle(VariableName var, DialogUnitValue lin, DialogUnitValue col, ImgEditFieldAttributes attr, DialogUnitValue width, DialogUnitValue height, int rows, String fieldType,
			Boolean variablePerLine, String bookmark) throws MTextFormatException
	{
		attr = checkFieldType(attr, fieldType);
		// A null flag counts as true, so one variable per line is the default.
		boolean isVariablePerLine = (variablePerLine == null) || variablePerLine.booleanValue();
		Memo memo = mModelDialogSetup.addMemo(var, lin, col, width, height, rows, isVariablePerLine);
		memo.setBookmark(bookmark);

		setupField(memo, attr);
	}

	@Override
	public void handleImgPgm(String program, String arguments, boolean defaultArgs, boolean truncateVariables) throws MTextFormatException
	{
		// not supported for dialogs
	}

	@Override
	public void handleImgPgmRemote(String program, String arguments, boolean truncateVariables) throws MTextFormatException
	{
		// not supported for dialogs
	}

	@Override
	public void handleImgPgmHost(String program, String arguments) throws MTextFormatException
	{
		// not supported for dialogs
	}

	@Override
	public void handleImgPgmJava(String program, String arguments) throws MTextFormatException
	{
		// not supported for dialogs
	}

	@Override
	public void handleImgDbBrowser(boolean truncateVariables) throws MTextFormatException
	{
		// not supported for dialogs
	}

	/**
	 * The body is empty: field-type rights reach this builder only through setFieldGroups.
	 */
	@Override
	public void handleFieldType(String fieldName, String[] readGroups, String[] writeGroups, String[] denyReadGroups, String[] denyWriteGroups)
	{

	}

	@Override
	public void handleImgPushbutton(int key, DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width, DialogUnitValue height, String text, String fieldType) throws MTextFormatException
	{
		ImgEditFieldAttributes attr = checkFieldType(EMPTY_ATTRIBUTES, fieldType);

		// Keys 1 to 12 map to the function-key codes and 13 to 24 to the shifted ones, so key 14
		// becomes MTEXT_SHIFT_FKEY_CODES[1]; other values pass through unchanged. showDialog maps
		// the result back to this numbering.
		if ((key >= 1) && (key <= 12))
			key = ModelDialogSetup.MTEXT_FKEY_CODES[key - 1];
		else if ((key >= 13) && (key <= 24))
			key = ModelDialogSetup.MTEXT_SHIFT_FKEY_CODES[key - 13];

		PushButton button = mModelDialogSetup.addPushButton(key, lin, col, width, height, text);
		// Push buttons skip setupField and take only visibility and read-only from the field-type
		// rights.
		if (attr.isInvisible())
			button.setVisible(false);
		if (attr.isReadOnly())
			button.setReadOnly(true);
	}

	@Override
	public void handleImgRadioButton(String label) throws MTextFormatException
	{
		// Each radio button becomes a list item with no display text in the current target list,
		// until handleImgRadioEnd clears that target.
		mModelDialogSetup.addListItem(label, null);
	}

	@Override
	public void handleImgRadiogroup(VariableName var, DialogUnitValue lin, DialogUnitValue col, DialogUnitValue width, DialogUnitValue height, String title, int colNr, boolean returnIndex,
			int fontIndex, String fieldType, String bookmark) throws MTextFormatException
	{
		ImgEditFieldAttributes attr = checkFieldType(EMPTY_ATTRIBUTES, fieldType);
		RadioGroup rg = mModelDialogSetup.addRadioGroup(lin, col, width, height, var, returnIndex, colNr, fontIndex, title, "");
		rg.setBookmark(bookmark);

		setupField(rg, attr);
	}

	@Override
	public void handleEtx() throws MTextFormatException
	{
		// Marks the description as complete; isPrepared reports this flag.
		mModelDialogSetup.setDone(true);
	}

	@Override
	public void setValues(VariableValues values, int documentPosition)
	{
		// Every variable-bound control is filled in dialog order; labels, bevels, images and
		// buttons are skipped.
		final int cnt = mModelDialogSetup.getItemCount();
		for (int i = 0; i < cnt; i++)
		{
			DialogItem item = (DialogItem) mModelDialogSetup.getItem(i);
			if (item instanceof VariableDialogItem)
			{
				VariableDialogItem vi = (VariableDialogItem) item;
				setValue(vi, values, documentPosition);
			}
		}
	}

	/**
	 * Builds a control's text from one variable or a run of numbered ones. Each pass resolves the
	 * variable through VariableValues, and if the data provider manager finds a data-model node or
	 * script function for it, that provider's formatted value replaces the text. For a numeric
	 * name the loop moves on to the next number, so a three-line memo bound to variable 5 joins
	 * the values of 5, 6 and 7 with newlines. A non-numeric name stops after one value.
	 */
	private void setValue(VariableDialogItem vi, VariableValues values, int documentPosition)
	{
		int lines = vi.getVariableCount();
		StringBuffer value = new StringBuffer();
		VariableName var = vi.getVariableName();

		for (int i = 0; i < lines; i++)
		{
			if (i > 0)
				value.append("\n"); //$NON-NLS-1$

			String fullName = var.getResolvedName(values, documentPosition, null);

			boolean outputFormat = vi.isOutputFormat();

			String resolvedValue = values.valueOf(var.getName(), fullName, documentPosition, null, outputFormat, true, mResolveVariables, null);

			DataProviderManager.ParseResult provider = values.getDataProviderManager().parse(documentPosition, var.getName(), values, null);
			if (provider != null)
			{
				if (provider.getProvider() instanceof DataModelNodeInstance)
				{
					DataModelNodeInstance instance = (DataModelNodeInstance) provider.getProvider();
					// The dialog value format depends on the control and the node, so a date field
					// and a plain edit field may format the same node differently.
					AbstractValueFormat format = MTextDocumentExplainReader.getDialogValueFormat(vi, instance.getNode(), getLocale());
					resolvedValue = instance.getFormattedValue(format, getLocale(), false, false, 0, mModelDialogSetup.getBitmapImageResolver().getResourceProvider(), !outputFormat);
				}

				if (provider.getProvider() instanceof ScriptDataProviderFunction)
				{
					resolvedValue = ((ScriptDataProviderFunction) provider.getProvider()).getFormatedValue(getLocale(), values.getMTextConfiguration(), documentPosition);
				}
			}

			value.append(resolvedValue);

			if (var.isNumericName() == false)
				break;

			try
			{
				// If the next number cannot form a variable name, the loop ends with the lines
				// gathered so far.
				var = VariableName.newVariableName(var.getNumericName() + 1);
			}
			catch (FieldEvaluationException e)
			{
				break;
			}
		}

		vi.setControlText(value.toString());

		// For a list box saved by reloadListItems, the stored text is replaced with this value so
		// that addListItemsFromDataModel restores the newest one.
		if (mListControls.containsKey(vi))
		{
			mListControls.put((ListBox) vi, value.toString());
		}
	}

	private Locale getLocale()
	{
		return mLocale;
	}

	@Override
	public Iterator<LocalVariableValue> getLocalVariables(int documentOffset)
	{
		return mModelDialogSetup.getLocalVariables(documentOffset);
	}

	/**
	 * In title mode it returns just the model name, which may be null. Otherwise it joins name and
	 * description with " - " when both exist, so name A and description B give "A - B". With
	 * neither set it returns an empty string.
	 */
	private String formatDescription()
	{
		StringBuffer dsc = new StringBuffer();

		// model name is shown as caption
		if (mIsModelTitle)
			return mModelName;

		if (mModelName != null)
		{
			dsc.append(mModelName);
			if (mModelDescription != null)
				dsc.append(" - "); //$NON-NLS-1$
		}
		if (mModelDescription != null)
			dsc.append(mModelDescription);
		return dsc.toString();
	}

	@Override
	public void setModelDescription(String description)
	{
		// The first non-null description sticks; later calls change nothing once one is stored.
		if (mModelDescription == null)
		{
			mModelDescription = description;
			mModelDialogSetup.setDescription(formatDescription());
		}
	}

	@Override
	public void setModelName(String modelName, boolean isTitle)
	{
		// May be called again; each call rebuilds the description from the latest name and the
		// stored description.
		mModelName = modelName;
		mIsModelTitle = isTitle;
		mModelDialogSetup.setDescription(formatDescription());
	}

	/**
	 * Caption pattern: the application name followed by the message in square brackets.
	 */
	private static final MessageFormat CAPTION_FORMAT = new MessageFormat("{0} - [{1}]");

	/**
	 * Moves focus when a field is given. A non-null message is shown in red for errors or in the
	 * normal control text color otherwise, and is repeated in the window caption. A null message
	 * leaves the message, its color and the caption as they were.
	 */
	@Override
	public void setMessage(VariableName focusField, String message, boolean error, MTextFormattingErrorType errorType)
	{
		if (focusField != null)
		{
			mModelDialogSetup.setFocusVariable(focusField);
		}

		if (message != null)
		{
			mModelDialogSetup.setMessage(message);
			mModelDialogSetup.setMessageColor(error ? Color.RED : Color.CONTROL_TEXT);

			mModelDialogSetup.setCaption(CAPTION_FORMAT.format(new Object[] { mModelDialogSetup.getApplication(), message }));
			mModelDialogSetup.setMessageError(error);
		}
	}

	@Override
	public boolean isPrepared()
	{
		return mModelDialogSetup.isDone();
	}

	@Override
	public void handleTxt(VariableName var, int length, String description) throws MTextFormatException
	{
		// Builds a plain text row whose row offset is the variable's number: a label one column
		// in, then an edit field at column offset 30.
		mModelDialogSetup.addLabel(new DialogUnitValue(var.getNumericName(), DialogUnitValue.DialogUnit.RowsOffset), DialogUnitValue.ONE_COL_OFFSET, ModelDialogSetup.buildTxtLabel(description), 0, 0, null);
		int maxLen = length;
		// A negative length gives a 50-column field with maximum length -1; otherwise width and
		// maximum length are both the given length, so variable 3 with length 20 gives row offset
		// 3, width 20 and a maximum of 20.
		if (length < 0)
		{
			length = 50;
			maxLen = -1;
		}

		mModelDialogSetup.addEditField(new DialogUnitValue(var.getNumericName(), DialogUnitValue.DialogUnit.RowsOffset), new DialogUnitValue(30, DialogUnitValue.DialogUnit.ColsOffset), new DialogUnitValue(length, DialogUnitValue.DialogUnit.ColsWidth),
				var, "", maxLen);
	}

	@Override
	public void handleLoc(VariableName loc) throws MTextFormatException
	{
	}

	@Override
	public void handleMax(VariableName max) throws MTextFormatException
	{
	}

	@Override
	public void handleXpl()
	{
	}

	@Override
	public void handleImgRadioEnd() throws MTextFormatException
	{
		mModelDialogSetup.setCurrentListbox(null);
	}

	@Override
	public void setInitialFocus(VariableName variable)
	{
		mModelDialogSetup.setFocusVariable(variable);
	}

	public void handleImgPgm(boolean hostProgram, String program) throws MTextFormatException
	{
	}

	@Override
	public void closeDialog(List<MTextFormatException> errors)
	{
		mModelDialogSetup.close();
	}

	public String resolveVariables(MTextCommand command, String line) throws MTextFormatException
	{
		return null;
	}

	@Override
	public EditHash getEditHash()
	{
		// Combines the configuration's text work setting and encoding with the current user's
		// login name.
		EditorConfiguration config = mModelDialogSetup.getConfiguration();
		DocumentUserInformation user = mModelDialogSetup.getCurrentUser();

		return new EditHash(config.getTextWork(), config.getEncoding(), user.getLoginName());
	}

	@Override
	public String getEncoding()
	{
		EditorConfiguration config = mModelDialogSetup.getConfiguration();
		return config.getEncoding();
	}

	/**
	 * Loads data-model list items first so the lists are complete when shown, then shows the
	 * dialog and maps its result. Result 1 gives -1 and 55 gives 0. A function-key code gives its
	 * key number from 1 to 12, so MTEXT_FKEY_CODES[2] returns 3. A shifted code gives 13 plus its
	 * index, and anything else gives -1.
	 */
	@Override
	public int showDialog(IResourceProvider resourceProvider)
	{
		addListItemsFromDataModel(resourceProvider);

		// The bookmark search callback is passed only when an editor exists; otherwise null is
		// given.
		mModelDialogSetup.show(mParent, mWidgets, getLocale(), mMinimizeHandler, mEditor == null ? null : mEditor.getBookmarkSearchCallback());

		int mtextResult = mModelDialogSetup.getResult();
		switch (mtextResult)
		{
		case 1:
			return -1;

		case 55:
			return 0;

		default:
			for (int i = 0; i < ModelDialogSetup.MTEXT_FKEY_CODES.length; i++)
			{
				if (mtextResult == ModelDialogSetup.MTEXT_FKEY_CODES[i])
					return 1 + i;
			}
			for (int i = 0; i < ModelDialogSetup.MTEXT_FKEY_CODES.length; i++)
			{
				if (mtextResult == ModelDialogSetup.MTEXT_SHIFT_FKEY_CODES[i])
					return 13 + i;
			}
			break;
		}

		return -1;
	}

	@Override
	public void setDialogEnabled(boolean enable)
	{
		mModelDialogSetup.setDialogEnabled(enable);
	}

	/**
	 * Adds one item per validation value, but only when the box has no items yet, with an empty
	 * item first if the validation allows empty values. Values whose value is null are skipped.
	 * Description and value text come from localized bundles where possible and otherwise from the
	 * validation value itself. A provider failure while reading the values is ignored and keeps
	 * the items added so far.
	 */
	private void doAddListItemsFromValidation(ListBox listBox, DataModelNode dataModelNode, DataModelNodeInstanceProvider dataModelNodeInstanceProvider, IResourceProvider resourceProvider)
	{
		// only add if no items are registered yet
		if (listBox.getItemCount() > 0)
			return;

		if (dataModelNode.getValidation().isEmptyValueAllowed())
		{
			listBox.addItem(new IDialogListItems.ListItem("")); //$NON-NLS-1$
		}

		try
		{
			// Data-model-node validation looks descriptions up in the model's bundle and in
			// project translation bundles; any other validation uses the single localized resolver
			// fetched for each value.
			boolean datamodelValidation = (dataModelNode.getValidation().getValidationType() == DataModelNodeValidation.ValidationType.DATAMODEL_NODE);

			ArrayList<LocalizedStringResolver> resolverList = new ArrayList<LocalizedStringResolver>();
			if (datamodelValidation)
			{
				getDataModelValidationResolverList(dataModelNode, resourceProvider, resolverList);
			}

			DataModelNodeDescriptionHelper dataModelNodeDescriptionHelper = new MetadataNodeInstanceDescriptionHelper(
					dataModelNode);

			for (DataModelNodeValidation.ValidationValue value : dataModelNode.getValidation().getValues(dataModelNodeInstanceProvider))
			{
				if (value.getValue() != null)
				{
					String desc = ""; //$NON-NLS-1$
					String val = ""; //$NON-NLS-1$

					DataModelNodeDescriptionHelper descriptionHelper = (value.getDescriptionHelper() == null) ? dataModelNodeDescriptionHelper
							: value.getDescriptionHelper();

					if (datamodelValidation)
					{
						try
						{
							// Resolvers are tried in order and the first non-empty text wins. The
							// key is the value itself for a metadata helper and the
							// list-validation description key for any other helper.
							for (LocalizedStringResolver localizedStringResolver : resolverList)
							{
								desc = localizedStringResolver.resolve(descriptionHelper.getResourceBundleKey(
										(descriptionHelper instanceof MetadataNodeInstanceDescriptionHelper) ? (String) value.getValue() : DataModelNodeDescriptionHelper.getListValidationDescKey(value)));
								if (!StringUtilities.isEmpty(desc))
									break;
							}
							if (desc == null)
								desc = value.getDescription();
						}
						catch (UnsupportedEncodingException e)
						{
							desc = value.getDescription();
						}

						// In this branch the value text is always the value's string form, without
						// localization.
						val = value.getValue().toString();
					}
					else
					{
						// Fetched again for each value in this branch.
						LocalizedStringResolver localizedStringResolver = MTextDocumentExplainReader
								.getLocalizedDataModelStringResolver(resourceProvider, dataModelNode, getLocale());

						try
						{
							desc = localizedStringResolver.resolve(
									descriptionHelper.getResourceBundleKey(DataModelNodeDescriptionHelper.getListValidationDescKey(value)));
							if (desc == null)
								desc = value.getDescription();
						}
						catch (UnsupportedEncodingException e)
						{
							desc = value.getDescription();
						}

						// Only string values are localized, and only when the helper says its
						// values are localizable; the bundle text is used when found, otherwise
						// the raw string. Other values use toString.
						if (value.getValue() instanceof String)
						{
							if (descriptionHelper.localizableValue())
							{
								try
								{
									val = localizedStringResolver.resolve(descriptionHelper
											.getResourceBundleKey(DataModelNodeDescriptionHelper.getListValidationValueKey(value)));
									if (val == null)
										val = (String) value.getValue();
								}
								catch (UnsupportedEncodingException e)
								{
									val = (String) value.getValue();
								}
							}
							else
								val = (String) value.getValue();
						}
						else
							val = value.getValue().toString();
					}

					listBox.addItem(new IDialogListItems.ListItem(desc, val));
				}
			}
		}
		catch (IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException e)
		{
			// ignored
		}
	}

	/**
	 * Fills resolverList with the cached resolver for the node's resource first. It then adds one
	 * resolver for each translation resource in the project folder whose name is the metadata file
	 * name plus "_" and the locale's language, for example "_de" for a German locale. A
	 * ProviderException stops further translation resolvers but keeps those already added.
	 */
	public void getDataModelValidationResolverList(DataModelNode dataModelNode, IResourceProvider resourceProvider,
			ArrayList<LocalizedStringResolver> resolverList)
	{
		List<ResourceInfo> availableTranslationResources = new ArrayList<ResourceInfo>();
		String resourceName = dataModelNode.getResourceName();
		resolverList.add(getLocalizedStringResolver(resourceName, (InternationalLabel) null, resourceProvider, getLocale()));
		DocumentName documentName = new DocumentName(resourceName);
		FolderName projectFolder = documentName.getFolderName().getProjectFolder();
		try
		{
			resourceProvider.listResources(availableTranslationResources, projectFolder,
					MetadataBuilder.METADATAFILENAME + "_" + getLocale().getLanguage(), ResourceType.TRANSLATION); //$NON-NLS-1$

			for (ResourceInfo project : availableTranslationResources)
			{
				resolverList.add(LocalizedStringResolver.readResourceBundle(resourceProvider,
						new DocumentName(project.getBase(), MetadataBuilder.METADATAFILENAME).toString(), getLocale()));
			}
		}
		catch (ProviderException e)
		{
			// continue
		}
	}

	@Override
	public void showMleMode(Reader optionalContent, int documentPosition, ArrayList result) throws MTextFormatException
	{
		// Without an editor the call does nothing.
		if (mEditor != null)
			mEditor.showMleMode(optionalContent, documentPosition, result);
	}

	public IWindow getCurrentDialog()
	{
		// Reads the window field of the setup directly.
		return mModelDialogSetup.mWindow;
	}

	public ModelDialogSetup getModelDialogSetup()
	{
		return mModelDialogSetup;
	}

	@Override
	public Map<VariableName, String> getDataProviderValues()
	{
		return mModelDialogSetup.getDataProviderValues();
	}

	/**
	 * Returns the resolver cached for the locale, reading the bundle named by modelName and
	 * caching it on first use; the cache key is the locale alone.
	 */
	private LocalizedStringResolver getLocalizedStringResolver(String modelName, InternationalLabel label, IResourceProvider resourceProvider, Locale locale)
	{
		LocalizedStringResolver result = mBundleResolver.get(locale);
		if (result == null)
		{
			result = LocalizedStringResolver.readResourceBundle(resourceProvider, modelName, locale);
			mBundleResolver.put(locale, result);
		}
		return result;
	}

	@Override
	public String resolveBundleString(String modelName, InternationalLabel label, IResourceProvider resourceProvider,
			Locale locale)
	{
		LocalizedStringResolver bundleResolver = getLocalizedStringResolver(modelName, label, resourceProvider, locale);

		return bundleResolver.resolve(label);
	}

	public void setDataProviderResolver(DataProviderResolver dataProviderResolver)
	{
		mDataProviderResolver = dataProviderResolver;
	}

	@Override
	public Map<String, FieldRights> getFieldGroups()
	{
		return mFieldGroups;
	}

	@Override
	public void setFieldGroups(Map<String, FieldRights> fieldGroups)
	{
		mFieldGroups = fieldGroups;
	}

	@Override
	public void reloadListItems(VariableName var, VariableName valueNode, VariableName displayTextNode)
	{
		// Prepares a list box for fresh items: saves its current text in mListControls, clears its
		// items and makes it the target for list items that follow. Any field that is not a list
		// box is ignored.
		DialogItem field = mModelDialogSetup.getFieldByVariable(var);
		if ((field instanceof ListBox) == false)
			return;

		ListBox lb = (ListBox) field;
		mListControls.put(lb, getListBoxText(lb));
		lb.clearItems();

		// subsequently added list items go to this box
		mModelDialogSetup.setCurrentListbox(lb);
	}

	private String getListBoxText(ListBox lb)
	{
		// Prefers the control text and falls back to getText when StringUtilities reports it
		// empty.
		String result = lb.getControlText();
		if (StringUtilities.isEmpty(result))
			result = lb.getText();
		return result;
	}

	@Override
	public void addListItemsFromDataModel(IResourceProvider resourceProvider)
	{
		// Reloads each list box's items and then restores any text saved for it in mListControls,
		// so that a box rebuilt here shows the value it held before.
		for (int i = 0; i < mModelDialogSetup.getItemCount(); i++)
		{
			IDialogItem di = mModelDialogSetup.getItem(i);
			if (di instanceof ListBox)
			{
				loadDataModelListItems((ListBox) di, resourceProvider);
				if (mListControls.containsKey(di))
				{
					((ListBox) di).setControlText(mListControls.get(di));
				}
			}
		}
	}

	@Override
	public void handleImgProcessCancel(Boolean processCancel) throws MTextFormatException
	{
		// not supported for dialogs
	}
}
