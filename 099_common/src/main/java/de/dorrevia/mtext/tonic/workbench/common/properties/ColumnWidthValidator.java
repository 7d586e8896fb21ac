package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.workbench.common.Messages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ICellEditorValidator;

public class ColumnWidthValidator implements ICellEditorValidator {

	public String isValid(Object value) {
		if (value instanceof String) {
			// Accepts empty text, "auto"/"AUTO", a number with "." or "," decimals before
			// mm/cm/mpt/inch/pt, or a number with "." or "," decimals before %. One optional space may
			// precede the unit.
			Pattern pattern = Pattern.compile("^$|(\\d+((\\.|\\,)\\d+)?( )?(mm|cm|mpt|inch|pt))|(\\d+((\\.|\\,)\\d+)?( )?(%))|(auto|AUTO)$");
			Matcher matcher = pattern.matcher((String) value);

			if (!matcher.matches()) {
				return Messages.format("ColumnWidthValidator.COLUMN_WIDTH_PROPERTY_INVALID", value.toString());
			}
		}

		// Non-String values are always accepted.
		return null;
	}

}
