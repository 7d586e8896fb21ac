package de.dorrevia.moms.configuration.extension.stack;

/**
 * Interface for page template configuration when page template name type can be Runtime-Parameter 
 *
 */
public interface PageTemplateNameTypeConfiguration {
		
	public void setPageTemplateNameType(PageTemplateNameType pageTemplateNameType);
	
	public PageTemplateNameType getPageTemplateNameType();
	
	public void setPageTemplateName(String pageTemplateName);
	
	public String getPageTemplateName();	
	
	/**
	 * Implementations choose their own default. PrintfileCoverpageConfiguration starts at URL.
	 */
	public enum PageTemplateNameType {
		URL, RUNTIME_PARAMETER
	}

}
