package de.dorrevia.mtext.format.render;

import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * interface for processing pipeline elements that are "proxied" document handlers.
 */
public interface ProxiedDocumentHandler extends IFDocumentHandler
{
	/**
	 * Accessor pair for the CommonDocumentHandler linked to this pipeline element.
	 */
	public CommonDocumentHandler getParent();
	
	public void setParent(CommonDocumentHandler handler);
}
