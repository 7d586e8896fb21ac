package gen.de.dorrevia.mtext.workbench.common.syntax;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.DefaultPropertySource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class AtomSyntaxGenerator {
	
	public static void main(String[] args) {
		Properties messages = new SortedProperties();
		try {
			// The bundled messages are loaded first so that checkParameterProperties only adds
			// keys that are still missing, and the stored file keeps all loaded entries. If the
			// resource is missing, load throws and the run stops before any class is written.
			messages.load(CommonPlugin.class.getResourceAsStream("messages.properties"));
			AtomSyntax g = new AtomSyntax();
			// args[0] is the output directory for the generated classes. Without it the index
			// fails, the catch below prints the trace and nothing is generated.
			File targetDirectory = new File(args[0]);
			Set<String> propertyTypes = new TreeSet<String>();
			for(int i = 0; i < DATA.length; ++i) {
				AtomSyntaxData data = DATA[i];
				File outFile = new File(targetDirectory, data.getClassName() + ".java");
				// The writer uses the platform default charset, so the generated sources are
				// written in that encoding.
				OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(outFile));
				String text = g.generate(data);
				out.write(text);
				out.close();
				// Only commands listed in SUPPORTED_COMMANDS feed the printed type list and
				// messages.properties. The other classes are still written above.
				if(DefaultPropertySource.SUPPORTED_COMMANDS.contains(data.getClassName())) {
					listParameterTypes(data.getParameters(), propertyTypes);
					checkParameterProperties(messages, data.getClassName(), data.getParameters());
				}
			}
			System.out.println(DATA.length + " classes generated.");
			// messages.properties goes one level above the class directory, not into it.
			File messageFileDir = targetDirectory.getParentFile();
			File messageFile = new File(messageFileDir, "messages.properties");
			System.out.println("Writing messages.properties to " + messageFile);
			// Category names may contain spaces, e.g. "Category.Position size". store escapes them
			// in keys, so the file reads "Category.Position\ size".
			messages.store(new FileOutputStream(messageFile), "Created by JInto - www.guh-software.de");
			System.out.println("Property types:");
			for (String type : propertyTypes) {
				System.out.println(type);
			}
		}
		catch(Exception e) {
			// Any failure ends the whole run. Classes written before the failure stay on disk, and
			// messages.properties is not written.
			e.printStackTrace();
		}
	}
	
	/**
	 * Attributes shared by every form field type. showCategoryEditorInteractivity appends
	 * editorValue and applyChanges in category "Editor interactivity". It is true for textfield,
	 * checkbox, combobox and radiobutton, and false for button and signature. Each type passes the
	 * same flag to createFormFieldGenerateLinesCommon, which keeps its parameter list and its
	 * generate lines in step.
	 */
	private static List<AtomSyntaxData.Parameter> createFormFieldParametersCommon(boolean showCategoryEditorInteractivity) {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.add(new AtomSyntaxData.Parameter("UnitValue", "x", "Position size"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "y", "Position size"));
		result.add(new AtomSyntaxData.Parameter("String", "name"));
		result.add(new AtomSyntaxData.Parameter("String", "alternateName"));
		result.add(new AtomSyntaxData.Parameter("Color", "backgroundColor", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Color", "borderColor", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Color", "color", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "hidden"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "readonly"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "printable"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onFocus","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onBlur","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onValidate","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onMousePressed","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onMouseReleased","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onModify","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onClick","Events"));
		result.add(new AtomSyntaxData.Parameter("FormFieldEvent", "onFormat","Events"));
		if(showCategoryEditorInteractivity) {
			result.add(new AtomSyntaxData.Parameter("String", "editorValue", "Editor interactivity"));
			result.add(new AtomSyntaxData.Parameter("ApplyChangesOption", "applyChanges", "Editor interactivity"));
		}
		return result;
	}
	
	/**
	 * Each entry is Java source text for the generated class. The first is a quoted string literal
	 * holding the command keyword. The rest are expressions or statements over fields named "m"
	 * plus the capitalized parameter name (text becomes mText, maxLength becomes mMaxLength).
	 * Renaming a parameter in createFormFieldTextfieldParameters requires the matching field name
	 * here.
	 */
	private static String[] createFormFieldTextfieldGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD TEXTFIELD\"");
		result.addAll(createFormFieldGenerateLinesCommon(true));
		// Textfield-spezifische Attribute:
		result.add("appendProperty(result, true, \"text\", formatLineBreaks(mText))");
		result.add("mWidth == null ? \"\" : \" width=\" + mWidth.toString()");
		result.add("mHeight == null ? \"\" : \" height=\" + mHeight.toString()");
		result.add("appendProperty(result, \"multiline\", mMultiline, false)");
		result.add("appendProperty(result, \"doNotScroll\", mDoNotScroll, false)");
		result.add("appendProperty(result, \"maxLength\", mMaxLength, false)");
		// The alignment is emitted as its enum ordinal, so reordering the AlignmentOption
		// constants changes the generated output.
		result.add("appendProperty(result, \"alignment\", mAlignment == null ? null : mAlignment.ordinal(), false)");
		result.add("appendPropertyFont(result, \"font\", mFont)");
		result.add("appendProperty(result, \"transparent\", mTransparent, false)");
		result.add("appendProperty(result, \"comb\", mComb, false)");
		result.add("appendProperty(result, \"required\", mRequired, false)");
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Must cover the same attributes as createFormFieldTextfieldGenerateLines, starting from the
	 * common set with the editor interactivity flag set to true.
	 */
	private static AtomSyntaxData.Parameter[] createFormFieldTextfieldParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.addAll(createFormFieldParametersCommon(true));
		result.add(new AtomSyntaxData.Parameter("String", "text"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "width", "Position size"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "height", "Position size"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "multiline"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "doNotScroll"));
		result.add(new AtomSyntaxData.Parameter("Integer", "maxLength"));
		result.add(new AtomSyntaxData.Parameter("AlignmentOption", "alignment"));
		result.add(new AtomSyntaxData.Parameter("FontInformation", "font", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "transparent", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "comb"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "required", "Basic"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}
	
	private static String[] createFormFieldCheckboxGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD CHECKBOX\"");
		result.addAll(createFormFieldGenerateLinesCommon(true));
		// Checkbox-spezifische Attribute:
		result.add("appendProperty(result, \"checked\", mChecked, false)");
		result.add("mSize == null ? \"\" : \" size=\" + mSize.toString()");
		result.add("appendProperty(result, \"required\", mRequired, false)");
		return result.toArray(new String[result.size()]);
	}	
	
	/**
	 * Pairs with createFormFieldCheckboxGenerateLines; checked, size and required each have a
	 * matching generate line there.
	 */
	private static AtomSyntaxData.Parameter[] createFormFieldCheckboxParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.addAll(createFormFieldParametersCommon(true));
		result.add(new AtomSyntaxData.Parameter("String", "checked", "Basic"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "size", "Position size"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "required", "Basic"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}	
	
	private static String[] createFormFieldComboboxGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD COMBOBOX\"");
		result.addAll(createFormFieldGenerateLinesCommon(true));
		// Combobox-spezifische Attribute:
		result.add("mWidth == null ? \"\" : \" width=\" + mWidth.toString()");
		result.add("mHeight == null ? \"\" : \" height=\" + mHeight.toString()");
		result.add("appendProperty(result, \"values\", mValues, true)");
		result.add("appendProperty(result, \"defaultValue\", mDefaultValue, true)");
		result.add("appendProperty(result, \"editable\", mEditable, false)");
		result.add("appendPropertyFont(result, \"font\", mFont)");
		result.add("appendProperty(result, \"required\", mRequired, false)");
		return result.toArray(new String[result.size()]);
	}
	
	private static AtomSyntaxData.Parameter[] createFormFieldComboboxParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.addAll(createFormFieldParametersCommon(true));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "width", "Position size"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "height", "Position size"));
		result.add(new AtomSyntaxData.Parameter("String", "values"));
		result.add(new AtomSyntaxData.Parameter("String", "defaultValue"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "editable"));
		result.add(new AtomSyntaxData.Parameter("FontInformation", "font","Appearance"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "required", "Basic"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}	
	
	private static String[] createFormFieldButtonGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD BUTTON\"");
		result.addAll(createFormFieldGenerateLinesCommon(false));		
		// Button-spezifische Attribute:
		result.add("mWidth == null ? \"\" : \" width=\" + mWidth.toString()");
		result.add("mHeight == null ? \"\" : \" height=\" + mHeight.toString()");
		result.add("appendProperty(result, true, \"value\", mValue)");
		result.add("appendProperty(result, \"activeBackgroundColor\", formatColor(mActiveBackgroundColor, \"\"), false)");
		result.add("appendProperty(result, \"activeBorderColor\", formatColor(mActiveBorderColor, \"\"), false)");
		result.add("appendProperty(result, \"activeColor\", formatColor(mActiveColor, \"\"), false)");
		result.add("appendPropertyFont(result, \"font\", mFont)");
		result.add("appendProperty(result, \"transparent\", mTransparent, false)");
		return result.toArray(new String[result.size()]);
	}
	
	private static String[] createFormFieldSignatureGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD SIGNATURE\"");
		result.addAll(createFormFieldGenerateLinesCommon(false));		
		// Signatur-spezifische Attribute:
		result.add("mWidth == null ? \"\" : \" width=\" + mWidth.toString()");
		result.add("mHeight == null ? \"\" : \" height=\" + mHeight.toString()");
		result.add("appendProperty(result, \"transparent\", mTransparent, false)");
		result.add("appendProperty(result, \"reasons\", mReasons, true, true)");
		result.add("appendProperty(result, \"reasonOptional\", mReasonOptional, false)");
		result.add("appendProperty(result, \"required\", mRequired, false)");
		result.add("appendPropertyFont(result, \"font\", mFont)");
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Uses the common set without editor interactivity, matching the false passed in
	 * createFormFieldSignatureGenerateLines.
	 */
	private static AtomSyntaxData.Parameter[] createFormFieldSignatureParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.addAll(createFormFieldParametersCommon(false));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "width", "Position size"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "height", "Position size"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "transparent"));
		result.add(new AtomSyntaxData.Parameter("String[]", "reasons"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "reasonOptional"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "required", "Basic"));
		result.add(new AtomSyntaxData.Parameter("FontInformation", "font", "Appearance"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}
	
	private static AtomSyntaxData.Parameter[] createFormFieldButtonParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.addAll(createFormFieldParametersCommon(false));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "width", "Position size"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "height", "Position size"));
		result.add(new AtomSyntaxData.Parameter("String", "value", "Basic"));
		result.add(new AtomSyntaxData.Parameter("Color", "activeBackgroundColor", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Color", "activeBorderColor", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Color", "activeColor", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("FontInformation", "font", "Appearance"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "transparent", "Appearance"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}	
	
	private static String[] createFormFieldRadiobuttonGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD RADIOBUTTON\"");
		result.addAll(createFormFieldGenerateLinesCommon(true));
		// Radiobutton-spezifische Attribute:
		result.add("appendProperty(result, \"checked\", mChecked, false)");
		result.add("appendProperty(result, \"group\", mGroup, false)");
		result.add("mSize == null ? \"\" : \" size=\" + mSize.toString()");
		result.add("appendProperty(result, \"required\", mRequired, false)");
		return result.toArray(new String[result.size()]);
	}	
	
	private static AtomSyntaxData.Parameter[] createFormFieldRadiobuttonParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.addAll(createFormFieldParametersCommon(true));
		result.add(new AtomSyntaxData.Parameter("String", "checked"));
		result.add(new AtomSyntaxData.Parameter("String", "group"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "size"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "required", "Basic"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}	
	
	/**
	 * START does not use the common form field lines. Its position, anchor, wrap and output format
	 * attributes are listed here directly.
	 */
	private static String[] createFormFieldStartGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORMFIELD START\"");
		result.add("mX == null ? \"\" : \" x=\" + mX.toString()");
		result.add("mY == null ? \"\" : \" y=\" + mY.toString()");
		result.add("isSet(mAnchorX) ? \" AnchorX=\" + mAnchorX.toString() : \"\"");
		result.add("isSet(mAnchorY) ? \" AnchorY=\" + mAnchorY.toString() : \"\"");
		result.add("isSet(mWrap) ? \" Wrap=\" + mWrap.toString() : \"\"");
		result.add("appendProperty(result, \"interactiveInOutputFormat\", mInteractiveInOutputFormat, true)");
		result.add("appendProperty(result, \"bottom\", mBottom, false)");
		// OutputFormat:
		result.add("appendProperty(result, \"breakBefore\", mBreakBefore, false)");
		result.add("appendProperty(result, \"breakAfter\", mBreakAfter, false)");
		result.add("appendProperty(result, \"keepWithNext\", mKeepWithNext, false)");
		result.add("appendProperty(result, \"keepWithPrevious\", mKeepWithPrevious, false)");
		result.add("appendProperty(result, \"minSpace\", mMinSpace, false)");
		result.add("appendProperty(result, \"prevWidows\", mPrevWidows, false)");
		result.add("appendProperty(result, \"spaceAfterResolution\", mSpaceAfterResolution, false)");
		result.add("appendProperty(result, \"spaceBeforeResolution\", mSpaceBeforeResolution, false)");
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Unlike the other form fields, x and y here carry no "Position size" category, so
	 * checkParameterProperties adds no category key for them.
	 */
	private static AtomSyntaxData.Parameter[] createFormFieldStartParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.add(new AtomSyntaxData.Parameter("UnitValue", "x"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "y"));
		result.add(new AtomSyntaxData.Parameter("Anchor.Horizontal", "anchorX"));
		result.add(new AtomSyntaxData.Parameter("Anchor.Vertical", "anchorY"));
		result.add(new AtomSyntaxData.Parameter("ImageProperty.Wrap", "wrap"));
		result.add(new AtomSyntaxData.Parameter("Boolean", "interactiveInOutputFormat"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "bottom"));
		result.add(new AtomSyntaxData.Parameter("BreakType", "breakBefore"));
		result.add(new AtomSyntaxData.Parameter("BreakType", "breakAfter"));		
		result.add(new AtomSyntaxData.Parameter("Boolean", "keepWithPrevious"));		
		result.add(new AtomSyntaxData.Parameter("Boolean", "keepWithNext"));
		result.add(new AtomSyntaxData.Parameter("UnitValue", "minSpace"));
		result.add(new AtomSyntaxData.Parameter("Integer", "prevWidows"));
		result.add(new AtomSyntaxData.Parameter("SpaceResolution", "spaceAfterResolution"));
		result.add(new AtomSyntaxData.Parameter("SpaceResolution", "spaceBeforeResolution"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}
	
	/**
	 * Collects the distinct parameter class names. The TreeSet drops duplicates and keeps them
	 * sorted for the listing printed at the end.
	 */
	private static void listParameterTypes(AtomSyntaxData.Parameter[] params, Set<String> result) {
		for(int i = 0; i < params.length; ++i) {
			result.add(params[i].getParameterClass());
		}
	}
	
	/**
	 * Makes sure every parameter and category of a supported command has a label key. The
	 * class-specific key is checked first, then the shared key. A "TRANSLATE: " placeholder is
	 * added under the shared key only when both are absent, so existing entries are never
	 * overwritten. Example: parameter "x" in category "Position size" of class C checks
	 * "C.Property.x", then "Property.x", and may add "Property.x=TRANSLATE: x" and
	 * "Category.Position size=TRANSLATE: Position size".
	 */
	private static void checkParameterProperties(Properties messages, String className, AtomSyntaxData.Parameter[] params) {
		for(int i = 0; i < params.length; ++i) {
			String parameterName = params[i].getParameterName();
			String exact = className + ".Property." + parameterName;
			if(messages.getProperty(exact) == null) {
				String common = "Property." + parameterName;
				if(messages.getProperty(common) == null) {
					messages.setProperty(common, "TRANSLATE: " + parameterName);
				}
			}
			String categoryName = params[i].getCategory();
			// Parameters with a null category get no category key at all.
			if(categoryName != null) {
				exact = className + ".Category." + categoryName;
				if(messages.getProperty(exact) == null) {
					String common = "Category." + categoryName;
					if(messages.getProperty(common) == null) {
						messages.setProperty(common, "TRANSLATE: " + categoryName);
					}
				}
			}
		}
	}
	
	private static AtomSyntaxData.Parameter[] createFormParameters() {
		ArrayList<AtomSyntaxData.Parameter> result = new ArrayList<AtomSyntaxData.Parameter>();
		result.add(new AtomSyntaxData.Parameter("String", "onLoad"));
		result.add(new AtomSyntaxData.Parameter("String", "onBeforeSave"));
		result.add(new AtomSyntaxData.Parameter("String", "onAfterSave"));
		result.add(new AtomSyntaxData.Parameter("String", "onBeforeClose"));
		result.add(new AtomSyntaxData.Parameter("String", "onBeforePrint"));
		result.add(new AtomSyntaxData.Parameter("String", "onAfterPrint"));
		return result.toArray(new AtomSyntaxData.Parameter[result.size()]);
	}
	
	private static String[] createFormGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".FORM\"");
		result.add("appendProperty(result, \"onLoad\", mOnLoad, true)");
		result.add("appendProperty(result, \"onBeforeSave\", mOnBeforeSave, true)");
		result.add("appendProperty(result, \"onAfterSave\", mOnAfterSave, true)");
		result.add("appendProperty(result, \"onBeforeClose\", mOnBeforeClose, true)");
		result.add("appendProperty(result, \"onBeforePrint\", mOnBeforePrint, true)");
		result.add("appendProperty(result, \"onAfterPrint\", mOnAfterPrint, true)");
		return result.toArray(new String[result.size()]);
	}
	
	private static String[] createOclBarBeginGenerateLines() {
		ArrayList<String> result = new ArrayList<String>();
		result.add("\".OCL BAR BEGIN\"");
		result.add("isSet(mId) ? \" Id=\" + mId : \"\"");
		result.add("if(isSet(mRole)) appendProperty(result, \"Role\", mRole, false)");
		result.add("if(isSet(mDescription)) appendProperty(result, \"description\", formatImgApposString(mDescription), false)");
		result.add("appendProperty(result, \"AnchorX\", mAnchorX)");
		result.add("appendProperty(result, \"AnchorY\", mAnchorY)");
		result.add("appendProperty(result, \"Bottom\", mBottom)");
		result.add("appendProperty(result, \"Wrap\", mWrap)");
		// OutputFormat:
		result.add("appendProperty(result, \"breakBefore\", mBreakBefore)");
		result.add("appendProperty(result, \"breakAfter\", mBreakAfter)");
		result.add("appendProperty(result, \"keepWithNext\", mKeepWithNext)");
		result.add("appendProperty(result, \"keepWithPrevious\", mKeepWithPrevious)");
		result.add("appendProperty(result, \"minSpace\", mMinSpace)");
		result.add("appendProperty(result, \"prevWidows\", mPrevWidows)");
		result.add("appendProperty(result, \"spaceAfterResolution\", mSpaceAfterResolution)");
		result.add("appendProperty(result, \"spaceBeforeResolution\", mSpaceBeforeResolution)");
		return result.toArray(new String[result.size()]);
	}
	
	/**
	 * Properties subclass used for the messages so that keys are enumerated in sorted order, as
	 * described at keys().
	 */
	static class SortedProperties extends Properties {
		
		private static final long serialVersionUID = 3628450185538169009L;
		
		private SortedProperties() {}
		
		/**
		 * Returns a snapshot of the keys in natural order, so callers that enumerate through
		 * keys() see them sorted rather than in hash order. Every key here is a String; a mix of
		 * key types would make the TreeSet throw ClassCastException. Keys added after the call do
		 * not show up in the returned enumeration.
		 */
		@Override
		public synchronized Enumeration keys() {
			TreeSet sortedKeys = new TreeSet();
			Enumeration keys = super.keys();
			while(keys.hasMoreElements()) {
				sortedKeys.add(keys.nextElement());
			}
			final Iterator sortedIterator = sortedKeys.iterator();
			return new Enumeration() {
				public boolean hasMoreElements() {
					return sortedIterator.hasNext();
				}
				public Object nextElement() {
					return sortedIterator.next();
				}
			};
		}
	}
}
