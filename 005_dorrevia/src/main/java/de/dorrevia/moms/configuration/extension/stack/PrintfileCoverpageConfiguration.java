/*
 * Configures a print file coverpage: a start page template with a repeat count, an optional end
 * page template with its own count, a position and a list of placeholder parameters. Each count is
 * given either as a constant or as a named runtime parameter. The position drives getEventsToCall,
 * and the placeholders drive both getDocumentParametersToSelect and the print-file count check, so
 * changing how placeholders are added changes what gets selected. canRunParallel and the pass
 * queries return fixed values. Defaults are a URL template name type, constant repeat counts,
 * position NONE and an empty placeholder list.
 */
package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.configuration.util.TwosidedMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PrintfileCoverpageConfiguration implements PageTemplateNameTypeConfiguration,
		Serializable {

	private static final long serialVersionUID = 1L;
	private String pageTemplateName;
	private PageTemplateNameType pageTemplateNameType = PageTemplateNameType.URL;
	private int pageRepeatCount;
	private String pageRepeatCountName;
	/**
	 * Both repeat count types default to CONSTANT, so toString shows the numeric counts until a
	 * type is switched to RUNTIME_PARAMETER.
	 */
	private RepeatCountType pageRepeatCountType = RepeatCountType.CONSTANT;
	private String endPageTemplateName;
	private int endPageRepeatCount;
	private String endPageRepeatCountName;
	private RepeatCountType endPageRepeatCountType = RepeatCountType.CONSTANT;
	/**
	 * In this class the flag is only stored and printed by toString.
	 */
	private boolean isRepeatCountInizialied = false;

	/**
	 * Protected, so subclasses can set the position directly without the setter.
	 */
	protected Position position = Position.NONE;
	private List<PlaceHolderParameter> placeHolderParameters = new ArrayList<PlaceHolderParameter>();
	private String pageGroupName;

	public enum RepeatCountType {
		CONSTANT, RUNTIME_PARAMETER
	}

	public enum Position {
		NONE, START, END, START_END
	}

	/**
	 * Parallel arrays in the same order pair each Position with a string of its name.
	 */
	public static TwosidedMap<Position, String> positions = new TwosidedMap<Position, String>(
			new Position[] { Position.NONE, Position.START, Position.END,
					Position.START_END }, new String[] { "NONE", "START",
					"END", "START_END" });
	
    @Override
	public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("pageTemplateName: " + this.pageTemplateName).append(", pageTemplateNameType: " + this.pageTemplateNameType);
        sb.append(", isRepeatCountInitialized: ").append(this.isRepeatCountInizialied);
        // Prints the count name for RUNTIME_PARAMETER and the numeric count otherwise, including
        // when the type is null.
        if (this.pageRepeatCountType != null && RepeatCountType.RUNTIME_PARAMETER.equals(this.pageRepeatCountType)) {
        	sb.append(", pageRepeatCountName: " + this.pageRepeatCountName);        	
        } else {
        	sb.append(", pageRepeatCount: " + this.pageRepeatCount);        	
        }
        
        // The end template appears only when set, but an end count is printed either way.
        if (this.endPageTemplateName != null) {
        	sb.append(", endPageTemplateName: " + this.endPageTemplateName);
        }
        
        if (this.endPageRepeatCountType != null && this.endPageRepeatCountType.equals(RepeatCountType.RUNTIME_PARAMETER)) {
           	sb.append(", endPageRepeatCountName: " + this.endPageRepeatCountName);
        } else {
           	sb.append(", endPageRepeatCount: " + this.endPageRepeatCount);
        }
        
        sb.append(", position: " + this.position);
        sb.append(", pageGroupName: " + this.pageGroupName);
        sb.append(", placeHolderParameters: " + this.placeHolderParameters);
        return sb.toString();
	}

	public String getPageTemplateName() {
		return this.pageTemplateName;
	}

	public Position getPosition() {
		return this.position;
	}

	/**
	 * Returns the live list, so changes made by the caller affect the placeholder queries below.
	 */
	public List<PlaceHolderParameter> getPlaceHolderParameters() {
		return this.placeHolderParameters;
	}

	public void setPageTemplateName(String pageTemplateName) {
		this.pageTemplateName = pageTemplateName;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public void addPlaceHolderParameter(
			PlaceHolderParameter placeHolderParameter) {
		// Appends without checks, so duplicates are kept in insertion order.
		this.placeHolderParameters.add(placeHolderParameter);
	}

	public boolean doPlaceHolderParametersContainPrintfileDocumentOrSheetCount() {
		// Checks the value of every placeholder, whatever its type, against the print-file sheet
		// and document count names ignoring case, and stops at the first match; a null value never
		// matches because equalsIgnoreCase returns false for null.
		for (PlaceHolderParameter placeHolderParameter : this.placeHolderParameters) {
			if (PlaceHolderParameter.STACK_PARAMETER_PRINTFILE_SHEET_COUNT
					.equalsIgnoreCase(placeHolderParameter
							.getParameterNameOrValue())
					|| PlaceHolderParameter.STACK_PARAMETER_PRINTFILE_DOCUMENT_COUNT
							.equalsIgnoreCase(placeHolderParameter
									.getParameterNameOrValue())) {
				return true;
			}
		}
		return false;
	}

	public int[] getEventsToCall() {
		// Any position other than NONE, including null, yields the fixed pair 3 and 2.
		if (Position.NONE.equals(this.position)) {
			return new int[0];
		}
		return new int[] { 3, 2 };
	}

	public int[] mergeEventTypesToCall(int[] eventTypes1, int[] eventTypes2) {

		// Returns the union of both arrays without duplicates and uses no instance state. Example:
		// {3, 2} and {2, 7} give three values in the set's iteration order. A null array throws
		// NullPointerException.
		Set<Integer> eventTypesSet = new HashSet<Integer>();
		for (int i = 0; i < eventTypes1.length; i++) {
			eventTypesSet.add(eventTypes1[i]);
		}
		for (int i = 0; i < eventTypes2.length; i++) {
			eventTypesSet.add(eventTypes2[i]);
		}
		Integer[] eventTypesIntegers = eventTypesSet.toArray(new Integer[0]);
		int[] eventTypes = new int[eventTypesIntegers.length];
		for (int i = 0; i < eventTypesIntegers.length; i++) {
			eventTypes[i] = eventTypesIntegers[i];
		}
		return eventTypes;
	}

	public boolean canRunParallel() {
		// This and the two pass queries below return constants and ignore the configured fields.
		return true;
	}

	public boolean executeInNewPass() {
		return false;
	}

	public boolean executeNextExtensionInNewPass() {
		return false;
	}

	public List<String> getDocumentParametersToSelect() {
		List<String> documentParametersToSelect = new ArrayList<String>();

		// Document parameters are added by name, keeping duplicates and list order; a stack
		// parameter adds KW_SPLIT_SHEETS only when its value is PRINTFILE_SHEET_COUNT written in
		// any case. Example: DOCUMENT_PARAMETER X followed by that stack parameter gives [X,
		// KW_SPLIT_SHEETS], and constants and runtime parameters add nothing.
		for (PlaceHolderParameter placeHolderParameter : getPlaceHolderParameters()) {
			if (placeHolderParameter.getParameterType() == PlaceHolderParameter.Type.DOCUMENT_PARAMETER) {
				documentParametersToSelect.add(placeHolderParameter
						.getParameterNameOrValue());

			} else if (placeHolderParameter.getParameterType() == PlaceHolderParameter.Type.STACK_PARAMETER) {
				if (PlaceHolderParameter.STACK_PARAMETER_PRINTFILE_SHEET_COUNT
						.equalsIgnoreCase(placeHolderParameter
								.getParameterNameOrValue())) {
					documentParametersToSelect
							.add("KW_SPLIT_SHEETS");
				}
			}

		}
		return documentParametersToSelect;
	}

	public String getEndPageTemplateName() {
		return endPageTemplateName;
	}

	public void setEndPageTemplateName(String endPageTemplateName) {
		this.endPageTemplateName = endPageTemplateName;
	}

	public int getPageRepeatCount() {
		return this.pageRepeatCount;
	}

	public void setPageRepeatCount(int pageRepeatCount) {
		// Negative counts are clamped to zero, so -3 is stored as 0.
		this.pageRepeatCount = pageRepeatCount < 0 ? 0 : pageRepeatCount;
	}

	public PageTemplateNameType getPageTemplateNameType() {
		return pageTemplateNameType;
	}

	public void setPageTemplateNameType(
			PageTemplateNameType pageTemplateNameType) {
		this.pageTemplateNameType = pageTemplateNameType;
	}

	public String getPageGroupName() {
		return pageGroupName;
	}

	public void setPageGroupName(String pageGroupName) {
		this.pageGroupName = pageGroupName;
	}

	/**
	 * @return the pageRepeatCountName
	 */
	public String getPageRepeatCountName() {
		return pageRepeatCountName;
	}

	/**
	 * @param pageRepeatCountName
	 *            the pageRepeatCountName to set
	 */
	public void setPageRepeatCountName(String pageRepeatCountName) {
		this.pageRepeatCountName = pageRepeatCountName;
	}

	/**
	 * @return the pageRepeatCountType
	 */
	public RepeatCountType getPageRepeatCountType() {
		return pageRepeatCountType;
	}

	/**
	 * @param pageRepeatCountType
	 *            the pageRepeatCountType to set
	 */
	public void setPageRepeatCountType(RepeatCountType pageRepeatCountType) {
		this.pageRepeatCountType = pageRepeatCountType;
	}

	/**
	 * @return the endPageRepeatCount
	 */
	public int getEndPageRepeatCount() {
		return endPageRepeatCount;
	}

	/**
	 * @param endPageRepeatCount
	 *            the endPageRepeatCount to set
	 */
	public void setEndPageRepeatCount(int endPageRepeatCount) {
		// Unlike setPageRepeatCount, a negative value is stored unchanged.
		this.endPageRepeatCount = endPageRepeatCount;
	}

	/**
	 * @return the endPageRepeatCountName
	 */
	public String getEndPageRepeatCountName() {
		return endPageRepeatCountName;
	}

	/**
	 * @param endPageRepeatCountName
	 *            the endPageRepeatCountName to set
	 */
	public void setEndPageRepeatCountName(String endPageRepeatCountName) {
		this.endPageRepeatCountName = endPageRepeatCountName;
	}

	/**
	 * @return the endPageRepeatCountType
	 */
	public RepeatCountType getEndPageRepeatCountType() {
		return endPageRepeatCountType;
	}

	/**
	 * @param endPageRepeatCountType
	 *            the endPageRepeatCountType to set
	 */
	public void setEndPageRepeatCountType(RepeatCountType endPageRepeatCountType) {
		this.endPageRepeatCountType = endPageRepeatCountType;
	}

	/**
	 * @return the isRepeatCountInizialied
	 */
	public boolean isRepeatCountInizialied() {
		return isRepeatCountInizialied;
	}

	/**
	 * @param isRepeatCountInizialied
	 *            the isRepeatCountInizialied to set
	 */
	public void setRepeatCountInizialied(boolean isRepeatCountInizialied) {
		this.isRepeatCountInizialied = isRepeatCountInizialied;
	}

}
