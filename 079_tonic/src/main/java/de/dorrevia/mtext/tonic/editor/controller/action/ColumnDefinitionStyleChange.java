/*
 * Builds a columns-definition style in which one column is replaced and the others are kept in
 * order. The index comes from the grid parameter's key and the new column from its parameter
 * value, cast to ColumnDefinition. Example: with three columns and key 1, the result is old 0,
 * new, old 2. A key outside the range replaces nothing.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PropertiesFactory;
import de.dorrevia.mtext.tonic.ui.common.GridActionParameter;

import java.util.ArrayList;
import java.util.List;

public class ColumnDefinitionStyleChange extends AbstractStyleChange<ColumnsDefinition, ColumnPropertyGroup> {

	private final Container mContainer;
	private final GridActionParameter mParameter;

	public ColumnDefinitionStyleChange(Container container, GridActionParameter parameter) {
		super(ColumnProperties.COLUMNS_DEFINITION);
		mContainer = container;
		mParameter = parameter;
	}

	@Override
	public PropertyValues evaluateStyle() {
		return changeColumnDefinition(mContainer, mParameter);
	}

	private PropertyValues changeColumnDefinition(Container container, GridActionParameter parameter) {
		ColumnsDefinition oldColumnsDefinition = container.getStyle().getColumnsDefinition();
		List<ColumnDefinition> newColumns = new ArrayList<>();
		for (int i = 0; i < oldColumnsDefinition.getColumnsCount(); i++) {
			if (i == parameter.getKey()) {
				newColumns.add((ColumnDefinition)parameter.getParameter());
			} else {
				newColumns.add(oldColumnsDefinition.getColumn(i));
			}
		}
		return createPropertyValue(PropertiesFactory.createColumnsDefinition(newColumns));
	}
}
