/*
 * Finds header, watermark and footer instances for the pages on either side of a page break. It
 * looks up the section or table at a document position for each requested header type. For each
 * type it takes the instance for the page number, or falls back to the first instance. Page
 * header, page footer and watermark instances are copied to the document position; table header
 * and footer instances are returned as they are. Each method returns null when it finds nothing,
 * so a result always carries at least one instance.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.model.AbstractTableHeaderFooterInstance;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.PageFooter;
import de.dorrevia.mtext.editor.model.PageFooterInstance;
import de.dorrevia.mtext.editor.model.PageHeader;
import de.dorrevia.mtext.editor.model.PageHeaderInstance;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.Watermark;
import de.dorrevia.mtext.editor.model.WatermarkInstance;

import java.awt.Point;

public class EditorViewPageBreakListener implements PageBreakListener {
	
	private final Document mDocument;
	
	public EditorViewPageBreakListener(Document document) {
		mDocument = document;
	}
	
	@Override
	public PageBreakResult afterPageBreak(int pageNumber, int documentPos, int nextPageStartSectionPosition, boolean sendEvent, Point nextPageSizeOverride, HeaderType... requestedHeaderTypes) {
		// The section is located by where the next page starts. Without a section the method
		// returns null before any type is examined, so a table header is not looked up either.
		DocumentSection section = mDocument.getSectionAtPosition(nextPageStartSectionPosition);
		if(section == null) {
			return null;
		}
		WatermarkInstance watermarkInstance = null;
		PageHeaderInstance headerInstance = null;
		AbstractTableHeaderFooterInstance tableHeaderInstance = null;
		// Types other than HEADER, WATERMARK and TABLE_HEADER are ignored here. A repeated type
		// simply overwrites the earlier result.
		for(HeaderType type : requestedHeaderTypes) {
			if(HeaderType.HEADER == type) {
				PageHeader header = section.getPageHeader();
				if(header != null) {
					headerInstance = (PageHeaderInstance)header.getInstance(pageNumber, section);
					if(headerInstance == null) { //damit redundante PageHeaderInstanzen gleicher Header auf allen Seiten vermieden werden, ersetze es mit der ersten Headerinstanz
						headerInstance = (PageHeaderInstance)header.getFirstInstance();
					}
					if(headerInstance != null) {
						// The copy is tied to documentPos, so the shared first instance is not
						// returned to the caller itself.
						headerInstance = (PageHeaderInstance)headerInstance.createCopy(documentPos);
					}
				}
			}
			if(HeaderType.WATERMARK == type) {
				Watermark watermark = section.getWatermark();
				if(watermark != null) {
					watermarkInstance = watermark.getInstance(pageNumber, section);
					if(watermarkInstance == null) { //damit redundante Wasserzeichen Instanzen gleicher Wasserzeichen auf allen Seiten vermieden werden, ersetze es mit der ersten Wasserzeichen Instanz
						watermarkInstance = watermark.getFirstInstance();
					}
					if(watermarkInstance != null) {
						watermarkInstance = watermarkInstance.createCopy(documentPos);
					}
				}
			}
			if(HeaderType.TABLE_HEADER == type) {
				// Unlike the section lookup, the table is found at documentPos, not at the next
				// page's start position.
				Table table = mDocument.getTableAtPosition(documentPos);
				if(table != null) {
					tableHeaderInstance = table.getHeaderFooterInstance(pageNumber, true);
					if(tableHeaderInstance == null) {//damit redundante Header Instanzen gleicher Header auf allen Seiten vermieden werden, ersetze es mit der ersten Header Instanz
						tableHeaderInstance = table.getFirstHeaderFooterInstance(true);
					}
				}
			}
		}
		if(headerInstance == null && watermarkInstance == null && tableHeaderInstance == null) {
			return null;
		}
		// The footer and table footer slots stay null because footers are only supplied by
		// beforePageBreak.
		return new PageBreakResult(headerInstance, null, watermarkInstance, tableHeaderInstance, null);
	}

	@Override
	public PageBreakResult beforePageBreak(int pageNumber, int documentPos, int notifyPos, boolean needFooterInstance, boolean sendEvent, boolean willHaveEmptybackPage, HeaderType... requestedHeaderTypes) {
		PageFooterInstance footerInstance = null;
		AbstractTableHeaderFooterInstance tableFooterInstance = null;
		for(HeaderType type : requestedHeaderTypes) {
			if(HeaderType.FOOTER == type) {
				// The footer comes from the section containing documentPos, which is the position
				// before the break.
				DocumentSection section = mDocument.getSectionAtPosition(documentPos);
				if(section != null) {
					PageFooter footer = section.getPageFooter();
					if(footer != null) {
						footerInstance = (PageFooterInstance)footer.getInstance(pageNumber, section);
						if(footerInstance == null) { //damit redundante PageFooterInstanzen gleicher Footer auf allen Seiten vermieden werden, ersetze es mit der ersten Footerinstanz
							footerInstance = (PageFooterInstance)footer.getFirstInstance();
						}
						if(footerInstance != null) {
							footerInstance = (PageFooterInstance)footerInstance.createCopy(documentPos);
						}
					}
				}
			}
			if(HeaderType.TABLE_FOOTER == type) {
				Table table = mDocument.getTableAtPosition(documentPos);
				if(table != null) {
					tableFooterInstance = table.getHeaderFooterInstance(pageNumber, false);
					if(tableFooterInstance == null) { //damit redundante Footer Instanzen gleicher Footer auf allen Seiten vermieden werden, ersetze es mit der ersten Footer Instanz
						tableFooterInstance = table.getFirstHeaderFooterInstance(false);
					}
				}
			}
		}
		if(footerInstance == null && tableFooterInstance == null) {
			return null;
		}
		// Only the footer and table footer slots are filled; the header-side slots stay null.
		return new PageBreakResult(null, footerInstance, null, null, tableFooterInstance);
	}

	/**
	 * The listener keeps no page-dependent state, so there is nothing to update here.
	 */
	@Override
	public void notifyLandscapeProperyChanged() {
	}

}
