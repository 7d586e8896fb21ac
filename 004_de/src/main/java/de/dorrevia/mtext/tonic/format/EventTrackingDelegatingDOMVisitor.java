/*
 * Wraps another DOMVisitor so that, while any start or end visit is being forwarded, the visited
 * element and whether it is a START or END event can be read back through getLastEventElement and
 * getLastEventType. Each visit method records the event, hands the call to the
 * DelegatingDOMVisitor superclass, and clears the record again in a finally block, so the record
 * is only non-empty while a forwarded call is still running. Recording and clearing each bump a
 * progress counter, but only while the tracking level is zero or above; setTrackProgress raises or
 * lowers that level and getProgressCounter exposes the count.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ContainerPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ParPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RowPart;
import de.dorrevia.mtext.tonic.dom.part.RowPartInstance;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;
import de.dorrevia.mtext.tonic.dom.part.SectionPartInstance;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.TablePartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.DelegatingDOMVisitor;

import java.util.Map;

/**
 * This specialized DOM visitor keeps track of the last event's element and type.
 */
class EventTrackingDelegatingDOMVisitor extends DelegatingDOMVisitor
{
	/**
	 * Element of the visit call that is currently being forwarded; null before the first visit and
	 * again after every visit call returns or throws.
	 */
	private Element mLastEventElement;
	/**
	 * Starts as NONE and goes back to NONE after each visit call, so callers can tell "no visit
	 * running" apart from a START or END event without checking the element for null.
	 */
	private LastEventType mLastEventType = LastEventType.NONE;
	/**
	 * Raised once by setLastEvent and once by clearLastEvent, so a visit call that begins and ends
	 * while tracking is on adds 2; for example, a document start, a paragraph start, a paragraph
	 * end and a document end add 8. As a plain int it wraps to negative after Integer.MAX_VALUE
	 * increments.
	 */
	private int mProgressCounter;
	// progress is counted while this nesting level is not negative
	private int mTrackProgress;

	/**
	 * The delegate goes straight to the superclass; the tracking level starts at 0, so progress is
	 * counted from the first visit without any call to setTrackProgress.
	 */
	EventTrackingDelegatingDOMVisitor(DOMVisitor delegate)
	{
		super(delegate);
	}

	/**
	 * Non-null only while a visit is being forwarded; for example, code reached from inside the
	 * delegate's visitParStart sees that Par here.
	 */
	Element getLastEventElement()
	{
		return mLastEventElement;
	}

	/**
	 * Read together with getLastEventElement: START or END while a visit is running, NONE
	 * otherwise.
	 */
	LastEventType getLastEventType()
	{
		return mLastEventType;
	}

	/**
	 * Runs before the delegate is called, so the delegate and anything it calls already see the
	 * new element and type; the counter is raised here as well when the tracking level is zero or
	 * above.
	 */
	private void setLastEvent(Element element, LastEventType lastEventType)
	{
		mLastEventElement = element;
		mLastEventType = lastEventType;

		if( mTrackProgress >= 0)
			mProgressCounter++;
	}

	/**
	 * Called only from finally blocks, so it runs whether the forwarded call returns normally or
	 * throws a DOMVisitorException or runtime exception. It does not restore an earlier event, so
	 * after a nested visit returns the state is NONE even if an outer visit is still running. It
	 * raises the counter a second time under the same tracking check as setLastEvent.
	 */
	private void clearLastEvent()
	{
		mLastEventElement = null;
		mLastEventType = LastEventType.NONE;

		if( mTrackProgress >= 0)
			mProgressCounter++;
	}

	/**
	 * Each visit method below follows the same three steps: record the element with START or END,
	 * return whatever the superclass returns without changing it, and clear the record in finally;
	 * changing one method's order alone would make its events read differently from all the
	 * others.
	 */
	public DOMVisitorResult visitCellEnd(Cell cell, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(cell, LastEventType.END);
		try
		{
			return super.visitCellEnd(cell, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * The userData map is passed through unchanged; only the element and event type are recorded
	 * here.
	 */
	public DOMVisitorResult visitCellStart(Cell cell, Map userData) throws DOMVisitorException
	{
		setLastEvent(cell, LastEventType.START);
		try
		{
			return super.visitCellStart(cell, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * Document events are recorded the same way as every other event, so the document is visible
	 * only while its own start or end call runs, not for the whole traversal.
	 */
	public DOMVisitorResult visitDocumentStart(Document document, Map userData) throws DOMVisitorException
	{
		setLastEvent(document, LastEventType.START);
		try
		{
			return super.visitDocumentStart(document, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * currentResult from earlier visits is forwarded untouched; this wrapper never inspects or
	 * replaces a DOMVisitorResult.
	 */
	public DOMVisitorResult visitDocumentEnd(Document document, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(document, LastEventType.END);
		try
		{
			return super.visitDocumentEnd(document, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitSectionStart(Section section, Map userData) throws DOMVisitorException
	{
		setLastEvent(section, LastEventType.START);
		try
		{
			return super.visitSectionStart(section, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitSectionEnd(Section section, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(section, LastEventType.END);
		try
		{
			return super.visitSectionEnd(section, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * Takes the general AbstractContainer type, so whatever container is passed in is recorded as
	 * the event element.
	 */
	public DOMVisitorResult visitContainerStart(AbstractContainer container, Map userData) throws DOMVisitorException
	{
		setLastEvent(container, LastEventType.START);
		try
		{
			return super.visitContainerStart(container, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitContainerEnd(AbstractContainer container, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(container, LastEventType.END);
		try
		{
			return super.visitContainerEnd(container, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * Static containers have their own pair of methods alongside visitContainerStart and
	 * visitContainerEnd and are recorded independently of them.
	 */
	public DOMVisitorResult visitStaticContainerStart(StaticContainer staticContainer, Map userData) throws DOMVisitorException
	{
		setLastEvent(staticContainer, LastEventType.START);
		try
		{
			return super.visitStaticContainerStart(staticContainer, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitStaticContainerEnd(StaticContainer staticContainer, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(staticContainer, LastEventType.END);
		try
		{
			return super.visitStaticContainerEnd(staticContainer, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitParStart(Par par, Map userData) throws DOMVisitorException
	{
		setLastEvent(par, LastEventType.START);
		try
		{
			return super.visitParStart(par, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitParEnd(Par par, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(par, LastEventType.END);
		try
		{
			return super.visitParEnd(par, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * Span events raise the counter under the same tracking check as every other event type.
	 */
	public DOMVisitorResult visitSpanStart(Span span, Map userData) throws DOMVisitorException
	{
		setLastEvent(span, LastEventType.START);
		try
		{
			return super.visitSpanStart(span, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitSpanEnd(Span span, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(span, LastEventType.END);
		try
		{
			return super.visitSpanEnd(span, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitImageStart(Image image, Map userData) throws DOMVisitorException
	{
		setLastEvent(image, LastEventType.START);
		try
		{
			return super.visitImageStart(image, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitImageEnd(Image image, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(image, LastEventType.END);
		try
		{
			return super.visitImageEnd(image, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * A table start is recorded, and then cleared in finally, before any header, row or column
	 * events handled by their own methods here.
	 */
	public DOMVisitorResult visitTableStart(Table table, Map userData) throws DOMVisitorException
	{
		setLastEvent(table, LastEventType.START);
		try
		{
			return super.visitTableStart(table, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitTableEnd(Table table, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(table, LastEventType.END);
		try
		{
			return super.visitTableEnd(table, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * Header and footer events each record their own element, so during a header start the last
	 * event is the TableHeader, not the enclosing Table.
	 */
	public DOMVisitorResult visitTableHeaderStart(TableHeader tableHeader, Map userData) throws DOMVisitorException
	{
		setLastEvent(tableHeader, LastEventType.START);
		try
		{
			return super.visitTableHeaderStart(tableHeader, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitTableHeaderEnd(TableHeader tableHeader, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(tableHeader, LastEventType.END);
		try
		{
			return super.visitTableHeaderEnd(tableHeader, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitTableFooterStart(TableFooter tableFooter, Map userData) throws DOMVisitorException
	{
		setLastEvent(tableFooter, LastEventType.START);
		try
		{
			return super.visitTableFooterStart(tableFooter, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitTableFooterEnd(TableFooter tableFooter, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(tableFooter, LastEventType.END);
		try
		{
			return super.visitTableFooterEnd(tableFooter, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * Rows and columns follow the same pattern; the counter grows by 2 per call no matter which
	 * element type is visited.
	 */
	public DOMVisitorResult visitRowStart(Row row, Map userData) throws DOMVisitorException
	{
		setLastEvent(row, LastEventType.START);
		try
		{
			return super.visitRowStart(row, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitRowEnd(Row row, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(row, LastEventType.END);
		try
		{
			return super.visitRowEnd(row, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitColumnStart(Column column, Map userData) throws DOMVisitorException
	{
		setLastEvent(column, LastEventType.START);
		try
		{
			return super.visitColumnStart(column, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitColumnEnd(Column column, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(column, LastEventType.END);
		try
		{
			return super.visitColumnEnd(column, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * Numbering elements are recorded like any other element; nothing here depends on the
	 * numbering's content.
	 */
	public DOMVisitorResult visitNumberingStart(Numbering numbering, Map userData) throws DOMVisitorException
	{
		setLastEvent(numbering, LastEventType.START);
		try
		{
			return super.visitNumberingStart(numbering, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitNumberingEnd(Numbering numbering, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(numbering, LastEventType.END);
		try
		{
			return super.visitNumberingEnd(numbering, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * The part methods take part types rather than content elements; each is passed to
	 * setLastEvent, which accepts an Element, so parts are reported through the same getter.
	 */
	public DOMVisitorResult visitDocumentPartStart(DocumentPart part, Map userData) throws DOMVisitorException
	{
		setLastEvent(part, LastEventType.START);
		try
		{
			return super.visitDocumentPartStart(part, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitDocumentPartEnd(DocumentPart part, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(part, LastEventType.END);
		try
		{
			return super.visitDocumentPartEnd(part, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitSectionPartStart(SectionPart part, Map userData) throws DOMVisitorException
	{
		setLastEvent(part, LastEventType.START);
		try
		{
			return super.visitSectionPartStart(part, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitSectionPartEnd(SectionPart part, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(part, LastEventType.END);
		try
		{
			return super.visitSectionPartEnd(part, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * The container part pair mirrors visitContainerStart and visitContainerEnd but handles the
	 * part type.
	 */
	public DOMVisitorResult visitContainerPartStart(ContainerPart part, Map userData) throws DOMVisitorException
	{
		setLastEvent(part, LastEventType.START);
		try
		{
			return super.visitContainerPartStart(part, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitContainerPartEnd(ContainerPart part, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(part, LastEventType.END);
		try
		{
			return super.visitContainerPartEnd(part, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitParPartStart(ParPart part, Map userData) throws DOMVisitorException
	{
		setLastEvent(part, LastEventType.START);
		try
		{
			return super.visitParPartStart(part, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitParPartEnd(ParPart part, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(part, LastEventType.END);
		try
		{
			return super.visitParPartEnd(part, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitTablePartStart(TablePart part, Map userData) throws DOMVisitorException
	{
		setLastEvent(part, LastEventType.START);
		try
		{
			return super.visitTablePartStart(part, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitTablePartEnd(TablePart part, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(part, LastEventType.END);
		try
		{
			return super.visitTablePartEnd(part, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitRowPartStart(RowPart part, Map userData) throws DOMVisitorException
	{
		setLastEvent(part, LastEventType.START);
		try
		{
			return super.visitRowPartStart(part, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitRowPartEnd(RowPart part, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(part, LastEventType.END);
		try
		{
			return super.visitRowPartEnd(part, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * Instance methods record the instance object itself, not its part, so getLastEventElement
	 * returns the DocumentPartInstance during this call.
	 */
	public DOMVisitorResult visitDocumentPartInstanceStart(DocumentPartInstance instance, Map userData) throws DOMVisitorException
	{
		setLastEvent(instance, LastEventType.START);
		try
		{
			return super.visitDocumentPartInstanceStart(instance, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitDocumentPartInstanceEnd(DocumentPartInstance instance, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(instance, LastEventType.END);
		try
		{
			return super.visitDocumentPartInstanceEnd(instance, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitSectionPartInstanceStart(SectionPartInstance instance, Map userData) throws DOMVisitorException
	{
		setLastEvent(instance, LastEventType.START);
		try
		{
			return super.visitSectionPartInstanceStart(instance, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitSectionPartInstanceEnd(SectionPartInstance instance, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(instance, LastEventType.END);
		try
		{
			return super.visitSectionPartInstanceEnd(instance, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * The same record, forward and clear steps apply to container part instances; an exception
	 * from the delegate still resets the state.
	 */
	public DOMVisitorResult visitContainerPartInstanceStart(ContainerPartInstance instance, Map userData) throws DOMVisitorException
	{
		setLastEvent(instance, LastEventType.START);
		try
		{
			return super.visitContainerPartInstanceStart(instance, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitContainerPartInstanceEnd(ContainerPartInstance instance, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(instance, LastEventType.END);
		try
		{
			return super.visitContainerPartInstanceEnd(instance, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitParPartInstanceStart(ParPartInstance instance, Map userData) throws DOMVisitorException
	{
		setLastEvent(instance, LastEventType.START);
		try
		{
			return super.visitParPartInstanceStart(instance, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitParPartInstanceEnd(ParPartInstance instance, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(instance, LastEventType.END);
		try
		{
			return super.visitParPartInstanceEnd(instance, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * The table part instance start uses the same steps; the result comes unchanged from the
	 * superclass.
	 */
	public DOMVisitorResult visitTablePartInstanceStart(TablePartInstance instance, Map userData) throws DOMVisitorException
	{
		setLastEvent(instance, LastEventType.START);
		try
		{
			return super.visitTablePartInstanceStart(instance, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitTablePartInstanceEnd(TablePartInstance instance, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(instance, LastEventType.END);
		try
		{
			return super.visitTablePartInstanceEnd(instance, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	public DOMVisitorResult visitRowPartInstanceStart(RowPartInstance instance, Map userData) throws DOMVisitorException
	{
		setLastEvent(instance, LastEventType.START);
		try
		{
			return super.visitRowPartInstanceStart(instance, userData);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * Last of the visit overrides; any visit method the superclass offers that is not overridden
	 * here is forwarded without recording or counting.
	 */
	public DOMVisitorResult visitRowPartInstanceEnd(RowPartInstance instance, DOMVisitorResult currentResult) throws DOMVisitorException
	{
		setLastEvent(instance, LastEventType.END);
		try
		{
			return super.visitRowPartInstanceEnd(instance, currentResult);
		}
		finally
		{
			clearLastEvent();
		}
	}

	/**
	 * True while the nesting level is zero or above; since the level starts at 0, tracking is on
	 * until setTrackProgress(false) has been called more often than setTrackProgress(true).
	 */
	boolean isTrackProgress()
	{
		if( mTrackProgress >= 0)
			return true;
		else
			return false;
	}

	/**
	 * Works as a counter, not a flag, so disabling and re-enabling must be paired. Example: false,
	 * false, true gives level -1 and tracking stays off; one more true brings it back to 0 and
	 * counting resumes. A lone true raises the level to 1, so a single later false still leaves
	 * tracking on.
	 */
	void setTrackProgress(boolean trackProgress)
	{
		if( trackProgress)
			mTrackProgress++;
		else
			mTrackProgress--;
	}

	/**
	 * Only grows, and only while tracking is on; two readings taken around some work differ by
	 * twice the number of visit calls that both started and finished with tracking on.
	 */
	int getProgressCounter()
	{
		return mProgressCounter;
	}
}
