/*
 * Implements ModelVisitor with a start and end handler for each of document, section, image,
 * paragraph, table, row and cell, each of which only returns CONTINUE. A subclass overrides just
 * the node types it handles. AbstractDocumentPart.visit calls the start handler through
 * startVisit, then visits the children, then calls the end handler through endVisit, and keeps its
 * result unless the walk was aborted.
 */
package de.dorrevia.mtext.editor.model;

public abstract class AbstractModelVisitor implements ModelVisitor
{
	/**
	 * Ignores currentResult, so the end handlers here turn whatever the children returned back
	 * into CONTINUE; a subclass that needs that result must override the handler and return it.
	 */
	@Override
	public ModelVisitorResult handleDocumentEnd(Document element, ModelVisitorResult currentResult)
			throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	@Override
	public ModelVisitorResult handleDocumentSectionEnd(DocumentSection element, ModelVisitorResult currentResult)
			throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	@Override
	public ModelVisitorResult handleDocumentSectionStart(DocumentSection element)
			throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	@Override
	public ModelVisitorResult handleDocumentStart(Document element) throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	@Override
	public ModelVisitorResult handleImageEnd(Image element, ModelVisitorResult currentResult)
			throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	@Override
	public ModelVisitorResult handleImageStart(Image element) throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	@Override
	public ModelVisitorResult handleParagraphEnd(Paragraph element, ModelVisitorResult currentResult)
			throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	@Override
	public ModelVisitorResult handleParagraphStart(Paragraph element) throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	/**
	 * Also returns CONTINUE when currentResult is ABORT, but AbstractDocumentPart.visit then
	 * discards this value, so the abort still holds.
	 */
	@Override
	public ModelVisitorResult handleTableCellEnd(TableCell element, ModelVisitorResult currentResult)
			throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	@Override
	public ModelVisitorResult handleTableCellStart(TableCell element)
			throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	@Override
	public ModelVisitorResult handleTableEnd(Table element, ModelVisitorResult currentResult)
			throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	@Override
	public ModelVisitorResult handleTableRowEnd(TableRow element, ModelVisitorResult currentResult)
			throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	@Override
	public ModelVisitorResult handleTableRowStart(TableRow element) throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

	@Override
	public ModelVisitorResult handleTableStart(Table element) throws ModelVisitorException
	{
		return ModelVisitorResult.CONTINUE;
	}

}
