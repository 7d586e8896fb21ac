/*
 * Converts a column definition into CSS multi-column declarations. The column count always comes
 * from the definition. The gap and rule are taken from the first column only, and each is written
 * only when it is set.
 */
package de.dorrevia.mtext.css.tonic.fill;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.PropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.TypesConverter;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

public class ColumnPropertyGroupFiller implements PropertyGroupFiller<ColumnPropertyGroup> {

    @Override
    public Class<ColumnPropertyGroup> getTarget() {
        return ColumnPropertyGroup.class;
    }

    @Override
    public void fill(CssGroupBuilder groupBuilder, CssStyleBuilder builder, ColumnPropertyGroup propertyGroup) {
        ColumnsDefinition columnsDefinition = propertyGroup.getColumnsDefinition();
        if (columnsDefinition != null) {
            int columnsCount = columnsDefinition.getColumnsCount();
            // The count is written before the assertion, so it is emitted even when assertions are
            // disabled.
            builder.addProperty("column-count", "" + columnsCount);

            assert (columnsCount > 0);
            // Only column 0 supplies the gap and rule, because CSS column-gap and column-rule
            // apply to every column alike; settings on other columns are ignored.
            ColumnDefinition firstColumn = columnsDefinition.getColumn(0);

            UnitValue gap = firstColumn.getGap();
            if (gap != null) {
                builder.addProperty("column-gap", TypesConverter.convert(gap));
            }

            LineStyle rule = firstColumn.getRule();
            if (rule != null) {
                builder.addProperty("column-rule", TypesConverter.convert(rule));
            }
        }
    }

    @Override
    public ColumnPropertyGroup adapt(PropertyValues properties) {
        return new PropertyGroupAdapters.ColumnPropertyGroupAdapter(properties);
    }

}
