package de.dorrevia.mtext.api;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;

/**
 * Filter fuer Datumfelder.
 */
public class DateFilter extends SimpleFilter {

	/**
	 * Erzeugt einen neuen Datum-Filter fuer das angegebene Feld mit einer
	 * Nullwert-Vergleichsoperation ohne Vergleichswert.
	 * 
	 * @param field
	 *            Das Feld, das gefiltert werden soll; darf nicht
	 *            <code>null</code> sein.
	 * @param comparison
	 *            Die Vergleichsoperation; darf nicht <code>null</code> sein
	 *            und muss <code>IS_NULL</code> oder <code>IS_NOT_NULL</code> sein.
	 * 
	 * @throws IllegalArgumentException
	 *             Wenn ein Feld angegeben wird, das keinen Datumstyp hat.
	 */
	public DateFilter(final FilterField field, final FilterComparison comparison) {
		super(field, FilterFieldType.DATE_FIELD);
		if (comparison == null) {
			throw new NullPointerException("Comparison type may not be null.");
		}
		// checkNullComparisonType rejects every comparison except IS_NULL and IS_NOT_NULL. The
		// value stays null.
		checkNullComparisonType(comparison);
		
		mComparison = comparison;
		mValue = null;
	}

	/**
	 * Erzeugt einen neuen Datum-Filter fuer das angegebene Feld, dessen Wert
	 * mit dem angegebenen Wert mittels der angegebenen
	 * Vergleichsoperation verglichen wird.
	 * 
	 * <p>
	 * Dieser Konstruktor kann fuer Vergleichsoperationen vom Typ
	 * <code>OLDER_THAN</code> nicht verwendet werden. Der entsprechende
	 * Konstruktor ist <code>DateFilter(FilterField, FilterComparison,
	 * Integer)</code>.
	 * 
	 * @param field
	 *            Das Feld, das gefiltert werden soll; darf nicht
	 *            <code>null</code> sein.
	 *            
	 * @param comparison
	 *            Die Vergleichsoperation; darf nicht <code>null</code> oder
	 *            <code>FilterComparison.OLDER_THAN</code> sein.
	 * 
	 * @param value
	 *            Der Vergleichswert; darf nur <code>null</code> sein, wenn
	 *            <code>comparison</code> vom Typ <code>IS_NULL</code> oder
	 *            <code>IS_NOT_NULL</code> ist.
	 *            
	 * @throws IllegalArgumentException
	 *             Wenn ein Feld angegeben wird, das keinen Datumstyp hat.
	 */
	public DateFilter(final FilterField field,
                      final FilterComparison comparison,
                      final Date value) {
		// This delegates to the private constructor, whose different parameter order keeps the
		// call from resolving back to a public overload.
		this(value, field, comparison);
	}

	/**
	 * Erzeugt einen neuen Datum-Filter fuer das angegebene Feld, dessen Wert
	 * mit dem angegebenen Wert mittels der angegebenen
	 * Vergleichsoperation verglichen wird.
	 * 
	 * <p>
	 * Dieser Konstruktor kann nur fuer Vergleichsoperationen vom Typ
	 * <code>OLDER_THAN</code> verwendet werden. Die anderen
	 * Vergleichsoperationen werden ueber den Konstruktor
	 * <code>DateFilter(FilterField, FilterComparison, Date)</code> mittels
	 * eines <code>Date</code>-Wertes realisiert.
	 * 
	 * @param field
	 *            Das Feld, das gefiltert werden soll; darf nicht
	 *            <code>null</code> sein.
	 *            
	 * @param comparison
	 *            Die Vergleichsoperation; darf nur FilterComparison.OLDER_THAN
	 *            sein.
	 * 
	 * @param value
	 *            Der Vergleichswert.
	 * 
	 * @throws IllegalArgumentException
	 *             Wenn ein Feld angegeben wird, das keinen Datumstyp hat.
	 */
	public DateFilter(final FilterField field, final FilterComparison comparison, final Integer value) {
		// this(...) must come first, so the OLDER_THAN check runs only after the common checks. A
		// null value with OLDER_THAN fails there with NullPointerException before this
		// IllegalArgumentException. A null value with IS_NULL passes there and fails here.
		this(value, field, comparison);
		
		if (!FilterComparison.OLDER_THAN.equals(comparison)) {
			throw new IllegalArgumentException("The comparison must be FilterComparison.OLDER_THAN if the compared value is an integer.");
		}
	}

	/**
	 * The value comes first so this signature differs from the public (field, comparison, value)
	 * overloads. With Object last, a call passing a Date would pick the Date constructor again.
	 */
	private DateFilter(final Object value,
                       final FilterField field,
                       final FilterComparison comparison) {
		super(field, FilterFieldType.DATE_FIELD);
		if (comparison == null) {
			throw new NullPointerException("Comparison type may not be null.");
		}
		// A null value is allowed only for null comparisons. The check's exception is turned into
		// a NullPointerException whose message names IS_NULL and IS_NOT_NULL.
		if (value == null) {
			try {
				checkNullComparisonType(comparison);
			} catch (BadFilterComparisonException except) {
                final String msg = MessageFormat.format(
                        "Search value may not be null or comparison type must be null-comparison: [{0},{1}]",
                        FilterComparison.IS_NULL.name(),
                        FilterComparison.IS_NOT_NULL.name());
				throw new NullPointerException(msg);
			}
		}

		// For null comparisons any given value is dropped, so such filters never differ by an
		// ignored value in equals or hashCode.
		mValue = comparison.isNullComparisonType() ? null : value;
		mComparison = comparison;
	}

	/**
	 * Liefert den Vergleichswert des Filters.
	 * 
	 * @return Der Vergleichswert; kann im Fall eines Nullwert-Vergleiches
	 *         <code>null</code> sein.
	 */
	public Object getValue() {
		return mValue;
	}

	/**
	 * Liefert die Vergleichsoperation des Filters.
	 * 
	 * @return Die Vergleichsoperation.
	 */
	public FilterComparison getComparison() {
		return mComparison;
	}

	@Override
	public Object clone() {
		DateFilter result = (DateFilter) super.clone();
		// Date is mutable and is copied, so changing the clone's date cannot change the original.
		// An Integer is immutable and is shared.
		result.mValue = (mValue instanceof Date) ? ((Date) mValue).clone() : mValue;
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (mComparison == null ? 0 : mComparison.hashCode());
		result = prime * result + (mValue == null ? 0 : mValue.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object object) {
		if (this == object) {
            return true;
        }
		if (!super.equals(object)) {
            return false;
        }
		final DateFilter other = (DateFilter) object;
		if (isEqual(mComparison, other.mComparison) && isEqual(mValue, other.mValue)) {
            return true;
        }
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer("filter '");
		result.append(getField());
		result.append(' ').append(mComparison.asOperator());
		if ((mValue != null) && !mComparison.isNullComparisonType()) {
            result.append(' ').append(mValue);
        }
		result.append("'");
		return result.toString();
	}

	/**
	 * Each filter holds its own format instance because DateFormat is not thread-safe. A clone
	 * shares the instance through super.clone.
	 */
	private final DateFormat mDateFormat = FilterGrammar.createDateFormatDefault();

	@Override
	public String toFilterString() {
		String value = "";
		if (mValue != null) {
			// A Date is written in the grammar's default date format, and an Integer as its
			// decimal text.
			value = ((mValue instanceof Date) ?
					mDateFormat.format(mValue) :
						mValue.toString());
		}

		StringBuilder sb = new StringBuilder();
		sb
				.append('(')
				.append(this.getField().getFieldName())
				.append(' ')
				.append(mComparison.asOperator());

		// For null comparisons the string ends after the operator, e.g. "(<field name> is null)".
		if ((mValue != null) && !mComparison.isNullComparisonType()) {
			sb.append(' ');
			StringFilter.valueToFilterString(sb, value);
		}
		sb.append(')');

		String result = sb.toString();

		return result;
	}

	/**
	 * Der Vergleichswert des Filters der sowohl als <code>Date</code> als
	 * auch als <code>Integer</code> angegeben werden kann. Die Variable kann aber
	 * auch <code>null</code> sein.
	 */
	private Object mValue;
	
	/**
	 * Die Vergleichsoperation des Filters.
	 */
	private FilterComparison mComparison;
}
