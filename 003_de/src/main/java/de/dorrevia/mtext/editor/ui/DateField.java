/*
 * A dialog edit field for dates that stores its format already passed through
 * adjustLegacyDateFormat, so getFormat returns the converted pattern and getId reports DATEFIELD.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogDateField;
import de.dorrevia.mtext.editor.model.VariableName;

public class DateField extends EditField implements IDialogDateField {

   String mFormat;

   public DateField(DialogUnitValue row,
                    DialogUnitValue column,
                    DialogUnitValue width,
                    VariableName key,
                    String labelText,
                    String format) {

      super(row, column, width, key, labelText);
      // Converting here means the field never keeps the legacy form; the format must not be null,
      // because the check calls length on it.
      mFormat = adjustLegacyDateFormat(format);
   }

   @Override
   public String getFormat() {
      return mFormat;
   }

   @Override
   public DialogFieldType getId() {
      return DialogFieldType.DATEFIELD;
   }
   
   /**
    * Changes the given date format string into a string compatible with
    * java <code>SimpleDateFormat</code>.
    *
    * @param format
    *           the date format string to be adjusted.
    *
    * @return the corresponding java <code>SimpleDateFormat</code>
    *         compatible date format string.
    */
	public static String adjustLegacyDateFormat(String format) {
		// Only formats made wholly of Y, y, M, m, D, d, '-', '.' and '/' are rewritten, letter by
		// letter in place: "DD.mm.YYYY" becomes "dd.MM.yyyy", while "dd MMM" contains a space and
		// comes back unchanged.
		if (isLegacyDateFormat(format)) {
			StringBuffer correctedFormat = new StringBuffer(format);
			for (int i = 0; i < format.length(); i++) {
				char c = format.charAt(i);
				switch (c) {
				case 'D':
					correctedFormat.setCharAt(i, 'd');
					break;
				case 'm':
					correctedFormat.setCharAt(i, 'M');
					break;
				case 'Y':
					correctedFormat.setCharAt(i, 'y');
					break;
				default:
					break;
				}
			}
			format = correctedFormat.toString();
		}
		return format;
	}

	/**
	 * An empty string counts as legacy and is returned as it is.
	 */
	public static boolean isLegacyDateFormat(String format) {
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			switch (c) {
			case 'Y':
			case 'y':
			case 'M':
			case 'm':
			case 'D':
			case 'd':
			case '-':
			case '.':
			case '/':
				break;
			default:
				return false;
			}
		}
		return true;
	}

}
