package de.dorrevia.mtext.fop.render.pdf.iforms;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FormFieldGroup;
import de.dorrevia.mtext.fop.render.pdf.PDFDocumentHandler;
import de.dorrevia.mtext.format.extensions.iforms.components.Button;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.FormSignature;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;
import de.dorrevia.mtext.format.extensions.iforms.components.TextComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.fop.fonts.Base14Font;
import org.apache.fop.fonts.CustomFont;
import org.apache.fop.fonts.EmbedFontInfo;
import org.apache.fop.fonts.EncodingMode;
import org.apache.fop.fonts.Font;
import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.FontTriplet;
import org.apache.fop.fonts.LazyFont;
import org.apache.fop.fonts.Typeface;
import org.apache.fop.fonts.exceptions.FontRuntimeException;
import org.apache.fop.fonts.truetype.TTFMtxEntry;
import org.apache.fop.pdf.PDFAcroForm;
import org.apache.fop.pdf.PDFArray;
import org.apache.fop.pdf.PDFConformanceException;
import org.apache.fop.pdf.PDFDictionary;
import org.apache.fop.pdf.PDFDocument;
import org.apache.fop.pdf.PDFFont;
import org.apache.fop.pdf.PDFReference;
import org.apache.fop.render.pdf.PDFRenderingContext;
import org.apache.xmlgraphics.fonts.Glyphs;

/**
 * Manager for adding AcroForm objects to a PDF document.
 * <p>
 * This class is used by the PDF Renderer to manage all interactive forms.
 */
public class PDFFormManager {
	
	private static String DATE_PLACEHOLDER = "$DATE";
	private static String TIME_PLACEHOLDER = "$TIME";
	private static String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";
	private static String DEFAULT_TIME_FORMAT = "HH:mm:ss";
	
	public static final FontInformation ZAPFDINGBATS_FONT_INFO = new FontInformation("ZapfDingbats", "ZapfDingbats", "ZapfDingbats", 0, Color.BLACK, null, 0);
		
	private HashMap<String, RadioButtonGroup> mRadioButtons;
	private boolean mUseComboboxDescription;
	/**
	 * mUsedFonts maps a font key to its fonts. mUsedId maps a field ID (T) to the dictionary
	 * registered in the AcroForm for it, either the single field or the merged parent.
	 */
	private final HashMap<String, EmbeddedFontInfo> mUsedFonts;
	private final HashMap<String, PDFDictionary> mUsedId;
	
	/**
	 * Font information used for check boxes and radio buttons.
	 */
	private EmbeddedFontInfo mFontInfoZapfDingbats;
	private char mCheckMarkChar = 0;
	
	/**
	 * Create a new instance.
	 * @param useComboboxDescription use description for combobox fields
	 */
	public PDFFormManager(boolean useComboboxDescription) {
		mRadioButtons = new HashMap<String, PDFFormManager.RadioButtonGroup>();
		mUsedFonts = new HashMap<String, EmbeddedFontInfo>();
		mUsedId = new HashMap<String, PDFDictionary>();
		mUseComboboxDescription = useComboboxDescription;
	}
	
	/**
	 * Creates a "PDF Font object" from the FontTriplet.
	 * <p>
	 * This font is required in order to fill the DR dictionary for e.g. comboboxes.
	 * @param pdfContext The PDF rendering context
	 * @param formComponent Form component
	 * @param fontKey Font key
	 * @return PDF Font object
	 */
	private PDFFont createDRFont(PDFRenderingContext pdfContext, FormComponent formComponent, String fontKey) {
		PDFFont result = null;
		// Only combo boxes and text fields get a DR font. For all other components this returns
		// null, so useFont tries again on each call for that font key.
		if (formComponent instanceof Combobox || formComponent instanceof Textfield) {
			PDFDocument document = pdfContext.getGenerator().getDocument();
			PDFAcroForm acroForm = document.getRoot().getAcroForm(true);
			FontMetrics metrics;
			if ((fontKey == null)) {
				metrics = TextComponent.DEFAULT_FONT;
			} else {
				metrics = pdfContext.getFontInfo().getMetricsFor(fontKey, false);
			}
			String fontName;
			// A Base 14 font keeps its own name in the DR dictionary, and a lazily loaded font
			// gets the next free DR font name from the AcroForm. Any other kind of font throws.
			if (metrics instanceof Base14Font) {
				fontName = metrics.getFontName();
				((Base14Font)metrics).forceMappingOperations();
			} else if (metrics instanceof LazyFont) {
				LazyFont lazyFont = (LazyFont)metrics;
				// The encoding mode is set on a new EmbedFontInfo built from the original, and a
				// new LazyFont is made from it. The LazyFont returned by the lookup is not changed
				// here.
				EmbedFontInfo info = new org.apache.fop.fonts.EmbedFontInfo(lazyFont.getEmbedFontInfo());
				info.setEncodingMode(EncodingMode.SINGLE_BYTE);
				metrics = new LazyFont(info, lazyFont.getResolver());
				((LazyFont)metrics).getRealFont().forceMappingOperations();
				fontName = acroForm.getNextDictionaryFontName();
			} else {
				throw new FontRuntimeException("Font '" + metrics.getFullName() + "' (" + metrics.getClass().getSimpleName() + ") can not be used in a PDF form.");
			}
			
			result = document.getFactory().makeFont(fontName, metrics, true, false).get(0);
			acroForm.addFontToDR(fontName, new PDFReference(result));
		}
		return result;
	}
	
	/**
	 * Creates a "PDF Font object" from the specified parameters.
	 * @param pdfContext
	 * @param triplet the "font triplet" from the autoformat font information
	 * @param formComponent the form component
	 * @param fontKey font key (e.g. "F1")
	 * @return the PDF font or <code>null</code> if no text is present (no font required)
	 */
	private Font createAPFont(PDFRenderingContext pdfContext, FontTriplet triplet, FormComponent formComponent, String fontKey) {
		Font fontAP = null;
		String text = null;
		if (formComponent instanceof TextComponent) {
			text = ((TextComponent) formComponent).getText();
		} 
		else if (formComponent instanceof Checkbox || formComponent instanceof RadioButton) {
			// For check boxes and radio buttons, useFont is only reached after mCheckMarkChar was
			// found, so this string holds the check mark.
			text = String.valueOf(mCheckMarkChar);
		}
		
		// Besides the case of no text, the result is also null for fonts that are neither Base 14
		// nor lazily loaded.
		boolean needAPFont = text != null && text.length() > 0;
		if (needAPFont) {
			FontMetrics metrics;
			if ((fontKey == null)) {
				metrics = TextComponent.DEFAULT_FONT;
			} else {
				metrics = pdfContext.getFontInfo().getMetricsFor(fontKey, false);
			}
			// FOP font sizes are in millipoints, so 1000 gives metrics for a 1 pt font.
			int fontSize = 1000;
			
			if (metrics instanceof Base14Font) {
				fontAP = new Font(((Base14Font)metrics).getShortName(), triplet, metrics, fontSize);
				((Base14Font)metrics).forceMappingOperations();
			} else if (metrics instanceof LazyFont) {
				LazyFont lazyFont = (LazyFont)metrics;
				EmbedFontInfo info = new org.apache.fop.fonts.EmbedFontInfo(lazyFont.getEmbedFontInfo());
				// Unlike the DR font, the appearance font uses AUTO encoding. Its name is "IF_"
				// plus the key, e.g. "IF_F1".
				info.setEncodingMode(EncodingMode.AUTO);
				metrics = new LazyFont(info, lazyFont.getResolver());
				((LazyFont)metrics).getRealFont().forceMappingOperations();
				String fontName = "IF_"+fontKey;
				fontAP = new Font(fontName, triplet, metrics, fontSize);
			}
		}
		return fontAP;
	}
	
	private String fieldTypeFromFT(String ft, PDFDictionary dict) {
		switch(ft) {
		case "/Tx":
			return "Text field";
		case "/Ch":
			return "Combo box";
		case "/Btn":
			Integer flags = (Integer) dict.get("Ff");
			// Ff bits as defined for PDF field flags: 49152 is 0xC000, i.e. NoToggleToOff (1 <<
			// 14) plus Radio (1 << 15), and 0x10000 is Pushbutton (1 << 16). The radio test needs
			// both of these bits set, and any further bits, e.g. read only in 49153, are ignored.
			int flagsInt = flags == null ? 0 : flags.intValue();
			// Radio flag and NoToggleToOff flag
			if ((flagsInt & 49152) == 49152) { 
				return "Radio button group";
			}
			// Pushbutton flag
			if ((flagsInt & 0x10000) != 0) {
				return "Button";
			}
			return "Check box";
		case "/Sig":
			return "Signature";
		default:
			return ft;
		}
	}
	
	/**
	 * Add an interactive field/component.
	 * @param form The form group 
	 * @param component The form component (e.g. a text field).
	 * @param pdfContext The PDF context
	 * @throws ProviderException 
	 */
	public void addInteractiveComponent(FormFieldGroup form, FormComponent component, PDFRenderingContext pdfContext) throws ProviderException {
		PDFDictionary pdfComponent = null;
		if (component instanceof Checkbox) {
			pdfComponent = addCheckbox(component, pdfContext);
		}
		else if (component instanceof Textfield) {
			pdfComponent = addTextfield(component, pdfContext);
		}
		else if (component instanceof RadioButton) {
			pdfComponent = addRadioButton(pdfContext, form, (RadioButton) component);
		}
		else if (component instanceof Combobox) {
			pdfComponent = addCombobox(component, pdfContext);
		}
		else if (component instanceof Button) {
			pdfComponent = addButton(component, pdfContext);
		}
		else if (component instanceof FormSignature) {
			pdfComponent = addSignature(component, pdfContext);
		}
		PDFDocument document = pdfContext.getGenerator().getDocument();
		if (pdfComponent != null) {
			String fieldId = (String) pdfComponent.get("T");
			PDFDictionary previous = mUsedId.get(fieldId);
			// Every radio button of one group returns the same group dictionary, so meeting the
			// identical object again is not treated as a duplicate ID.
			if (previous == null || previous == pdfComponent) {
				PDFAcroForm acroForm = document.getRoot().getAcroForm(true);
				// Kept in memory because a later field with the same ID changes this dictionary in
				// mergeComponents.
				pdfComponent.setCanBeFlushed(false);
				acroForm.addField(pdfComponent);
				mUsedId.put(fieldId, pdfComponent);
			} else {
				mergeComponents(document, component, pdfComponent, fieldId, previous);
			}
		}
	}

	/**
	 * Turns a second field with an already used ID into a kid of one shared parent field. On the
	 * first duplicate, a new parent takes over the ID and the inheritable entries, and both
	 * widgets become its kids. mUsedId then points at the parent, so later duplicates only append
	 * to the existing Kids array.
	 */
	private void mergeComponents(PDFDocument document, FormComponent component, PDFDictionary pdfComponent, String fieldId, PDFDictionary previous) {
		PDFArray kids;
		PDFDictionary parent;
		PDFAcroForm acroForm = document.getRoot().getAcroForm(true);
		kids = (PDFArray) previous.get("Kids");
		if (kids == null) {
			parent = new PDFDictionary();
			parent.setCanBeFlushed(false);
			document.registerObject(parent);

			parent.put("T", fieldId);
			copyValue("FT", previous, parent);
			copyValue("V", previous, parent);
			copyValue("MaxLen", previous, parent);
			copyValue("DA", previous, parent);
			copyValue("Ff", previous, parent);
			copyValue("Opt", previous, parent);
			copyValue("TU", previous, parent);
			
			// T, FT and V are moved rather than copied so the kids inherit them from the parent.
			// MaxLen, DA, Ff, Opt and TU stay on the kid as well.
			previous.remove("T");
			previous.remove("FT");
			previous.remove("V");
				
			// The parent takes the place of the previous field in the AcroForm field list, so the
			// form keeps one top-level entry for this ID.
			acroForm.replaceField(previous, parent);
			kids = new PDFArray(parent, new Object[] {new PDFReference(previous), new PDFReference(pdfComponent)});
			
			previous.setParent(kids);
			previous.putRef("Parent", parent);
			parent.put("Kids", kids);
			
			mUsedId.put(fieldId, parent);
		} else {
			parent = previous;
			kids.add(new PDFReference(pdfComponent));
		}
		
		// Comparisons run against the parent, which holds the values copied from the first field,
		// so every later duplicate is checked against that first field. Any mismatch aborts with a
		// PDFConformanceException.
		CompareValueResult diff = compareValues("FT", parent, pdfComponent);
		if (diff != null) {
			throw new PDFConformanceException("Found two fields having the same ID but a different type (" + fieldTypeFromFT(diff.getPrevious(), previous) + " vs. " + fieldTypeFromFT(diff.getCurrent(), pdfComponent) + "). Field ID '" + fieldId + "'.");
		}
		diff = compareValues("V", parent, pdfComponent);
		if (diff != null) {
			throw new PDFConformanceException("Found two fields having the same ID but a different value (" + fieldTypeFromFT(diff.getPrevious(), previous) + " vs. " + fieldTypeFromFT(diff.getCurrent(), pdfComponent) + "). Field ID '" + fieldId + "'.");
		}
		diff = compareValues("MaxLen", parent, pdfComponent);
		if (diff != null) {
			throw new PDFConformanceException("Found two fields having the same ID but a different max. length (" + diff.getPrevious() + " vs. " + diff.getCurrent() + "). Field ID '" + component.getId() + "'.");
		}
		// A differing Ff only fails when one of the bits tested below differs. Bits not listed
		// here may differ between duplicates without error.
		diff = compareValues("Ff", parent, pdfComponent);
		if (diff != null) {
			checkFlagValue(component, pdfComponent, parent, 1, "read only");
			checkFlagValue(component, pdfComponent, parent, 2, "required");
			if (component instanceof Textfield) {
				checkFlagValue(component, pdfComponent, parent, 1 << 12, "multiline");
				checkFlagValue(component, pdfComponent, parent, 1 << 13, "password");
				checkFlagValue(component, pdfComponent, parent, 1 << 23, "scroll");
				checkFlagValue(component, pdfComponent, parent, 1 << 24, "comb");
			} else if (component instanceof Combobox) {
				checkFlagValue(component, pdfComponent, parent, 1 << 18, "editable");
			}
		}
		if (component instanceof Combobox) {
			diff = compareValues("Opt", parent, pdfComponent);
			if (diff != null) {
				throw new PDFConformanceException("Found two combobox fields having the same ID but a different list of allowed values (" + diff.getPrevious() + " vs. " + diff.getCurrent() + "). Field ID '" + component.getId() + "'.");
			}
		}
		
		// These entries are removed only after the checks, because the comparisons above need
		// them. From here on the kid inherits them from the parent.
		pdfComponent.remove("T");
		pdfComponent.remove("V");
		pdfComponent.remove("FT");
		
		pdfComponent.setParent(kids);
		pdfComponent.putRef("Parent", parent);
		// The merged kid is not changed again here, so it may be flushed. The parent stays in
		// memory for further duplicates.
		pdfComponent.setCanBeFlushed(true);
	}

	private void checkFlagValue(FormComponent component, PDFDictionary pdfComponent, PDFDictionary parent, int mask, String flagName) {
		CompareValueResult diff = compareFlag("Ff", mask, parent, pdfComponent);
		if (diff != null) {
			throw new PDFConformanceException("Found two fields having the same ID but a different value of the " + flagName + " flag (" + diff.getPrevious() + " vs. " + diff.getCurrent() + "). Field ID '" + component.getId() + "'.");
		}
	}
	
	/**
	 * Result of comparing a value of two PDF dictionaries.
	 */
	private static class CompareValueResult {
		private final String mPrevious;
		private final String mCurrent;
		
		/**
		 * Create a compare entry.
		 * @param previous the previous value
		 * @param current the current value
		 */
		CompareValueResult(Object previous, Object current) {
			mPrevious = pdfObjectToString(previous);
			mCurrent = pdfObjectToString(current);
		}
		/**
		 * @return the previous value
		 */
		String getPrevious() {
			return mPrevious;
		}
		/**
		 * @return the current value
		 */
		String getCurrent() {
			return mCurrent;
		}
	}

	/**
	 * Returns the String value for an object.
	 * @param value value to be converted to a String 
	 * @return descriptive String value
	 */
	private static String pdfObjectToString(Object value) {
		// Null becomes "n/a", and arrays are written as "[a,b]" without spaces, for use in the
		// error messages.
		if (value == null) {
			return "n/a";
		}
		if (value instanceof PDFArray) {
			StringBuilder result = new StringBuilder();
			result.append("[");
			PDFArray array = (PDFArray) value;
			for (int i = 0; i < array.length(); i++) {
				if (i > 0) {
					result.append(',');
				}
				result.append(pdfObjectToString(array.get(i)));
			}
			result.append("]");
			return result.toString();
		}
		return value.toString();
	}
	
	/**
	 * Compare two PDF objects.
	 * @param previousObject first PDF object
	 * @param currentObject second PDF object
	 * @return <code>true</code> if and only if both objects are equal
	 */
	private boolean comparePDFObjects(Object previousObject, Object currentObject) {
		// Null only equals null. Arrays are compared element by element and everything else by its
		// string form, so e.g. the Integer 4 equals the String "4".
		if (previousObject == null || currentObject == null) {
			return previousObject == currentObject;
		}
		if (previousObject instanceof PDFArray) {
			if (!(currentObject instanceof PDFArray)) {
				return false;
			}
			PDFArray array1 = (PDFArray) previousObject;
			PDFArray array2 = (PDFArray) currentObject;
			if (array1.length() != array2.length()) {
				return false;
			}
			for (int i = 0; i < array1.length(); i++) {
				if (!comparePDFObjects(array1.get(i), array2.get(i))) {
					return false;
				}
			}
			return true;
		}
		return previousObject.toString().equals(currentObject.toString());
	}

	/**
	 * Returns <code>null</code> if the values in the specified PDF dictionaries are equal.
	 * Otherwise, a CompareValueResult object is returned.
	 * @param field field to be compared
	 * @param previous first PDF dictionary
	 * @param current second PDF dictionary
	 * @return <code>null</code> in case the values are equals 
	 */
	private CompareValueResult compareValues(String field, PDFDictionary previous, PDFDictionary current) {
		Object previousValue = previous.get(field);
		Object currentValue = current.get(field);
		if (!comparePDFObjects(previousValue, currentValue)) {
			return new CompareValueResult(previousValue, currentValue);
		}
		return null;		
	}

	/**
	 * Returns {@code true} if and only if the 
	 * specified bit is set in the specified field.
	 * @param mask bit mask to be tested
	 * @param value value to be tested
	 * @return {@code true} if bit is set
	 */
	private boolean isBitSet(int mask, Integer value) {
		// A missing Ff entry counts as all bits clear.
		if (value == null) {
			return false;
		}
		return (mask & value) != 0;
	}

	/**
	 * Returns <code>null</code> if the specified bit has the same state in both fields.
	 * Otherwise, a CompareValueResult object is returned.
	 * @param field the field to be checked
	 * @param mask bit mask to be tested
	 * @param previous first PDF dictionary
	 * @param current second PDF dictionary
	 * @return <code>null</code> in case the values are equals 
	 */
	private CompareValueResult compareFlag(String field, int mask, PDFDictionary previous, PDFDictionary current) {
		boolean previousSet = isBitSet(mask, (Integer) previous.get(field));
		boolean currentSet = isBitSet(mask, (Integer) current.get(field));
		if (previousSet != currentSet) {
			return new CompareValueResult(String.valueOf(previousSet), String.valueOf(currentSet));
		}
		return null;		
	}
	
	/**
	 * Copies a value from the specified dictionary to another dictionary.
	 * @param key the key to be copied
	 * @param previous source dictionary
	 * @param parent target dictionary
	 */
	private void copyValue(String key, PDFDictionary previous, PDFDictionary parent) {
		Object value = previous.get(key);
		// Absent keys are not written, so the parent has no entry rather than a null one.
		if (value != null) {
			parent.put(key, value);
		}
	}
	
	/**
	 * Add a signature.
	 * @param component The signature field
	 * @param pdfContext The PDF context
	 * @return PDF signature object
	 */
	private PDFDictionary addSignature(FormComponent component, PDFRenderingContext pdfContext) throws ProviderException {
		FormSignature signature = (FormSignature) component;
		// Must run before the text is read below, since it may replace the signature text. A font
		// is only looked up when that text is not empty.
		fillTextFromConfig(signature,pdfContext);
		EmbeddedFontInfo fontInfo = null;
		String text = signature.getText();
		if ((text != null) && (text.length() > 0)) {
			fontInfo = useFont(component, pdfContext);
		}
		PDFSignature pdfSignature = new PDFSignature(pdfContext, signature, fontInfo);
		pdfSignature.draw();
		return pdfSignature.getPdfObject();
	}
	
	/**
	 * Add a button.
	 * @param component The button
	 * @param pdfContext The PDF context
	 * @return PDF button
	 * @throws ProviderException 
	 */
	private PDFDictionary addButton(FormComponent component, PDFRenderingContext pdfContext) throws ProviderException {
		EmbeddedFontInfo fontInfo = useFont(component, pdfContext);
		PDFButton pdfButton = new PDFButton(pdfContext, (Button)component, fontInfo);
		pdfButton.draw();
		return pdfButton.getPdfObject();
	}
	
	/**
	 * Add a combobox.
	 * @param component The combobox
	 * @param pdfContext The PDF context
	 * @return PDF combobox
	 * @throws ProviderException 
	 */
	private PDFDictionary addCombobox(FormComponent component, PDFRenderingContext pdfContext) throws ProviderException {
		EmbeddedFontInfo fontInfo = useFont(component, pdfContext);
		PDFCombobox pdfCombobox = new PDFCombobox(pdfContext, (Combobox)component, fontInfo);
		pdfCombobox.draw(mUseComboboxDescription);
		return pdfCombobox.getPdfObject();
	}
	
	/**
	 * Add a text field.
	 * @param component The text field
	 * @param pdfContext The PDF context
	 * @return PDF text field
	 * @throws ProviderException 
	 */
	private PDFDictionary addTextfield(FormComponent component, PDFRenderingContext pdfContext) throws ProviderException {
		EmbeddedFontInfo fontInfo = useFont(component, pdfContext);
		PDFTextfield pdfTextfield = new PDFTextfield(pdfContext, (Textfield) component, fontInfo);
		pdfTextfield.draw();
		return pdfTextfield.getPdfObject();
	}

	/**
	 * Add a checkbox.
	 * @param component the checkbox
	 * @param pdfContext The PDF context
	 * @return PDF checkbox
	 * @throws ProviderException 
	 */
	private PDFDictionary addCheckbox(FormComponent component, PDFRenderingContext pdfContext) throws ProviderException {
		// The check mark and its font are looked up once. When no check mark is found both stay
		// unset, and the lookup runs again for the next check box or radio button.
		if (mFontInfoZapfDingbats == null) {
			mCheckMarkChar = getZapfDingbatsCheckMark(pdfContext);
			mFontInfoZapfDingbats = mCheckMarkChar == 0 ? null : useFont(component, pdfContext);
		}
		PDFCheckbox pdfCheckbox = new PDFCheckbox(pdfContext, component, mFontInfoZapfDingbats, mCheckMarkChar);
		pdfCheckbox.draw();
		return pdfCheckbox.getPdfObject();
	}

	/**
	 * Returns the "Check mark" (✔) in the ZapfDingbats font is present.
	 * @param pdfContext PDF context
	 * @return Checkmark char if present in the font or 0 if character could not be determined.
	 */
	private static char getZapfDingbatsCheckMark(PDFRenderingContext pdfContext) {
		FontTriplet triplet = createFontTriplet(ZAPFDINGBATS_FONT_INFO);
		String fontKey = pdfContext.getFontInfo().getInternalFontKey(triplet);
		char checkMark = 0;
		if (fontKey != null) {
			PDFDocument document = pdfContext.getGenerator().getDocument();
			FontMetrics metrics = pdfContext.getFontInfo().getMetricsFor(fontKey, false);
			// U+2714 is only used for a Base 14 font when the output does not require font
			// embedding; otherwise 0 is returned.
			if (metrics instanceof Base14Font) {
				if (!document.getPdfRenderingUtil().isFontEmbeddingRequired()) {
					// For Base 14 font, the char can be always used if font embedding is not required.
					checkMark = '\u2714' ;
				}
			} else if (metrics instanceof LazyFont) {
				Typeface typeface = ((LazyFont)metrics).getRealFont();
				boolean checkMarkFound = typeface.hasChar('\u2714', 1);
				// When the font has no code point for U+2714, the glyph table is searched for a
				// glyph with one of the glyph names of U+2714, and the first Unicode value mapped
				// to it is taken. Glyphs without a Unicode mapping are skipped.
				if (!checkMarkFound && typeface instanceof CustomFont) {
					CustomFont cf = (CustomFont) typeface;
					String[] checkMarkNames = Glyphs.charToGlyphNames('\u2714');
					if (checkMarkNames != null) {
						for (int i = 0; i < checkMarkNames.length; i++) {
							TTFMtxEntry[] mtxTab = cf.getMtxTab();
							for (int j = 0; j < mtxTab.length; j++) {
								List<Integer> unicodeList = mtxTab[j].getUnicodeIndex();
								if (!unicodeList.isEmpty()) {
									if (checkMarkNames[i].equals(mtxTab[j].getName())) {
										checkMark = (char)(int)unicodeList.get(0);
										break;
									}
								}
							}
							if (checkMark != 0) {
								break;
							}
						}
					}
				}
			}
		}
		return checkMark;
	}
	
	/**
	 * Returns the font information for a component.
	 * @param formComponent form component
	 * @param pdfContext PDF context
	 * @return Embedded font information
	 */
	private EmbeddedFontInfo useFont(FormComponent formComponent, PDFRenderingContext pdfContext) {
		FontInformation fi = null;
		if (formComponent instanceof TextComponent) {
			fi = ((TextComponent)formComponent).getFont();
		} else if (formComponent instanceof Checkbox || formComponent instanceof RadioButton) {
			fi = ZAPFDINGBATS_FONT_INFO;
		}

		FontTriplet triplet = createFontTriplet(fi);
		String fontKey = pdfContext.getFontInfo().getInternalFontKeyOrDefault(triplet);
		// There is one EmbeddedFontInfo per font key, shared by all components with that font. Its
		// AP font is retried while null, since an earlier component may have had no text; the DR
		// font is retried the same way.
		EmbeddedFontInfo embeddedFontInfo = mUsedFonts.get(fontKey);
		if (embeddedFontInfo == null) {
			embeddedFontInfo = new EmbeddedFontInfo();
			embeddedFontInfo.mFontAP = createAPFont(pdfContext, triplet, formComponent, fontKey);
			mUsedFonts.put(fontKey, embeddedFontInfo);
		} else if (embeddedFontInfo.mFontAP == null) {
			embeddedFontInfo.mFontAP = createAPFont(pdfContext, triplet, formComponent, fontKey);
		}
		if (embeddedFontInfo.mFontDR == null) {
			embeddedFontInfo.mFontDR = createDRFont(pdfContext, formComponent, fontKey);
		}
		return embeddedFontInfo;
	}
	
	/**
	 * Add a radio button.
	 * @param pdfContext The PDF context
	 * @param form
	 * @param radioButton the radio button
	 * @return PDF radio button
	 * @throws ProviderException 
	 */
	private PDFDictionary addRadioButton(PDFRenderingContext pdfContext, FormFieldGroup form, RadioButton radioButton) throws ProviderException {
		String groupId = radioButton.getGroupId();
		RadioGroup radioGroup = form.getRadioGroup(groupId);
		
		// There is one group per group ID for the whole document. Its RadioGroup definition comes
		// from the form in which the ID is first met.
		RadioButtonGroup group = mRadioButtons.get(groupId);
		if (group == null) {
			group = new RadioButtonGroup(pdfContext, radioGroup, groupId);
			mRadioButtons.put(groupId, group);
		}
		if (mFontInfoZapfDingbats == null) {
			mCheckMarkChar = getZapfDingbatsCheckMark(pdfContext);
			mFontInfoZapfDingbats = mCheckMarkChar == 0 ? null : useFont(radioButton, pdfContext);
		}
		group.add(pdfContext, radioButton, mFontInfoZapfDingbats, mCheckMarkChar);
		return group.getPdfObject();
	}
	
	static FontTriplet createFontTriplet(FontInformation font) {
		String style = font.isItalic() ? Font.STYLE_ITALIC : Font.STYLE_NORMAL;
		int weight = font.isBold() ? Font.WEIGHT_BOLD : Font.WEIGHT_NORMAL;
		FontTriplet triplet = new FontTriplet(font.getFontName(), style, weight);
		return triplet;
	}
	
	/**
	 * RadioButton group emitting a PDF RadioButton group dictionary.
	 */
	private static class RadioButtonGroup {
		
		private final PDFRadioButtonGroup mGroup;
		
		/**
		 * Creates a new PDF radio button group object.
		 * @param pdfContext PDF context
		 * @param groupDefinition group definition
		 * @param id field id 
		 */
		private RadioButtonGroup(PDFRenderingContext pdfContext, RadioGroup groupDefinition, String id) {
			mGroup = new PDFRadioButtonGroup(pdfContext, groupDefinition, id);
		}
		
		public PDFDictionary add(PDFRenderingContext pdfContext, RadioButton radioButton, EmbeddedFontInfo fontInfo, char checkMark) throws ProviderException {
			PDFRadioButton pdfRadioButton = new PDFRadioButton(pdfContext, radioButton, mGroup.getButtonShape(), fontInfo, checkMark);
			mGroup.addRadioButton(pdfRadioButton);
			pdfRadioButton.draw();
			return pdfRadioButton.getPdfObject(); 
		}

		PDFDictionary getPdfObject() {
			return mGroup.getPdfObject();
		}

	}


	/**
	 * Changes the specified String according to the signature text.
	 * @param signature form field signature
	 * @param pdfContext PDF context
	 */
	private static void fillTextFromConfig(FormSignature signature, PDFRenderingContext pdfContext) {
		PDFDocumentHandler docHandler = (PDFDocumentHandler) pdfContext.getDocumentHandler();
		if (docHandler.isSignatureVisible()) {
			String sigID = docHandler.getSignatureFieldID();
			// When no ID is configured, the first visible signature field met claims the
			// signature. Only the field with that ID gets the configured text.
			if (sigID == null) {
				docHandler.setSignatureFieldID(signature.getId());
			}
			if (docHandler.getSignatureFieldID().equals(signature.getId())) {
				String text = docHandler.getSignatureText();
				if (text != null) {
					// text interpretation
					Date now = new Date();
					// Both placeholders are resolved with the same instant, so date and time in
					// the text agree.
					text = resolveDateTime(now, DATE_PLACEHOLDER, DEFAULT_DATE_FORMAT, text);
					text = resolveDateTime(now, TIME_PLACEHOLDER, DEFAULT_TIME_FORMAT, text);
					signature.setText(text);
				}
			}
		}
	}

	/**
	 * Resolves the date and time string for the specified format.
	 * @param date Date for the formatter
	 * @param placeHolder place holder to be resolved within the specified text
	 * @param defaultFormat default format the text representation should of the date should have, eg yyyy.MMMMM.dd GGG hh:mm
	 * @param text text to be resolved 
	 * @return resolved text
	 */
	private static String resolveDateTime(Date date, String placeHolder, String defaultFormat, String text) {
		// Replaces every placeholder with the date formatted by the pattern in the brackets right
		// after it, or by defaultFormat when no brackets or empty ones follow. E.g. "on
		// $DATE(yyyy)" becomes "on " plus the four-digit year, and "$DATE()" uses dd.MM.yyyy.
		// After each replacement the whole text is searched again from the start.
		StringBuilder result = new StringBuilder();
		int index = text.indexOf(placeHolder);
		while (index != -1) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(defaultFormat);
			result.append(text.subSequence(0, index));
			int dateFormatStartIndex = index + placeHolder.length();
			int dateFormatEndIndex = dateFormatStartIndex;
			if (text.length() > dateFormatStartIndex && text.charAt(dateFormatStartIndex) == '(') {
				dateFormatEndIndex = text.indexOf(')', dateFormatStartIndex + 1);
				if (dateFormatEndIndex != -1) {
					String dateFormat = text.substring(dateFormatStartIndex + 1, dateFormatEndIndex);
					if (dateFormat.length() > 0) {
						simpleDateFormat = new SimpleDateFormat(dateFormat);
					}
					dateFormatEndIndex++;
				} else {
					// unclosed format: keep the remaining text unchanged
					dateFormatEndIndex = dateFormatStartIndex;
				}
			}
			result.append(simpleDateFormat.format(date));
			if (dateFormatEndIndex < text.length()) {
				result.append(text.substring(dateFormatEndIndex, text.length()));
			}
			text = result.toString();
			index = text.indexOf(placeHolder);
			result.setLength(0);
		}
		// result is emptied at the end of each pass and stays empty when no placeholder is found,
		// so the resolved text is what gets returned.
		return result.length() > 0 ? result.toString() : text;
	}
	
}
