package de.dorrevia.moms.configuration.extension.stack.supplement;

import de.dorrevia.moms.configuration.extension.stack.PlaceHolderParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One supplement definition, identified by its name alone: equals and hashCode look only at the
 * name, so two instances with the same name but different settings count as the same supplement.
 */
public class SupplementConfiguration implements Serializable
{
	/**
	 * Kept fixed so stored instances stay readable after compatible field changes; change it only
	 * when old serialized forms must be rejected.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * The name type of the supplement.
	 * @see SupplementConfiguration#setSupplementNameType(SupplementNameType)
	 * 
	 */
	public static enum SupplementNameType {URL, RESORUCE_NAME};
	
	/**
	 * The way the analysis result of the supplement should be cached
	 * 
	 * @see AnalysisResultCacheMode
	 * 
	 */
	public static enum AnalysisResultCacheMode { DONT_CHACHE_ANALYSE_EACH_TIME, ANALYSE_ONE_TIME_AND_CACHE,
												 /**
												  * Java serialization writes enum constants by name,
												  * so reordering these is harmless but renaming or
												  * removing one makes stored configurations that use
												  * it unreadable.
												  */
												 ANALYSE_AND_CACHE_PER_URL_OR_RESOURCE_NAME };	
	
	
	/**
	 * Supplement file type
	 */
	public static enum SupplementFileType
	{
		/**
		 * The by-name rule applies here too: new file types can be added, but renaming a constant
		 * breaks configurations already stored with it.
		 */
		MTX, MFD, TIFF, PDF, MTXZ, AFP, PCL;		
	}
	
	/**
	 * Simplex or Duplex mode
	 */
	public static enum DuplexMode
	{
		SIMPLEX, DUPLEX; 
	}
	
	/**
	 * The unique name of this supplement definition
	 */
	private String name;
	
	/**
	 * Resource name for this supplement 
	 */
	private String resourceName;
	
	/**
	 * The list of parameters (runtime or static) which are used inside the supplement definition.
	 * 
	 * This list should contain the parameter necessary for the static or runtime values used inside
	 * a supplement definition.
	 * 
	 * @see PlaceHolderParameter
	 * 
	 */
	private List<PlaceHolderParameter> placeHolderParameters = new ArrayList<PlaceHolderParameter>();
	
	
	/**
	 * The name type of the supplement.
	 * 
	 * @see SupplementNameType
	 * 
	 */
	private SupplementNameType supplementNameType;
	
	
	/**
	 * If the URL or resource name is a runtime parameter name or static value
	 */
	private boolean supplementNameIsRuntimeParameterName;
	
	/**
	 * The way the analysis result of the supplement should be cached
	 * 
	 * @see AnalysisResultCacheMode
	 * 
	 */
	private AnalysisResultCacheMode analysisResultCacheMode;
	
	/**
	 * The supplement file type
	 */
	private SupplementFileType supplementFileType;
	
	/**
	 * Simplex or Duplex mode
	 */
	private DuplexMode duplexMode;
	
	/**
	 * The destination of the supplement
	 */
	private String destination;
	
	/**
	 * If it is allowed to overwrite the paper source of the supplement on runtime
	 */
	private boolean allowOverwritePaperSource;
	
	/**
	 * If it is allowed to overwrite the output tray of the supplement on runtime
	 */
	private boolean allowOverwriteOutputTray;
	
	/**
	 * If it is allowed to overwrite the turn over edge of the supplement on the runtime
	 */
	private boolean isAllowOverwriteTurnOverEdge;
	
	/**
	 * Paper source of the supplement
	 */
	private String paperSource;	
	
	/**
	 * If not null the defined pageGroup for this supplement will be selected.
	 */
	private String pageGroupName;
	
	/**
	 * Constructor
	 * 
	 * @param name The sub name of this configuration
	 */
	public SupplementConfiguration ( String name )
	{
		// Only the name is set here. Name type, cache mode, file type, duplex mode and the strings
		// stay null and the flags false until their setters run, and the placeholder list starts
		// empty.
		this.name = name;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString ()
	{
		// Shows just the name, so the object can be listed directly by name.
		return this.name;
	}
	
	/**
	 * Gets the name of this configuration object.
	 * 
	 * @return The unique configuration name
	 */
	public String getName ()
	{
		return this.name;
	}
	
	/**
	 * Gets the list of parameters (runtime or static) which is used inside the supplement definition.
	 * 
	 * @return The parameters configuration list
	 */
	public List<PlaceHolderParameter> getPlaceHolderParameters ()
	{
		// Returns the field itself, not a copy, so adding or removing through the result changes
		// this configuration.
		return placeHolderParameters;
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals ( Object obj )
	{
		// Compares names only, so list lookups such as indexOf and contains find a stored
		// supplement from any instance carrying the same name.
		if ( obj instanceof SupplementConfiguration && this.name != null )
		{
			return this.name.equals( ((SupplementConfiguration)obj).name );
		}
		return false;
	}
	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode ()
	{
		// Must stay consistent with equals, so it hashes the name alone and gives 0 for a null
		// name.
		return this.name == null ? 0 : this.name.hashCode();
	}
		
	/**
	 * Gets the name type of the supplement like URL or resource name.
	 * @return the supplementNameType
	 */
	public SupplementNameType getSupplementNameType ()
	{
		return supplementNameType;
	}

	/**
	 * Sets the name type of the supplement like URL or resource name.
	 * @param supplementNameType the supplementNameType to set
	 */
	public void setSupplementNameType ( SupplementNameType supplementNameType )
	{
		this.supplementNameType = supplementNameType;
	}

	/**
	 * Gets if the supplement name (url, resource-name) is the name of an runtime parameter or a static name/value.
	 * @return true for the name is a runtime parameter name, otherwise false
	 */
	public boolean isSupplementNameIsRuntimeParameterName ()
	{
		// Decides how the URL or resource name is read: true means it names a runtime parameter
		// whose value is used, false means it is the value itself.
		return supplementNameIsRuntimeParameterName;
	}

	/**
	 * Sets if the supplement name (url, resource-name) is the name of an runtime parameter or a static name/value.
	 * @param supplementNameIsRuntimeParameterName true for the name is a runtime parameter name, otherwise false
	 */
	public void setSupplementNameIsRuntimeParameterName ( boolean supplementNameIsRuntimeParameterName )
	{
		this.supplementNameIsRuntimeParameterName = supplementNameIsRuntimeParameterName;
	}

	/**
	 * Gets the way the analysis result of the supplement should be cached.
	 * @return the way the analysis result of the supplement should be cached
	 * 
	 * @see AnalysisResultCacheMode
	 */
	public AnalysisResultCacheMode getAnalysisResultCacheMode ()
	{
		return analysisResultCacheMode;
	}

	/**
	 * Sets the way the analysis result of the supplement should be cached.
	 * @param cacheAnalysisResultMode the way the analysis result of the supplement should be cached
	 * 
	 * @see AnalysisResultCacheMode
	 */
	public void setAnalysisResultCacheMode ( AnalysisResultCacheMode cacheAnalysisResultMode )
	{
		this.analysisResultCacheMode = cacheAnalysisResultMode;
	}
	
	
	/**
	 * Gets the supplement file type
	 * @return The supplement file type
	 */
	public SupplementFileType getSupplementFileType ()
	{
		return supplementFileType;
	}

	/**
	 * Sets the supplement file type
	 * @param supplementFileType The supplement file type
	 */
	public void setSupplementFileType ( SupplementFileType supplementFileType )
	{
		this.supplementFileType = supplementFileType;
	}

	/**
	 * Gets the duplex mode of the supplement
	 * @return The duplex mode of the supplement
	 * 
	 * @see DuplexMode
	 */
	public DuplexMode getDuplexMode ()
	{
		return duplexMode;
	}

	/**
	 * Sets the duplex mode of the supplement
	 * @param duplexMode The duplex mode of the supplement
	 * 
	 * @see DuplexMode
	 */
	public void setDuplexMode ( DuplexMode duplexMode )
	{
		this.duplexMode = duplexMode;
	}
	
	/**
	 * Gets the destination of the supplement
	 * @return The destination of the supplement
	 */
	public String getDestination ()
	{
		return destination;
	}

	/**
	 * Sets the destination of the supplement
	 * @param destination The destination of the supplement
	 */
	public void setDestination ( String destination )
	{
		this.destination = destination;
	}

	/**
	 * Gets the resource name for the supplement.
	 * @return The supplement resource name
	 */
	public String getResourceName ()
	{
		return resourceName;
	}

	/**
	 * Sets the resource name for the supplement.
	 * @param supplementResourceName The supplement resource name
	 */
	public void setResourceName ( String supplementResourceName )
	{
		this.resourceName = supplementResourceName;
	}

	/**
	 * Get the name of the resource, or the supplement name itself if no resource name is set.
	 * @return The resource name or supplement name
	 */
	public String getResourceNameOrName ()
	{		
		// Only null triggers the fallback; an empty resource name is returned as is. Example: name
		// "A" with no resource name gives "A", and with resource name "B" it gives "B".
		return resourceName == null ? name : resourceName;
	}
	
	

	/**
	 * Gets whether it is allowed to overwrite the paper source of the supplement on runtime for this parameter
	 * @return If the paper source can be overwritten on runtime for this parameter
	 */
	public boolean isAllowOverwritePaperSource ()
	{
		return allowOverwritePaperSource;
	}

	/**
	 * Sets whether it is allowed to overwrite the paper source of the supplement on runtime for this parameter
	 * @param allowOverwritePaperSource Flag whether the paper source can be overwritten on runtime for this parameter
	 */
	public void setAllowOverwritePaperSource ( boolean allowOverwritePaperSource )
	{
		this.allowOverwritePaperSource = allowOverwritePaperSource;
	}

	/**
	 * Gets whether it is allowed to overwrite the output tray of the supplement on runtime
	 * @return If the output tray can be overwritten on runtime for this parameter
	 */
	public boolean isAllowOverwriteOutputTray ()
	{
		return allowOverwriteOutputTray;
	}

	/**
	 * Sets whether it is allowed to overwrite the output tray of the supplement on runtime
	 * @param allowOverwriteOutputTray Flag whether the output tray can be overwritten on runtime for this parameter
	 */
	public void setAllowOverwriteOutputTray ( boolean allowOverwriteOutputTray )
	{
		this.allowOverwriteOutputTray = allowOverwriteOutputTray;
	}

	/**
	 * Gets whether it is allowed to overwrite the turn over edge of the supplement on runtime for this parameter
	 * @return If the turn over edge can be overwritten on runtime for this parameter
	 */
	public boolean isAllowOverwriteTurnOverEdge ()
	{
		return isAllowOverwriteTurnOverEdge;
	}

	/**
	 * Sets whether it is allowed to overwrite the turn over edge of the supplement on runtime for this parameter
	 * @param allowOverwriteTurnOverEdge Flag whether the turn over edge can be overwritten on runtime for this parameter
	 */
	public void setAllowOverwriteTurnOverEdge ( boolean allowOverwriteTurnOverEdge )
	{
		this.isAllowOverwriteTurnOverEdge = allowOverwriteTurnOverEdge;
	}

	/**
	 * Gets the paper source reference key of the supplement
	 * @return The paper source reference key of the supplement
	 */
	public String getPaperSource ()
	{
		return paperSource;
	}

	/**
	 * Sets the paper source reference key of the supplement
	 * @param paperSource The paper source reference key
	 */
	public void setPaperSource ( String paperSource )
	{
		this.paperSource = paperSource;
	}

	/**
	 * Null leaves page group selection off; any other value selects that page group for this
	 * supplement.
	 */
	public void setPageGroupName(String pageGroupName) 
	{
		this.pageGroupName = pageGroupName;
	}

	public String getPageGroupName() 
	{
		return pageGroupName;
	}
	
	
}
