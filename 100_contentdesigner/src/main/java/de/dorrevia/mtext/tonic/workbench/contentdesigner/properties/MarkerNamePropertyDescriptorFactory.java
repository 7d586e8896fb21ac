/*
 * Offers an editable combo box for a content marker, listing the names of the other content
 * markers in the same document. Starting from the root of the marker's parent span, a MarkerSearch
 * visitor walks the DOM and collects each distinct non-empty marker name. It takes a span's
 * generated marker when the span has one, and otherwise the content markers among the span's
 * items. Table headers and footers are fed to the same visitor, and the names are sorted only when
 * the result is read after the walk.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.marker.AbstractContentMarker;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractMarkerObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.property.EditableComboBoxPropertyDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class MarkerNamePropertyDescriptorFactory implements IPropertyDescriptorFactory
{
	public IPropertyDescriptor createPropertyDescriptor(Object model,
		Property id, String displayName)
	{
		// Any other model type, including null, yields no descriptor.
		if (model instanceof AbstractMarkerObject)
		{
			AbstractMarkerObject markerModel = (AbstractMarkerObject) model;
			final AbstractObject spanModel = markerModel.getParent();
			final AbstractContentMarker marker =
				(AbstractContentMarker) markerModel.getElement();
			Element parent = (Element) spanModel.getElement();
			Root root = parent.getRoot();
			// The marker being edited is passed as the one to skip, and false keeps parts that
			// have a forEach marker searchable.
			final MarkerSearch search = new MarkerSearch(marker, false);
			try
			{
				// A failed walk is ignored, so the combo box still offers whatever names were
				// gathered before the failure.
				root.accept(search, null);
			}
			catch (DOMVisitorException e)
			{
			} // do nothing
			return new EditableComboBoxPropertyDescriptor(id, displayName,
				search.getResult());
		}
		return null;
	}

	static class MarkerSearch extends DOMVisitorAdapter
	{
		/**
		 * The contains check before each add keeps this list free of duplicates, so it stays in
		 * discovery order until getResult sorts it.
		 */
		private final ArrayList<String> mNames = new ArrayList<String>();
		private final AbstractContentMarker mSkip;
		private boolean mSkipForEachMarkers;

		MarkerSearch(final AbstractContentMarker skip, boolean skipForEachMarkers)
		{
			super(false, new PartInstancePath());
			mSkip = skip;
			mSkipForEachMarkers = skipForEachMarkers;
		}

		@Override
		public DOMVisitorResult visitSpanStart(Span element, Map userData)
			throws DOMVisitorException
		{
			Marker marker = ((Span) element).getGeneratedMarker();
			if (marker == null)
				// iterate over contained content markers
				for (SpanItem it : element.getItems())
				{
					// The skip test is by identity, so another marker that shares the edited
					// marker's name still contributes that name.
					if (it == mSkip)
						continue;
					if (it instanceof AbstractContentMarker)
					{
						String name = ((AbstractContentMarker) it).getName();
						if (name != null && name.length() > 0
							&& !mNames.contains(name))
							mNames.add(name);
					}
				}
			else
			{
				if (marker == mSkip)
					return DOMVisitorResult.CONTINUE;
				String name = marker.getName();
				if (name != null && name.length() > 0 && !mNames.contains(name))
					mNames.add(name);
			}
			return DOMVisitorResult.CONTINUE;
		}

		/**
		 * Headers and footers are visited explicitly with this same visitor and null user data, so
		 * their marker names land in the same list.
		 */
		public DOMVisitorResult visitTableStart(Table table, Map userData)
			throws DOMVisitorException
		{
			final DefaultElementList<TableHeader> headers = table.getHeaders();
			for (TableHeader header : headers)
				header.accept(this, null);
			final DefaultElementList<TableFooter> footers = table.getFooters();
			for (TableFooter footer : footers)
				footer.accept(this, null);
			return DOMVisitorResult.CONTINUE;
		}

		String[] getResult()
		{
			// Sorts the shared list in place, so call it only once the walk is finished.
			Collections.sort(mNames, UI.getInstance().getLexicalComparator());
			return mNames.toArray(new String[mNames.size()]);
		}

		@Override
		protected DOMVisitorResult abstractPartStart(DOMVisitor visitor,
			AbstractPart element, Map userData) throws DOMVisitorException
		{
			// Children of a part with a forEach marker are left out only when the flag is set;
			// otherwise the adapter's default handling applies.
			if (element.getForEachMarker() != null && mSkipForEachMarkers)
			{
				// do not descend into parts having a forEach marker
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			return super.abstractPartStart(visitor, element, userData);
		}
	}
}
