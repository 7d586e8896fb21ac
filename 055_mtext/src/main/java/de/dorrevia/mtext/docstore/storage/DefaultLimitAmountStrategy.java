package de.dorrevia.mtext.docstore.storage;

/**
 * Limits results by appending a clause after the select, e.g. 10 gives " fetch first 10 rows only
 * ".
 */
public class DefaultLimitAmountStrategy extends LimitAmountStrategy {

	@Override
	protected void addResultLimitPreSelect(ExtendedQuery query, int amountLimit) {

		// nothing to add; the limit is appended after the select
	}


	@Override
	protected void addResultLimitInSelect(ExtendedQuery query, int amountLimit) {

		// nothing to add; the limit is appended after the select
	}


	@Override
	protected void addResultLimitPostSelect(ExtendedQuery query, int amountLimit) {

		// Zero or a negative limit adds nothing, so every row is returned.
		if (amountLimit > 0) {

			query.addQueryPart(" fetch first ");
			query.addQueryPart(String.valueOf(amountLimit));
			query.addQueryPart(" rows only ");
		}
	}
}
