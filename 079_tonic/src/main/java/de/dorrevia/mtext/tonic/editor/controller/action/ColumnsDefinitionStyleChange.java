/*
 * Builds a columns-definition style resized to a requested column count. A missing old definition
 * counts as zero columns. An unchanged count gives PropertyValues.NO_CHANGE. Growing keeps all old
 * columns and appends default ones; shrinking keeps only the leading ones. Only Container and
 * StaticContainer styles are read, and any other type raises an AssertionError.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PropertiesFactory;

import java.util.ArrayList;
import java.util.List;

public class ColumnsDefinitionStyleChange extends AbstractStyleChange<ColumnsDefinition, ColumnPropertyGroup> {

	private final AbstractSectionContainer mContainer;
	private final Integer mNewColumnsCount;

	public ColumnsDefinitionStyleChange(AbstractSectionContainer container, Integer newColumnsCount) {
		super(ColumnProperties.COLUMNS_DEFINITION);
		mContainer = container;
		mNewColumnsCount = newColumnsCount;
	}

	@Override
	public PropertyValues evaluateStyle() {
		return modifyColumnsDefinition(mContainer, mNewColumnsCount);
	}

	private PropertyValues modifyColumnsDefinition(AbstractSectionContainer container, Integer newColumnsCount) {
		ColumnsDefinition oldColumnsDefinition = getColumnsDefinition(container);
		int oldColumnsCount = 0;
		if (oldColumnsDefinition != null) {
			oldColumnsCount = oldColumnsDefinition.getColumnsCount();
		} else {
			oldColumnsDefinition = new ColumnsDefinition();
		}
		// check if columns count will be decreased, increased or not set
		int diff = newColumnsCount - oldColumnsCount;
		if (diff == 0) {
			return PropertyValues.NO_CHANGE;
		}
		ItemList<ColumnDefinition> oldColumns = oldColumnsDefinition.getColumns();
		// prepare new columns list
		List<ColumnDefinition> newColumns = provideNewColumns(newColumnsCount, diff, oldColumns);

		return createPropertyValue(PropertiesFactory.createColumnsDefinition(newColumns));
	}

	private ColumnsDefinition getColumnsDefinition(AbstractSectionContainer container) {
		if (container instanceof Container) {
			return ((Container)container).getStyle().getColumnsDefinition();
		}
		if (container instanceof StaticContainer) {
			return ((StaticContainer)container).getStyle().getColumnsDefinition();
		}
		throw new AssertionError("Unknown container type: " + container.getClass());
	}

	private List<ColumnDefinition> provideNewColumns(Integer newColumnsCount, int diff,
		ItemList<ColumnDefinition> oldColumns) {
		List<ColumnDefinition> newColumns = new ArrayList<>();
		if (diff > 0) {
			for (ColumnDefinition oldColumnDef : oldColumns) {
				newColumns.add(oldColumnDef);
			}
			// Example: three old columns and diff 2 give the three old definitions followed by two
			// defaults.
			for (int i = 0; i < diff; i++) {
				newColumns.add(PropertiesFactory.createDefaultColumnDefinition());
			}
		} else if (diff < 0) {
			// ignore the last diff old column definitions
			for (int i = 0; i < newColumnsCount; i++) {
				newColumns.add(oldColumns.get(i));
			}
		}
		return newColumns;
	}
}
