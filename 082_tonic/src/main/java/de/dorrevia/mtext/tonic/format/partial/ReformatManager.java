/*
 * Contract for the state of a partial reformat of elements of type T. It is initialized with
 * reformat orders, break records, image dimensions and the earlier formatted document. It then
 * answers per-element queries during formatting, counts processed elements and is cleared
 * afterwards.
 */
package de.dorrevia.mtext.tonic.format.partial;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.format.dimension.DimensionsContainer;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ReformatManager<T extends Element> {

	enum ReformatType {
		COMPLETE_REFORMAT, PARTIAL_REFORMAT;
	}

	void init ( List<ReformatOrder> reformatOrders, Collection<BreakInfo> pageBreaks , Map<String, DimensionsContainer> images, DocumentView originalFormattedDoc );

	Collection<String> getReformatIds ( );

	boolean containsElement ( String elementGeneratedId );

	boolean confirmElementProcessed ( String elementId );

	boolean isAllProcessed ( );

	DimensionsContainer getDimensionsFor ( String elementGeneratedId );

	/**
	 * Takes the record out of the manager, so each record is handed out once.
	 */
	BreakInfo popPageBreakInfoFor ( String elementGeneratedId );

	void cleanAfterReformat ( );

	boolean isEnabled ( );

	void enable ( );

	void disable ( );

	boolean isInStaticContainer ( );

	PageView getOriginalPageViewAtIndex ( int index );

	boolean hasOptionalContainers ( );

}
