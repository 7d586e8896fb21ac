/*
 * Metadata parameters plus a page group name, which the inherited toString does not print.
 */
package de.dorrevia.moms.controljob.model;

public class PageGroupMetadata extends Metadata
{
	private static final long serialVersionUID = 1L;

	private String pageGroupName;

	public String getPageGroupName()
	{
		return pageGroupName;
	}

	public void setPageGroupName(String pageGroupName)
	{
		this.pageGroupName = pageGroupName;
	}
}
