package de.dorrevia.moms.configuration.extension.stack.supplement;

import de.dorrevia.moms.configuration.extension.api.event.EventExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Supplement extension configuration object.
 * It contains the definition of how supplement can/should be placed onto the document.
 *
 */
public class SupplementExtensionConfiguration extends EventExtensionConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The insert rule mode
	 * 
	 * @see InsertRuleMode
	 * 
	 */
	public static enum InsertRuleMode { INSERT_MODE, INSERT_RULE, INSERT_RULE_RUNTIME_PARAMETER };
	
	/**
	 * Stored by constant name like the other enums, so renaming a position breaks configurations
	 * saved with it.
	 */
	public static enum DocumentPosition { FIRST_DOCUMENT_OF_COLLECTION, FIRST_DOCUMENT_OF_GROUP, EACH_DOCUMENT, LAST_DOCUMENT_OF_GROUP, LAST_DOCUMENT_OF_COLLECTION }; 
	
	/**
	 * The insert rule mode
	 * @see InsertRuleMode
	 */
	private InsertRuleMode insertRuleMode;
	
	/**
	 * The insert mode
	 * @see InsertMode
	 */
	private InsertMode insertMode;
	
	/**
	 * Can be a name of a runtime parameter or an insert rule
	 */
	private String insertRuleOrRuntimeParameterName;
	
	/**
	 * True if it should calculate additional sheet count, otherwise false
	 */
	private boolean calculateAdditionalSheetCount = true;
	
	/**
	 * The list of supplements
	 */
	private List<SupplementConfiguration> supplements = new ArrayList<SupplementConfiguration>();
	
	/**
	 * allow fix page position shift
	 */
	private boolean allowFixPagePositionShift;
	
	/**
	 * The document position for supplement or group of supplements
	 */
	private DocumentPosition documentPosition;
	
	/**
	 * The name of the group of supplement to place
	 */
	private String groupName;

	/**
	 * Gets the insert rule mode
	 * @return the insertRuleMode
	 * 
	 * @see InsertRuleMode
	 */
	public InsertRuleMode getInsertRuleMode ()
	{
		// Null until set; nothing in this class derives it from the other fields.
		return insertRuleMode;
	}

	/**
	 * Sets the insert rule mode
	 * @param insertRuleMode the insertRuleMode to set
	 * 
	 * @see InsertRuleMode
	 */
	public void setInsertRuleMode ( InsertRuleMode insertRuleMode )
	{
		this.insertRuleMode = insertRuleMode;
	}
	
	/**
	 * Gets the insert mode
	 * @return the insertMode
	 * 
	 * @see InsertMode
	 */
	public InsertMode getInsertMode ()
	{
		return insertMode;
	}

	/**
	 * Sets the insert mode
	 * @param insertMode the insertMode to set
	 * 
	 * @see InsertMode
	 */
	public void setInsertMode ( InsertMode insertMode )
	{
		this.insertMode = insertMode;
	}

	/**
	 * Gets list of supplements
	 * @return the supplements
	 */
	public List<SupplementConfiguration> getSupplements ()
	{
		// Returns the field itself, not a copy. The lookup methods below search it in list order,
		// so with duplicate names the first entry wins.
		return supplements;
	}

	/**
	 * Gets the insert Rule or runtime parameter name
	 * Depends on insertRule mode this can be an Insert Rule name or a runtime parameter name
	 * @return The insert Rule or runtime parameter name
	 */
	public String getInsertRuleOrRuntimeParameterName ()
	{
		return insertRuleOrRuntimeParameterName;
	}
	
	/**
	 * Sets the insert Rule or runtime parameter name
	 * @param insertRuleOrRuntimeParameterName The insert Rule or runtime parameter name
	 */
	public void setInsertRuleOrRuntimeParameterName ( String insertRuleOrRuntimeParameterName )
	{
		this.insertRuleOrRuntimeParameterName = insertRuleOrRuntimeParameterName;
	}

	/**
	 * Find a configured supplement by a comparison of the configuration object
	 * @param supplement The configured supplement to find
	 * @return The corresponding SupplementConfiguration object or null if not found
	 */
	public SupplementConfiguration getSupplement ( SupplementConfiguration supplement )
	{
		// indexOf uses SupplementConfiguration.equals, which compares names only. The result is
		// therefore the stored instance with that name, not necessarily the argument, and new
		// SupplementConfiguration("A") works as a probe for "A".
		int i = this.supplements.indexOf( supplement );
		return i == -1 ? null : this.supplements.get( i );
	}
	
	/**
	 * Find a configured supplement by a comparison of the supplement name
	 * @param supplementName The configured supplement to find
	 * @return The corresponding SupplementConfiguration object or null if not found
	 */
	public SupplementConfiguration getSupplementByName ( String supplementName )
	{
		// Linear scan in list order that returns the first supplement whose name equals the given
		// one, or null when none matches.
		Iterator<SupplementConfiguration> it = this.supplements.iterator();
		while ( it.hasNext() )
		{
			SupplementConfiguration sc = it.next();
			if ( sc.getName().equals( supplementName ) )
				return sc;
		}
		return null;
	}
	
	/**
	 * Gets a string array of all configured supplement names.
	 * @return String array of all configured supplement names
	 */
	public String[] getSupplementNames ()
	{
		return SupplementExtensionConfiguration.getSupplementNames(this.supplements);
	}

	/**
	 * Gets a string array of all configured supplement names.
	 * @param supplements The supplement configuration list
	 * @return String array of all configured supplement names
	 */
	public static String[] getSupplementNames ( List<SupplementConfiguration> supplements )
	{
		// The array keeps list order and length; an empty list gives an empty array, and a null
		// name is copied as null.
		String[] supplementNames = new String[supplements.size()];
		for ( int i = 0; i < supplementNames.length; i++ )
		{
			supplementNames[i] = supplements.get(i).getName();
		}
		return supplementNames;
	}
	
	/**
	 * Gets a string array of the resource names (or names, if no resource name is set) of all configured supplements.
	 * @param supplements The supplement configuration list
	 * @return String array of all configured supplement resource names
	 */
	public static String[] getSupplementResourceNames ( List<SupplementConfiguration> supplements )
	{
		// Same order as the list, with each slot falling back to the name. Example: supplement A
		// with no resource name and supplement B with resource name R give [A, R].
		String[] supplementResourceNames = new String[supplements.size()];
		for ( int i = 0; i < supplementResourceNames.length; i++ )
		{
			supplementResourceNames[i] = supplements.get(i).getResourceNameOrName();
		}
		return supplementResourceNames;
	
	}
	
	/**
	 * Returns if it should calculate additional sheet count.
	 * @return true if it should calculate additional sheet count, otherwise false
	 */
	public boolean isCalculateAdditionalSheetCount ()
	{
		// This flag defaults to true, unlike the other flags in this class, which start false.
		return calculateAdditionalSheetCount;
	}

	/**
	 * Sets if it should calculate additional sheet count.
	 * @param calculatedAdditionalSheetCount The calculate additional sheet count flag
	 */
	public void setCalculateAdditionalSheetCount ( boolean calculatedAdditionalSheetCount )
	{
		this.calculateAdditionalSheetCount = calculatedAdditionalSheetCount;
	}

	/**
	 * Returns if the page positions are allowed to shift while insert a supplement
	 * @return The allow fix page position shift flag
	 */
	public boolean isAllowFixPagePositionShift() 
	{
		return allowFixPagePositionShift;
	}

	/**
	 * Sets if the page positions are allowed to shift while insert a supplement
	 * @param allowFixPagePositionShift The allow fix page position shift flag
	 */
	public void setAllowFixPagePositionShift(boolean allowFixPagePositionShift) 
	{
		this.allowFixPagePositionShift = allowFixPagePositionShift;
	}
	

	public Map<ResourceScope, Set<String>> getScopesOfResources() {
	    // The scopes come from ResourceScopeExtensionConfiguration and do not depend on any field
	    // of this configuration.
	    return ResourceScopeExtensionConfiguration.getStackMcjScope();
	}
	
	/**
	 * Gets the document position for this supplement definition
	 * @return The document position
	 * 
	 * @see DocumentPosition
	 */
	public DocumentPosition getDocumentPosition() 
	{
		return documentPosition;
	}

	/**
	 * Sets the document position for this supplement definition
	 * @param documentPosition The document position
	 * 
	 * @see DocumentPosition
	 */
	public void setDocumentPosition(DocumentPosition documentPosition) 
	{
		this.documentPosition = documentPosition;
	}

	/**
	 * Gets the name of the group of supplement to place
	 * @return The name of the group of supplement to place
	 */
	public String getGroupName() 
	{
		return groupName;
	}

	/**
	 * Sets the name of the group of supplement to place
	 * @param groupName The name of the group of supplement to place
	 * 
	 */
	public void setGroupName(String groupName) 
	{
		this.groupName = groupName;
	}
}
