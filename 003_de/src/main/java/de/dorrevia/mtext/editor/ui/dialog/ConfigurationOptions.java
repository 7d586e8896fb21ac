/*
 * Builds the tree of option folders shown by a configuration dialog. initialize creates a root
 * OptionList with a localized caption and adds folders in a fixed order: view, colors, editor
 * behaviour, printer trays and preview colors. Each folder is tied to a panel class name made from
 * this package's name, the caller's implPrefix and a fixed suffix. addOption gives each option its
 * localized description and, for enumeration options, localized values; SeparatorOption entries
 * split a folder's options into groups. getRoot returns null until initialize has run, and each
 * later call replaces the whole tree.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.DocumentListOptions;
import de.dorrevia.mtext.editor.ui.EditorOptions;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.PreviewOptions;
import de.dorrevia.mtext.editor.ui.PrinterListConfigurationOptions;
import de.dorrevia.mtext.editor.ui.UIOptions;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.util.options.ConfigurationOption;
import de.dorrevia.mtext.util.options.EnumerationOption;

/**
 * Helper class to store colors and options for configuration panels
 */
class ConfigurationOptions implements DialogResources.ConfigurationDialogStrings {
	/**
	 * Root of the folder tree; stays null until initialize assigns it.
	 */
	private OptionList mRoot;

	/**
	 * Ends with a dot so that PACKAGE + implPrefix + a panel name gives a fully qualified name
	 * inside this package, e.g. prefix "X" gives
	 * "de.dorrevia.mtext.editor.ui.dialog.XConfigurationOptionTree".
	 */
	private static final String PACKAGE = ConfigurationOptions.class.getPackage().getName() + ".";
	/**
	 * Class name suffixes for panels; each folder stores PACKAGE + implPrefix + one of these, so a
	 * prefix "X" gives a name ending in "XConfigurationPanel" or similar.
	 */
	private static final String TREE_PANEL = "ConfigurationOptionTree";
	private static final String PRINTER_TRAY_PANEL = "PrinterTrayConfigurationPanel";

	/**
	 * Option that carries no value: getValueAsObject always returns "-" and setValue ignores its
	 * argument, so it can stand in a folder's option list as a divider between groups.
	 */
	static class SeparatorOption implements ConfigurationOption {
		private final String mName;
		private final String mDescription;
		private String mLocalizedDescription;

		protected SeparatorOption(String name, String description) {
			mName = name;
			mDescription = description;
		}

		@Override
		public String getLocalizedDescription() {
			// Falls back to the unlocalized description, which is the empty string for every
			// separator created in this class, because addOption never localizes separators.
			return (mLocalizedDescription == null) ? getDescription() : mLocalizedDescription;
		}

		@Override
		public void setLocalizedDescription(String localizedDescription) {
			mLocalizedDescription = localizedDescription;
		}

		@Override
		public String getDescription() {
			return mDescription;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public Object getValueAsObject() {
			return "-";
		}

		@Override
		public void setValue(Object value) {
		}
	}

	/**
	 * Looks up resources by key "ConfigurationDialog" + option name, e.g. option "ShowImages"
	 * reads "ConfigurationDialogShowImages"; an enumeration value "V" of that option would read
	 * "ConfigurationDialogShowImages.V".
	 */
	private void addOption(Localizator localizator, OptionList view, ConfigurationOption option) {
		String resourceId = "ConfigurationDialog" + option.getName();
		option.setLocalizedDescription(localizator.getString(resourceId));

		if (option instanceof EnumerationOption) {
			String[] values = ((EnumerationOption)option).getPossibleValues();
			// The localized array has the same length and order as getPossibleValues, so index i
			// of one matches index i of the other.
			String[] localizedValues = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				localizedValues[i] = localizator.getString("ConfigurationDialog" + option.getName() + "." + values[i]);
			}

			((EnumerationOption)option).setPossibleValuesLocalized(localizedValues);
		}

		// The option is added only after its texts are set, so the folder already holds the
		// localized description.
		view.addOption(option);
	}

	/**
	 * With editorOptions null the view, color and editor folders are skipped, and with them every
	 * use of uiOptions and documentListOptions; the printer tray folder is always added; the
	 * preview color folder only when previewOptions is not null.
	 */
	void initialize(UIOptions uiOptions, EditorOptions editorOptions, PreviewOptions previewOptions, DocumentListOptions documentListOptions, PrinterListConfigurationOptions printerOptions, Localizator localizator, String implPrefix) {
		// Reassigning the root discards any tree built by an earlier call.
		mRoot = new OptionList(localizator.getString("ConfigurationDialogOPTIONS_CAPTION"));

		if (editorOptions != null) {
			OptionList view = new OptionList(localizator.getString("ConfigurationDialogVIEW_OPTIONS_CAPTION"), PACKAGE + implPrefix + TREE_PANEL);
			view.setDescription(localizator.getString("ConfigurationDialogVIEW_OPTIONS_DESCRIPTION"));
			addOption(localizator, view, editorOptions.getOption("ShowParagraphMarks"));
			addOption(localizator, view, editorOptions.getOption("ShowModelNames"));
			addOption(localizator, view, editorOptions.getOption("ShowImages"));

			// Separators are added directly rather than through addOption, so they get no
			// localized description.
			view.addOption(new SeparatorOption("N1", ""));
			addOption(localizator, view, editorOptions.getOption("OnlineSpellcheck"));
			addOption(localizator, view, editorOptions.getOption("ShowDocumentStructure"));

			// The document count option is added only when document list options are supplied.
			if (documentListOptions != null) {
				addOption(localizator, view, documentListOptions.getOption("ShowDocumentCount"));
			}

			view.addOption(new SeparatorOption("N2", ""));
			addOption(localizator, view, editorOptions.getOption("EditorAntialiasing"));
			mRoot.addFolder(view);
	
			OptionList colors = new OptionList(localizator.getString("ConfigurationDialogCOLOR_OPTIONS_CAPTION"), PACKAGE + implPrefix + TREE_PANEL);
			colors.setDescription(localizator.getString("ConfigurationDialogCOLOR_OPTIONS_DESCRIPTION"));
			addOption(localizator, colors, editorOptions.getOption("ColorProtectedText"));
			addOption(localizator, colors, editorOptions.getOption("ColorVariables"));
			addOption(localizator, colors, editorOptions.getOption("ColorHighlightText"));
			addOption(localizator, colors, editorOptions.getOption("ColorEditorBackground"));	
			addOption(localizator, colors, editorOptions.getOption("ColorFocusControl"));
			addOption(localizator, colors, editorOptions.getOption("CursorColor"));
			addOption(localizator, colors, editorOptions.getOption("HighlightCursor"));
			mRoot.addFolder(colors);

			OptionList editor = new OptionList(localizator.getString("ConfigurationDialogEDITOR_OPTIONS_CAPTION"), PACKAGE + implPrefix + TREE_PANEL);
			editor.setDescription(localizator.getString("ConfigurationDialogEDITOR_OPTIONS_DESCRIPTION"));
			addOption(localizator, editor, editorOptions.getOption("ConfirmModelDeletion"));
			// The favourites confirmation appears only when favourites are enabled in the editor
			// options.
			if (editorOptions.isFavouritesEnabled()) {
				addOption(localizator, editor, editorOptions.getOption("ConfirmAddModelToFavourites"));
			}
			// Options from uiOptions are mixed into the editor folder, so uiOptions must be
			// non-null whenever editorOptions is.
			addOption(localizator, editor, uiOptions.getOption("PrintWithDialog"));
			addOption(localizator, editor, editorOptions.getOption("ModelDialogLocation"));

			editor.addOption(new SeparatorOption("N1", ""));
			addOption(localizator, editor, editorOptions.getOption("FormatPagebreaks"));
			addOption(localizator, editor, editorOptions.getOption("ShowFullPath"));
			addOption(localizator, editor, editorOptions.getOption("ParNoSpace"));

			editor.addOption(new SeparatorOption("N2", ""));
			addOption(localizator, editor, editorOptions.getOption("AutoClosePreview"));
			addOption(localizator, editor, uiOptions.getOption("SaveOptionsOnExit"));
			addOption(localizator, editor, editorOptions.getOption("ConfirmSaveChanges"));
			addOption(localizator, editor, editorOptions.getOption("CheckDocumentErrorWhenSave"));
			addOption(localizator, editor, uiOptions.getOption("StartupFolder"));
			mRoot.addFolder(editor);
		}

		OptionList printerTrays = new OptionList(localizator.getString("ConfigurationDialogPRINTER_TRAY_OPTIONS_CAPTION"), PACKAGE + implPrefix + PRINTER_TRAY_PANEL);
		printerTrays.setDescription(localizator.getString("ConfigurationDialogPRINTER_TRAY_OPTIONS_DESCRIPTION"));
		// printerOptions is added as it is, bypassing addOption, so this class sets no localized
		// description on it.
		printerTrays.addOption(printerOptions);
		mRoot.addFolder(printerTrays);

		if (previewOptions != null) {
			// Reuses the color caption key, so a second folder with the same caption as the editor
			// color folder can appear, told apart only by its preview description.
			OptionList colors = new OptionList(localizator.getString("ConfigurationDialogCOLOR_OPTIONS_CAPTION"), PACKAGE + implPrefix + TREE_PANEL);
			colors.setDescription(localizator.getString("ConfigurationDialogCOLOR_OPTIONS_PREVIEW_DESCRIPTION"));
			addOption(localizator, colors, previewOptions.getOption("ColorPreviewBackground"));
			mRoot.addFolder(colors);
		}
	}

	OptionList getRoot() {
		return mRoot;
	}
}
