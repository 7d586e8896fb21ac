/*
 * Control element carrying a target id, held by TargetControlElement, and a page id, plus a
 * free-text comment.
 */
package de.dorrevia.moms.controljob.model;

public class PageReference extends TargetControlElement
{
	private static final long serialVersionUID = 1L;
	
	private String pageId = null;
	private String comment;
	
	public PageReference()
	{
	}
	
	/**
	 * Passes a null target id.
	 */
	public PageReference(String pageId)
	{
		this(null, pageId);
	}
	
	public PageReference(String targetId, String pageId)
	{
		super(targetId);
		this.pageId = pageId;
	}
	
	public String getPageId()
	{
		return pageId;
	}

	public void setPageId(String pageId)
	{
		this.pageId = pageId;
	}

	/**
	 * Copies only the target id and page id; the clone's comment is null.
	 */
	@Override
	public ControlElement cloneElement()
	{
		return new PageReference(getTargetId(), pageId);
	}

	@Override
	public String toString()
	{
		return "PageReference id=" + pageId;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}
}
