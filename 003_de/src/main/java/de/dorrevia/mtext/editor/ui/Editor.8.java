package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.java2d.ImageRendererNotAvailableException;
import de.dorrevia.mtext.editor.model.BarcodeImageData;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.BulletStyleUtil;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentOperation;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.ExtendedFontInformation;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.editor.model.ImageInfo;
import de.dorrevia.mtext.editor.model.InlineImage;
import de.dorrevia.mtext.editor.model.InlineImageProperties;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.PageRange;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphBox;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.ParagraphProperties;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.SpellcheckerEngine;
import de.dorrevia.mtext.editor.model.UndoManager;
import de.dorrevia.mtext.editor.model.VisibilityFilter;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.ui.dialog.AttachmentDialogOptions;
import de.dorrevia.mtext.editor.ui.dialog.IBulletSettingsDialog;
import de.dorrevia.mtext.editor.ui.dialog.IParagraphDialog;
import de.dorrevia.mtext.editor.ui.dialog.IPictureDialog;
import de.dorrevia.mtext.editor.ui.dialog.ISymbolDialog;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.OptionStorage;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Dialogs are created lazily on first use and then reused, so per-call state must be reset before
 * each execute.
 */
public abstract class Editor extends AbstractWindow
	implements IEditorWindow, IProgressParent, IFavouritesLoadedListener 
{
	// -------------------------------------------------------------------------
	// Member Data
	// -------------------------------------------------------------------------

	private EditorInput mEditorInput;
	
	protected IParagraphDialog mParagraphDialog;	
	private IBulletSettingsDialog mBulletDialog;	
	private IPictureDialog mPictureDialog;
	private IPictureDialog mInlinePictureDialog;	
	private ISymbolDialog mSymbolDialog;

	private boolean mValidationError = false;
	
	private boolean mRevalidateBeforeSave = false;
	
	private boolean mBlacklistError = false;
	
	Map mFontNameAliases;
	
	private SpellcheckerEngine mSpellcheckerEngine;

	/**
	 * True if any exception is document level. An empty list gives false.
	 */
	private boolean hasDocumentLevelError(List<MTextFormatException> exceptions)
	{
		for(MTextFormatException e: exceptions)
		{
			if (e.isDocumentLevelError())
				return true;
		}
		return false;
	}
	
	/**
	 * The flags are always stored. The state is written into the document only when both the
	 * metadata provider and its validation-state sub-provider are DataModelNodeInstance.
	 */
	private void setMetadataValidationState(boolean error, boolean revalidateBeforeSave, Document doc) 
	{
		mValidationError = error;
		mRevalidateBeforeSave = revalidateBeforeSave;
		String validationState;
		if (error) 
		{
			validationState = MetadataNodeInstance.SYSTEM_METADATA_VALIDATE_STATE_ERROR;
		} 
		else 
		{
			validationState = MetadataNodeInstance.SYSTEM_METADATA_VALIDATE_STATE_OK;
		}
		DataProvider dataProvider = doc.getDataProvider("metadata");			
		if (dataProvider instanceof DataModelNodeInstance) 
		{
			DataProvider validation = dataProvider.getSubProvider(MetadataNode.METADATA_VALIDATION_STATE_NAME);
			if (validation instanceof DataModelNodeInstance) 
			{			
				doc.setUserDefinedProperty("metadata." + MetadataNode.METADATA_VALIDATION_STATE_NAME, validationState, false, false, false);
			}
		}
	}

	/**
	 * Nothing happens when the blacklist for the document locale is empty. mBlacklistError then
	 * keeps its previous value.
	 */
	private void setMetadataViolationBlacklist(Document doc) 
	{
		if(!mSpellcheckerEngine.isBlackListEmpty(doc.getLocale())) 
		{
			mBlacklistError = doc.containsBlacklistError(mSpellcheckerEngine);
			String violationBlacklist;
			if (mBlacklistError) 
			{
				violationBlacklist = MetadataNodeInstance.SYSTEM_METADATA_VALIDATE_STATE_ERROR;				
			} 
			else 
			{
				violationBlacklist = MetadataNodeInstance.SYSTEM_METADATA_VALIDATE_STATE_OK;				
			}
			DataProvider dataProvider = doc.getDataProvider("metadata");			
			if (dataProvider instanceof DataModelNodeInstance) 
			{
				DataProvider validation = dataProvider.getSubProvider(MetadataNode.METADATA_EDITOR_NAME);			
				if (validation instanceof DataModelNodeInstance) 
				{			
					// Property path is "metadata.", then the editor node name, a dot, and the
					// blacklist violation name.
					doc.setUserDefinedProperty("metadata." + MetadataNode.METADATA_EDITOR_NAME + "." + MetadataNode.METADATA_EDITOR_VIOLATION_BLACKLIST_NAME, violationBlacklist, false, false, false);
				}
			}
		}
	}
	
	// Override this method to prepare time dependant Debugging.
	protected CheckOpenInTimeDebugger createCheckOpenInTimeDebugger(HyphenationEngine hyphenationEngine, int maxReloadDocumentTime) 
	{
		return new CheckOpenInTimeDebugger(this, hyphenationEngine, maxReloadDocumentTime);
	}
	
	void mergeExplainResultFinished() 
	{		
	}	
	
	/**
	 * Returns null when the style is null or no style in the chain qualifies.
	 */
	ParagraphStyle findNonAutomaticStyle(ParagraphStyle style) 
	{
		/* Walks up the parent chain to the first style that is neither
		 * automatic nor built in.
		 */
		if (style != null) 
		{
			do 
			{
				if (!style.isAutomatic() && !style.isBuiltIn()) 
					return style;
				style = style.getParent();
			} 
			while (style != null);
		}
		return style;
	}
	
	/**
	 * Opens the paragraph dialog with the values at the caret and applies the
	 * chosen settings to the selection.
	 */
	private void performParagraphSettingsDialog() 
	{
		if (mParagraphDialog == null) 
		{		
			mParagraphDialog = getDialogFactory().newParagraphDialog(getWindow(), getSpellcheckerEngine(), isWorkbenchMode());
		}
		ParagraphIndents indents = new ParagraphIndents();
		Caret caret = getCaret();
		caret.getSelectionIndents(indents);
		ParagraphAlign align = caret.getAlignment();
		ParagraphProperties selectionProperties = caret.getSelectionProperties();
		ParagraphProperties defaultProperties = caret.getActiveProperties();
		HashMap disabledProperties = new HashMap();
		Document document = getDocument();
		// A disabled property is keyed by its own name, which is also the value.
		if (!caret.isOperationAllowed(de.dorrevia.mtext.editor.model.DocumentOperation.MODIFY_PARAGRAPH,	"SPACE_AFTER")) 
		{
			disabledProperties.put("SPACE_AFTER", "SPACE_AFTER");
		}
		ParagraphStyle originalStyle = findNonAutomaticStyle(document.getStyleAt(caret.getActivePosition()));
		// True when the caret position resolves to a user style but the selection reports no
		// single style.
		boolean styleIndeterminate = (originalStyle != null && caret.getSelectionStyle() == null) ? true : false; 
		mParagraphDialog.setParagraphAttributes(indents, align, selectionProperties, defaultProperties, disabledProperties, listStyles(), originalStyle, styleIndeterminate, document);
		// Settings are applied only when execute returns 1. Any other result leaves the document
		// unchanged.
		if (mParagraphDialog.execute() == 1) 
		{		
			// The undo update is nested inside the document update, and both finally blocks close
			// them in reverse order even if a setter throws.
			document.beginUpdate();
			try 
			{
				UndoManager um = document.getUndoManager();
				um.beginUpdate();
				try 
				{				
					String style = mParagraphDialog.getParagraphStyle();
					// The style is set only when one was chosen and it differs from the original,
					// or the original was mixed or absent. Indents and the other properties below
					// are always written.
					if (style != null && (styleIndeterminate || originalStyle == null || !style.equals(originalStyle.getName())))
					{
						caret.setSelectionStyle(document.getStyle(style));
					}				
					caret.setSelectionIndents(mParagraphDialog.getParagraphIndents());
					ParagraphAlign al = mParagraphDialog.getParagraphAlign();
					if (al != null) 
					{
						caret.setSelectionAlignment(al);
					}
					ParagraphBox box = mParagraphDialog.getParagraphBox();
					if (box != null) 
					{
						caret.setSelectionBox(box);
					}
					ParagraphPropertiesMap setProperties = new ParagraphPropertiesMap();
					mParagraphDialog.getParagraphProperties(setProperties);
					caret.setSelectionParagraphProperties(setProperties);
				} 
				finally 
				{
					um.endUpdate();
				}
			} 
			finally 
			{
				document.endUpdate();
			}
		}
	}
	/**
	 * Opens the bullet dialog with the bullet values at the current caret
	 * position and applies the chosen settings to the selection.
	 */
	private void performBulletSettingsDialog() 
	{	
		// The style lists are gathered only when the dialog is first built. Styles added to the
		// document later do not reach the reused dialog.
		if (mBulletDialog == null) 
		{	
			ArrayList<ParagraphStyle> bulletStyles = new ArrayList<ParagraphStyle>();
			ArrayList<ParagraphStyle> graphicStyles = new ArrayList<ParagraphStyle>();
			ArrayList<ParagraphStyle> numberingStyles = new ArrayList<ParagraphStyle>();
						
			boolean hasBulletStyles = false;
			for (Iterator<ParagraphStyle> it = getDocument().getStyles(); it.hasNext();) 
			{
				ParagraphStyle style = it.next();				
				// A plain bullet style name sets the flag even if it fits none of the lists below,
				// so the lists can be empty but not null.
				if ((!hasBulletStyles) && BulletStyleUtil.isBulletStyleName(style.getName())) 
				{
					hasBulletStyles = true;
				}
				// Only idents 1, 2 and 7 are collected. Styles with any other ident are skipped.
				switch (BulletStyleUtil.isBulletDialogStyleName(style.getName()).getIdent()) 
				{
					case 1: 
					{
						bulletStyles.add(style);
						hasBulletStyles = true;
						break;
					}					
					case 2: 
					{
						numberingStyles.add(style);
						hasBulletStyles = true;
						break;
					}					
					case 7: 
					{
						graphicStyles.add(style);
						hasBulletStyles = true;
						break;
					}					
				}
			}
			if (hasBulletStyles) 
			{
				// Orders styles by the number in their name. For example, numbers 3 and 1 give 3 -
				// 1 = 2, so the style numbered 1 sorts first.
				Comparator<ParagraphStyle> comparator = (ParagraphStyle s1, ParagraphStyle s2) -> (BulletStyleUtil.findBulletDialogStyleNumber(s1.getName()) - BulletStyleUtil.findBulletDialogStyleNumber(s2.getName()));
				bulletStyles.sort(comparator);
				graphicStyles.sort(comparator);
				numberingStyles.sort(comparator);
			} 
			else 
			{
				// With no bullet style in the document, the dialog gets null lists rather than
				// empty ones.
				bulletStyles = null;
				graphicStyles = null;
				numberingStyles = null;
			}
			mBulletDialog = getDialogFactory().newBulletDialog(getWindow(), getEditorInput(), getGlobalSettings(), mFontNameAliases, getUI().getOptionStorage(), isWorkbenchMode(), bulletStyles, graphicStyles, numberingStyles);
		}
		Caret caret = getCaret();
		ParagraphProperties selectionProp = caret.getSelectionProperties();
		// With no selection and numbering that cannot continue, the number is reset to 1 on a new
		// map built from the caret's properties, so the caret's own properties object is left
		// unchanged.
		if (!caret.isSomethingSelected() && !getEditorInput().canContinueNumbering()) 
		{
			selectionProp = new ParagraphPropertiesMap(selectionProp.toHashMap());
			((ParagraphPropertiesMap) selectionProp).setBulletNumberValue(1);
		}
		ExtendedFontInformation fi = caret.getBulletFont();
		HashMap disabledProperties = new HashMap();
		if (!caret.isOperationAllowed(de.dorrevia.mtext.editor.model.DocumentOperation.MODIFY_PARAGRAPH, "SPACE_AFTER")) 
		{
			disabledProperties.put("SPACE_AFTER", "SPACE_AFTER");
		}
		mBulletDialog.setParagraphProperties(selectionProp, caret.getActiveProperties(), disabledProperties, fi);		
		mBulletDialog.setParagraphAlign(caret.getAlignment());		
		if (mBulletDialog.execute() == 1) 
		{			
			ParagraphPropertiesMap properties = (ParagraphPropertiesMap)mBulletDialog.getParagraphProperties();
			ParagraphStyle style = mBulletDialog.getParagraphStyle();
			if (style != null) 
			{
				// A style is recorded in the defaults only when a style was chosen and the bullet
				// type maps to a document style.
				ParagraphStyle bulletButtonStyle = BulletStyleUtil.getBulletStyle(properties.getBulletType(), getDocument());	
				if (bulletButtonStyle != null) 
				{
		 			// the bullet defaults keep the style name, not the style object
	 				HashMap<Integer, Object> bulletDefaults = new HashMap<Integer, Object>();
	 				bulletDefaults.put(-1, bulletButtonStyle.getName());
	 				properties.setBulletDefaults(bulletDefaults);
				}	
	 		}	
			// Bullet defaults are updated from the chosen properties before they are applied to
			// the selection.
			getEditorInput().updateBulletDefaults(properties);
			caret.setSelectionParagraphProperties(properties);
	 		ParagraphAlign align = mBulletDialog.getParagraphAlign();
	 		if (align != null) 
	 		{
	 			caret.setSelectionAlignment(align);
	 		}		
		}
	}

	private void setElementTypeVisibility(ElementType what, boolean hidden)	
	{
		Document document = getDocument();
		VisibilityFilter filter = document.getVisibilityFilter();
		setFilterValue(filter, what, hidden);		
	}
	
	private void performInsertImageResource(boolean inline) throws OperationFailedException 
	{	
		FolderName base = getDocument().getBase();
		BitmapImageResolver resolver = getDocument().getBitmapResolver();
		try 
		{
			IResourceInfo resource = getDialogFactory().showBrowseImageDialog(getWindow(), base, resolver, getLocalizator().getString("IMAGE_RESOURCE_DIALOG_TITLE"));
			if (resource != null) 
			{
				String fullName = resource.getFullName();
				getEditorInput().insertImage(fullName, inline);
			}
		} 
		catch (ProviderException ex) 
		{
			Debug.reportException("Insert image failed.", ex);
		}
		// Images are made visible even when the browse dialog was cancelled or the provider
		// failed.
		setElementTypeVisibility(ElementType.IMAGE, false);
	}

	/**
	 * Integer division truncates. For example, 1023 gives "1023B", 1536 gives "1kB", and 5000000
	 * gives 5000000 / 1024 / 1024 = 4, so "4MB".
	 */
	private String formatLimitSize(long limitSize) 
	{
		if (limitSize < 1024) 
		{
			return String.valueOf(limitSize) + "B";
		} 
		else 
		{
			if (limitSize < (1024 * 1024)) 
			{
				return String.valueOf(limitSize / 1024) + "kB";
			} 
			else 
			{
				return String.valueOf((limitSize / 1024) / 1024) + "MB";
			}
		}
	}
	
	private void performInsertImageFile(boolean inline) throws OperationFailedException 
	{
		HashSet<ExportFileFormat> formats = new HashSet<>();
		formats.add(ExportFileFormat.EMBEDDED_IMAGE_FILE);
		File selectedFile = selectFile(formats, ExportFileFormat.EMBEDDED_IMAGE_FILE);
		if (selectedFile != null) 
		{
			long fileSize = selectedFile.length();
			long limitSize = getConfiguration().getImgLimitSize();
			boolean canInsert = true;
			// A limit of zero or less never asks. A file exactly at the limit passes without
			// asking.
			if (limitSize > 0 && fileSize > limitSize) 
			{
				canInsert = yesNoConfirm(formatMessage("CONFIRM_IMAGE_SIZE", new String[] {
					String.valueOf(formatLimitSize(limitSize)) }), "confirmimagesize.htm", 8);
			}
			if (canInsert) 
			{
				// Drops the cached picture dialog, so handlePictureDialog builds a new one on its
				// next call.
				mPictureDialog = null;
				try 
				{
					mEditorInput.insertImageFile(selectedFile, inline);
				} 
				catch (IOException e) 
				{
					// On failure the IOException is wrapped, and image visibility is left as it
					// was.
					throw new OperationFailedException(e.getMessage(), e
						.getLocalizedMessage(), e);
				}
				setElementTypeVisibility(ElementType.IMAGE, false);
			}
		}
	}

	protected abstract File selectFile(HashSet<ExportFileFormat> formats, ExportFileFormat defaultFormat);
	
	private void performSymbolDialog() throws OperationAbortedException 
	{
		FontInformation fi = getCaret().getInsertionFont();
		if (mSymbolDialog == null) 
		{
			mSymbolDialog = getDialogFactory().newSymbolDialog(getWindow(), getGlobalSettings(), mFontNameAliases, fi);
		} 
		else 
		{
			mSymbolDialog.resetDialog(fi);
		}
		if (mSymbolDialog.execute() == 1) 
		{
			String mtextFontName = mSymbolDialog.getFontName();
			// Aliases are looked up by the upper-cased font name. Without an alias, the font name
			// is used as it is.
			String fontName = (String) mFontNameAliases.get(mtextFontName.toUpperCase());
			if (fontName == null) 
			{
				fontName = mtextFontName;
			}
			// The first two names get the resolved name, and the third keeps the name picked in
			// the dialog.
			fi.setFontNames(fontName, fontName, mtextFontName);
			mEditorInput.inputSpecialCharacter(mSymbolDialog.getCharacter(), getFontManager().getFont(fi));
		}
	}

	private void performDeleteWordLeft() throws OperationAbortedException 
	{
		mEditorInput.deleteWordLeft();
	}

	private void performDeleteWordRight() throws OperationAbortedException 
	{
		mEditorInput.deleteWordRight();
	}
	
	/**
	 * Throws only when components are required. Otherwise the message is logged and the method
	 * returns normally.
	 */
	protected void checkJAIRequired(Exception e) throws OperationFailedException 
	{
		String message = "Java Advanced Imaging component not found. " + e.toString();
		if (UI.getInstance().getResourceRequirements().isRequiredComponents()) 
		{
			Debug.message(message, 2);
			throw new OperationFailedException(message, e);
		} 
		else 
		{
			Debug.message(message, 3);
		}
	}
	
	private <T extends ImageInfo> void performSetupImageDialog(T image) throws OperationFailedException 
	{
		// checkImage may return null. instanceof is then false, and the method returns before any
		// dialog opens.
		image = checkImage(image);
		boolean inlineImage = (image instanceof InlineImage);
		if (image == null) 
		{
			return;
		}
		if (inlineImage) 
		{
			handleInlinePictureDialog((InlineImage)image);			
		}
		else 
		{
			handlePictureDialog((de.dorrevia.mtext.editor.model.Image)image);
		}
	}

	private void handlePictureDialog(de.dorrevia.mtext.editor.model.Image image) throws OperationFailedException 
	{
		FolderName base = getDocument().getBase();
		BitmapImageResolver resolver = getDocument().getBitmapResolver();
		if (mPictureDialog == null) 
		{
			try 
			{
				mPictureDialog = getDialogFactory().newPictureDialog(getWindow(), base, resolver, getOptionStorage());
			} 
			catch (ImageRendererNotAvailableException e) 
			{
				checkJAIRequired(e);
			}
		}
		ImageData imageData = image.getImageData();
		// Image data other than bitmap or barcode opens no dialog.
		if (imageData instanceof BitmapImageData || imageData instanceof BarcodeImageData) 
		{
			String imageName = extractImageName(imageData);	
			try 
			{
				mPictureDialog.setValues(imageName, image);
			} 
			catch (ImageRendererNotAvailableException e) 
			{
				checkJAIRequired(e);
			}
			// The protected flag is set on every call because the dialog instance is reused.
			if (image.isProtected()) 
			{
				mPictureDialog.setProtected(true);
			} 
			else 
			{
				mPictureDialog.setProtected(false);
			}
			if (mPictureDialog.execute() == 1) 
			{
				// Barcodes are rebuilt from their existing data. Bitmaps are modified by the name
				// chosen in the dialog.
				if(imageData instanceof BarcodeImageData) 
				{
					getEditorInput().modifyBarcode(image.getStartOffset(), ((BarcodeImageData)imageData), mPictureDialog.getValues());
				} 
				else 
				{
					getEditorInput().modifyImage(image.getStartOffset(), mPictureDialog.getName(), mPictureDialog.getValues());
				}
			}
		}
	}
	
	private String extractImageName(ImageData imageData) 
	{
		String imageName;
		if (imageData instanceof BitmapImageData) 
		{
			imageName = ((BitmapImageData)imageData).getName();
		} 
		else 
		{
			// Any data that is not bitmap is cast to barcode. The callers reach here only for
			// these two types.
			BarcodeImageData barcode = (BarcodeImageData)imageData;
			imageName = barcode.getOriginal().getProps().getId();
		}
		return imageName;
	}
	
	private void handleInlinePictureDialog(InlineImage image) throws OperationFailedException 
	{
		FolderName base = getDocument().getBase();
		BitmapImageResolver resolver = getDocument().getBitmapResolver();
		if (mInlinePictureDialog == null) 
		{
			try 
			{
				mInlinePictureDialog = getDialogFactory().newInlinePictureDialog(getWindow(), base, resolver, getOptionStorage());
			} 
			catch (ImageRendererNotAvailableException e) 
			{
				checkJAIRequired(e);
			}
		}
		ImageData imageData = image.getImageData();
		if (imageData instanceof BitmapImageData || imageData instanceof BarcodeImageData) 
		{
			String imageName = extractImageName(imageData);	
			try 
			{
				mInlinePictureDialog.setValues(imageName, image);
			} 
			catch (ImageRendererNotAvailableException e) 
			{
				checkJAIRequired(e);
			}
			if (image.isProtected()) 
			{
				mInlinePictureDialog.setProtected(true);
			} 
			else 
			{
				mInlinePictureDialog.setProtected(false);
			}
			if (mInlinePictureDialog.execute() == 1) 
			{	
				// The image's current URL is passed back, so the dialog's values are built against
				// it.
				String url = image.getProperties().getValue(InlineImageProperties.URL);
				getEditorInput().modifyInlineImage(image.getStartOffset(), mInlinePictureDialog.getName(), mInlinePictureDialog.getInlineImageValues(url));
			}
		}
	}

	/**
	 * A null or empty URL is replaced by the localized default name. The page range "*" and a page
	 * break before the section are always set. Header and footer are set to NONE only when they
	 * are not kept, and are otherwise left unset.
	 */
	PropertyValues getAttachmentPropertyValues(String url) 
	{
		PropertyValues properties = new PropertyValues();
		if (url == null || url.length() == 0) 
		{
			url = getLocalizator().getString("DEFAULT_ATTACHMENT_NAME");
		}
		properties.setValue(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE, new PageRange("*"));
		properties.setValue(DocumentSectionProperty.ATTACHMENT_URL, url);
		AttachmentDialogOptions options = getAttachmentDialogOptions();
		properties.setValue(DocumentSectionProperty.USE_ATTACHMENT_PAGE_SIZES, Boolean.valueOf(options.isUseAttachmentPageSizes()));
		if (!options.isKeepPageHeader()) 
		{
			properties.setValue(DocumentSectionProperty.HEADER, PageHeader.NONE);
		}
		if (!options.isKeepPageFooter() ) 
		{
			properties.setValue(DocumentSectionProperty.FOOTER, PageFooter.NONE);
		}
		properties.setValue(DocumentSectionProperty.BREAK_BEFORE, BreakType.PAGE_BREAK);
		return properties;
	}

	private AttachmentDialogOptions getAttachmentDialogOptions() 
	{
		OptionStorage optionStorage = getAttachmentDialogOptionStorage();
		// Refreshed before loading, so each call reads the currently stored options rather than a
		// cached copy.
		optionStorage.refresh();
		AttachmentDialogOptions options = new AttachmentDialogOptions();
		options.load(optionStorage);
		return options;
	}

	private OptionStorage getAttachmentDialogOptionStorage() 
	{
		return getUI().getOptionStorage().getSubStorage("AttachmentDialog");
	}
	abstract Window getDialogParent();
}
