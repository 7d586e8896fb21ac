package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.attachment.AttachmentContext;

/**
 * The context handed to an attachment service: whether the section the attachment lies in has
 * page headers and footers.
 */
public class AttachmentContextImpl implements AttachmentContext
{
	private final HeaderFooterContainer mHeaderFooter;

	/**
	 * @param headerFooter the headers and footers of the attachment's section, may be null
	 */
	public AttachmentContextImpl(HeaderFooterContainer headerFooter)
	{
		mHeaderFooter = headerFooter;
	}

	public boolean isPageHeaderSet()
	{
		return mHeaderFooter != null && mHeaderFooter.isHeaderSet();
	}

	public boolean isPageFooterSet()
	{
		return mHeaderFooter != null && mHeaderFooter.isFooterSet();
	}
}
