/*
 * Supplies a property descriptor whose editor offers the cell ids found in the header rows of the
 * table that contains the edited model. Each time an editor is created, the model's parent chain
 * is walked up to the nearest table. Every header of that table is then visited, collecting
 * non-blank cell ids in visit order, and the ids fill a multi-selection combo. When no id is
 * found, a one-item combo shows a localized notice and yields an empty array instead. Values are
 * String arrays, shown as their Arrays.toString text.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.workbench.common.properties.MultiSelectionComboCellEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TableObject;
import de.dorrevia.mtext.tonic.workbench.core.property.IPropertyDescriptorFactory;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class HeaderCellIdsDescriptorFactory implements IPropertyDescriptorFactory {

	public static final LabelProvider LABEL_PROVIDER = new LabelProvider() {

		@Override
		public String getText(Object element) {
			if (element instanceof String[] && ((String[]) element).length > 0) {
				// For example, {"h1", "h2"} shows as [h1, h2]. Null, non-arrays and empty arrays
				// show as blank.
				return Arrays.toString((String[]) element);
			}
			return ""; //$NON-NLS-1$
		}
	};

	private TableObject findTable(AbstractObject model) {
		while (model != null) {
			if (model instanceof TableObject) {
				return (TableObject) model;
			} else {
				// Every parent in the chain must be an AbstractObject. Reaching a null parent ends
				// the search with null.
				model = (AbstractObject) model.getParent();
			}
		}
		return null;
	}

	private List<String> findHeaderIds(AbstractObject model) {
		TableObject table = findTable(model);
		if (table != null) {
			DefaultElementList<TableHeader> headers = table.getElement().getHeaders();
			HeaderIdSearch search = new HeaderIdSearch();
			for (TableHeader h : headers) {
				try {
					h.accept(search, null);
				} catch (DOMVisitorException e) {
					// ignore
				}
			}
			return search.getResult();
		} else {
			// With no enclosing table, the empty list leads createPropertyEditor to the notice
			// combo.
			return Collections.EMPTY_LIST;
		}
	}

	private static class HeaderIdSearch extends DOMVisitorAdapter {

		private final List<String> mResult = new ArrayList<>();

		@Override
		public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
			// Null and blank ids are skipped; duplicate ids are kept.
			if (element.getId() != null && !element.getId().isBlank()) {
				mResult.add(element.getId());
			}
			return super.visitCellStart(element, userData);
		}

		public List<String> getResult() {
			return mResult;
		}
	}

	@Override
	public IPropertyDescriptor createPropertyDescriptor(Object model, Property id, String displayName) {
		var mModel = (AbstractObject) model;
		return new PropertyDescriptor(id, displayName) {

			@Override
			public CellEditor createPropertyEditor(Composite parent) {
				// Ids are looked up again each time an editor is created, so header changes made
				// since the last edit show up.
				List<String> ids = findHeaderIds(mModel);
				if (ids.size() == 0) {
					return new ComboBoxCellEditor(parent, new String[] { Messages.getString("HeaderCellIdsDescriptorFactory.NoHeaderIdsFound") }) {
						@Override
						protected Object doGetValue() {
							// Whatever the user picks in the notice combo, the value is an empty
							// array, and doSetValue ignores any incoming value.
							return new String[0];
						}

						@Override
						protected void doSetValue(Object value) {
							// NOOP
						}
					};
				} else {
					String[] idArray = ids.toArray(new String[ids.size()]);
					return new MultiSelectionComboCellEditor(parent, idArray, idArray);
				}
			}

			@Override
			public ILabelProvider getLabelProvider() {
				return LABEL_PROVIDER;
			}
		};
	}
}
