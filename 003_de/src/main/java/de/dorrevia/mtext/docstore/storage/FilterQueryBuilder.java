package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.FilterField;
import de.dorrevia.mtext.docstore.model.AndListFilter;
import de.dorrevia.mtext.docstore.model.BooleanListFilter;
import de.dorrevia.mtext.docstore.model.CombinedListFilter;
import de.dorrevia.mtext.docstore.model.ComplexListFilter;
import de.dorrevia.mtext.docstore.model.DateListFilter;
import de.dorrevia.mtext.docstore.model.DocumentIdentMultiListFilter;
import de.dorrevia.mtext.docstore.model.DocumentIdentSimpleListFilter;
import de.dorrevia.mtext.docstore.model.DocumentTypeListFilter;
import de.dorrevia.mtext.docstore.model.FacetsListFilter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.model.OrListFilter;
import de.dorrevia.mtext.docstore.model.PropertyListFilter;
import de.dorrevia.mtext.docstore.model.PropertyListFilter.FilterMode;
import de.dorrevia.mtext.docstore.model.PropertyMultiListFilter;
import de.dorrevia.mtext.docstore.model.PropertySimpleListFilter;
import de.dorrevia.mtext.docstore.model.StringListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.model.project.HierarchicalTreeBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Class to build SQL-expressions for {@link de.dorrevia.mtext.docstore.model.ListFilter} instances.
 */
public class FilterQueryBuilder {
	
	/**
	 * Property names starting with this prefix are looked up in the print-info key table instead
	 * of the properties table.
	 */
	private static final String PRINTOUT_PREFIX = "PrintoutInformation.";
	
	/**
	 * Limit of values that can be used within "in"-conditions in queries.
	 */
	public static final int CONDITION_IN_LIMIT = 500;

	/**
	 * Used by {@link #buildQuery(ListFilter, ExtendedQuery, String, int)} and {@link #appendFilter(ListFilter, ExtendedQuery, int)}
	 * to specify that the query filters for documents.
	 */
	public static final int QUERY_TYPE_DOCUMENTS = 1;
	
	/**
	 * Used by {@link #buildQuery(ListFilter, ExtendedQuery, String, int)} and {@link #appendFilter(ListFilter, ExtendedQuery, int)}
	 * to specify that the query filters for properties.
	 */
	public static final int QUERY_TYPE_PROPERTIES = 2;
	
	/**
	 * Prefix of the database tables.
	 */
	protected String mDatabasePrefix;
	
	/**
	 * Limit of values in conditions that should be handled by an additional temporary table.
	 */
	protected int mConditionInLimit = CONDITION_IN_LIMIT;
	
	/**
	 * Flag to indicate whether queries are built for documents (<i>true</i>) or resources (<i>false</i>).
	 */
	private final boolean mDocumentQuery;
	
	/**
	 * Locale to use for i18n queries.
	 */
	private final Locale mLocale;
	
	/**
	 * Constructs a new instance to build queries for documents or resources
	 * @param databasePrefix database prefix for the access to the database table.
	 * @param documentQuery <i>true</i> for queries on document elements or <i>false</i> for queries on resources.
	 * @param locale locale to use. 
	 */
	public FilterQueryBuilder(String databasePrefix, boolean documentQuery, Locale locale) {
		super();
		mDatabasePrefix = databasePrefix;
		mDocumentQuery = documentQuery;
		mLocale = locale;
	}
	
	/**
	 * Gets the database prefix for the access to the database table.
	 * @return prefix.
	 */
	protected String getDatabasePrefix() {
		return mDatabasePrefix;
	}
	
	/**
	 * Builds the SQL-expression for the specified ListFilter and adds it to the specified ExtendedQuery (without prior WHERE-modifier).
	 * 
	 * @param filter ListFilter to create the new SQL expression from. If this parameter is <i>null</i> or empty, nothing is added to <i>result</i>.
	 * @param result ExtendedQuery to add the query conditions for the filter to. 
	 * @param operatorToUse operator/conjunction (e.g. "and"/"or") to use to combine the conditions from different ListFilter used within
	 * 		  the specified ListFilter.
	 * @throws SeriousStorageException Error while creating the query expression for the filter.  
	 */
	public void buildQuery(ListFilter filter, ExtendedQuery result, String operatorToUse) throws SeriousStorageException {
		buildQuery(filter, result, operatorToUse, QUERY_TYPE_DOCUMENTS);
	}

	/**
	 * Builds the SQL-expression for the specified <i>filter</i> and fills it into the specified ExtendedQuery.
	 * 
	 * @param filter ListFilter to create the SQL expression for. If this parameter is <i>null</i> or does not
	 * 		  contain any information that can be used for the SQL expression creation, no content is added to the
	 * 		  specified query.
	 * @param result ExtendedQuery to add the query conditions for the filter to. 
	 * @param operatorToUse operator/conjunction (e.g. "and"/"or") to use to combine the conditions from different ListFilter used within
	 * 		  the specified ListFilter.
	 * @param queryType indicates whether to filter for documents or properties.
	 * @throws SeriousStorageException Error while creating the query expression for the filter.
	 */
	public void buildQuery(ListFilter filter, ExtendedQuery result, String operatorToUse, int queryType) throws SeriousStorageException {
		if (filter == null || filter.isEmpty()) {
			return;
		}
	
		// The parentheses keep the filter's internal "or" joins from mixing with conditions
		// already in the query.
		result.addCondition("(", operatorToUse);
		appendFilter(filter, result, queryType);
		result.addQueryPart(")");		
	}
	/**
	 * (Internal) Builds the SQL-expression for the specified <i>filter</i> and fills it into the specified ExtendedQuery.
	 * 
	 * @param filter ListFilter to create the SQL expression for. If this parameter is <i>null</i> or does not
	 * 		  contain any information that can be used for the SQL expression creation, no content is added to the
	 * 		  specified query.
	 * @param result ExtendedQuery to add the query conditions for the filter to. 
	 * @param operatorToUse operator/conjunction (e.g. "and"/"or") to use to combine the conditions from different ListFilter used within
	 * 		  the specified ListFilter.
	 * @param isStarted flag to indicate whether a filter-statement had already been added to the specified ExtendedQuery.
	 * @return flag to indicate if the filter statement had been added to <i>result</i>.
	 * @throws SeriousStorageException Error while creating the query expression for the filter.
	 */
	protected boolean buildQuery(ListFilter filter, ExtendedQuery result, String operatorToUse, boolean isStarted) throws SeriousStorageException {
		return buildQuery(filter, result, operatorToUse, QUERY_TYPE_DOCUMENTS, isStarted);
	}

	/**
	 * (Internal) Builds the SQL-expression for the specified <i>filter</i> and fills it into the specified ExtendedQuery.
	 * 
	 * @param filter ListFilter to create the SQL expression for. If this parameter is <i>null</i> or does not
	 * 		  contain any information that can be used for the SQL expression creation, no content is added to the
	 * 		  specified query.
	 * @param result ExtendedQuery to add the query conditions for the filter to. 
	 * @param operatorToUse operator/conjunction (e.g. "and"/"or") to use to combine the conditions from different ListFilter used within
	 * 		  the specified ListFilter.
	 * @param queryType indicates whether to filter for documents or properties.
	 * @param isStarted flag to indicate whether a filter-statement had already been added to the specified ExtendedQuery.
	 * @return flag to indicate if the filter statement had been added to <i>result</i>.
	 * @throws SeriousStorageException Error while creating the query expression for the filter.
	 */
	protected boolean buildQuery(ListFilter filter, ExtendedQuery result, String operatorToUse, int queryType, boolean isStarted) throws SeriousStorageException {
		// Null and empty filters return the incoming flag unchanged, so a caller chaining
		// subfilters emits the operator only between written parts: with subfilters a, empty, c
		// the output is "(a) and (c)".
		if (filter == null) {
			return isStarted;							
		}
		if (filter.isEmpty()) {
			return isStarted;				
		}
		
		if (isStarted) {
			result.addQueryPart(operatorToUse);
		}
		result.addQueryPart("(");
		appendFilter(filter, result, queryType);
		result.addQueryPart(")");		
		
		return true;
	}

	/**
	 * Fills the SQL-expression for the specified ListFilter into the specified ExtendedQuery.
	 * @param filter ListFilter to create the expression from. An IllegalArgumentException is thrown if this
	 * 		  ListFilter is not supported.
	 * @param result ExtendedQuery to add the expression to.
	 * @param queryType query type to use to create the query.
	 * @throws SeriousStorageException Error while creating the query expression.   
	 */
	protected void appendFilter(ListFilter filter, ExtendedQuery result, int queryType)  throws SeriousStorageException {
		// The first matching type wins; an unlisted ListFilter type throws
		// IllegalArgumentException rather than SeriousStorageException.
		if (filter instanceof StringListFilter) {
			appendStringFilter((StringListFilter)filter, result);
		}
		else if (filter instanceof BooleanListFilter) {
			appendBooleanFilter((BooleanListFilter)filter, result);
		}
		else if (filter instanceof DateListFilter) {
			appendDateFilter((DateListFilter)filter, result);
		}
		else if (filter instanceof DocumentTypeListFilter) {
			appendDocumentTypeFilter((DocumentTypeListFilter)filter, result);
		}
		else if (filter instanceof PropertyMultiListFilter) {
			appendPropertyFilter((PropertyMultiListFilter)filter, result, queryType);
		}
		else if (filter instanceof PropertySimpleListFilter) {
			appendPropertyFilter((PropertySimpleListFilter)filter, result, queryType, false);
		}
		else if (filter instanceof DocumentIdentMultiListFilter) {
			appendDocumentIdentFilter((DocumentIdentMultiListFilter)filter, result);
		}
		else if (filter instanceof DocumentIdentSimpleListFilter) {
			appendDocumentIdentFilter((DocumentIdentSimpleListFilter)filter, result);
		}
		else if (filter instanceof AndListFilter) {
			appendCombinedFilter((AndListFilter)filter, result);
		}
		else if (filter instanceof PropertiesAndListFilter) {
			appendPropertiesAndFilter((PropertiesAndListFilter)filter, result);
		}
		else if (filter instanceof OrListFilter) {
			appendCombinedFilter((OrListFilter)filter, result);
		}
		else if (filter instanceof PropertiesOrListFilter) {
			appendPropertiesOrFilter((PropertiesOrListFilter)filter, result, queryType);
		}
		else if (filter instanceof VirtualTreeListFilter) {
			appendVirtualTreeFilter((VirtualTreeListFilter)filter, result, queryType);
		}
		else if (filter instanceof FacetsListFilter) {
			appendFacetsFilter((FacetsListFilter)filter, result, queryType);
		}
		else {
			throw new IllegalArgumentException("Unknown instance od ListFilter detected (" + filter.getClass().getName() + ").");
		}	
	}


	/**
	 * Fills the SQL-expression for the specified StringListFilter into the specified ExtendedQuery.
	 * @param filter ListFilter to create the expression from. 
	 * @param result ExtendedQuery to add the expression to.
	 */
	protected void appendStringFilter(StringListFilter filter, ExtendedQuery result) {
		FilterField field = filter.getField();
		ListFilterComparison comparison = filter.getComparison();
		String value = filter.getValue();
		boolean caseSensitive = filter.isCaseSensitive();
		boolean exactMatch = filter.isExactMatch();
		
		// Queries with a locale get a two-way title/description match: a row of the localized
		// table for that locale whose value matches, or else the base column matches and no
		// localized row exists for that locale. mDocumentQuery selects whether the document or the
		// resource table and column names are emitted. The locale id is bound twice, once
		// per subquery.
		if ((mLocale != null) 
				&& ((field == FilterField.TITLE) || (field == FilterField.DESCRIPTION))) {
			result.addQueryPart("(");
			result.addQueryPart(getForeignKey(QUERY_TYPE_DOCUMENTS) + " in (select ");
			result.addQueryPart(mDocumentQuery ? "I18NIDENT" : "RI18NIDENT");
			result.addQueryPart(" from ");
			result.addQueryPart(getDatabasePrefix());
			result.addQueryPart(mDocumentQuery ? "MXCSDOCI18N" : "MXCSRESI18N");
			result.addQueryPart(" I where I.");
			result.addQueryPart(mDocumentQuery ? "I18NLOCALE" : "RI18NLOCALE");
			result.addQueryPart(" = ? and ", CommonDatabase.getLocaleID(mLocale));
			appendStringFilter("I." + fieldName(field, true), comparison, value, caseSensitive, exactMatch, result);
			result.addQueryPart(")");
			result.addQueryPart(" or (");
			appendStringFilter("DOC." + fieldName(field), comparison, value, caseSensitive, exactMatch, result);
			result.addQueryPart(" and ");
			result.addQueryPart(getForeignKey(QUERY_TYPE_DOCUMENTS) + " not in (select ");
			result.addQueryPart(mDocumentQuery ? "I18NIDENT" : "RI18NIDENT");
			result.addQueryPart(" from ");
			result.addQueryPart(getDatabasePrefix());
			result.addQueryPart(mDocumentQuery ? "MXCSDOCI18N" : "MXCSRESI18N");
			result.addQueryPart(" J where J.");
			result.addQueryPart(mDocumentQuery ? "I18NLOCALE" : "RI18NLOCALE");
			result.addQueryPart(" = ?)", CommonDatabase.getLocaleID(mLocale));
			result.addQueryPart("))");
		}
		else {
			appendStringFilter("DOC." + fieldName(field), comparison, value, caseSensitive, exactMatch, result);
		}
	}

	/**
	 * Creates the query representation of a filter condition on a string field or property.
	 * @param fieldName name of the string field or property.
	 * @param comparison comparison operation to use.
	 * @param value value to compare the database value with.
	 * @param caseSensitive flag to indicate if the comparison should be case sensitive.
	 * @param exactMatch flag to indicate whether a "like"-filter should match exactly (i.e. SQL It is
	 * 		  interpreted as a "like"-filter) or should be matched with
	 * 		  wildcard in front and back of the searchString.
	 * @param result ExtendedQuery to which the query represenation is added.
	 */
	protected void appendStringFilter(String fieldName, ListFilterComparison comparison, 
			String value, boolean caseSensitive, boolean exactMatch, ExtendedQuery result) {
		// A null value is expected with IS_NULL or IS_NOT_NULL; only those two add a predicate.
		if (value == null) {
			result.addQueryPart(fieldName);
			if (ListFilterComparison.IS_NULL.equals(comparison)) {
				result.addQueryPart(" is null");
			}
			else if (ListFilterComparison.IS_NOT_NULL.equals(comparison)) {
				result.addQueryPart(" is not null");
			}
		}
		else {
			// Both sides are upper-cased; String.toUpperCase() uses the default JVM locale.
			if (!caseSensitive) {
				fieldName = "UPPER(" + fieldName + ")";
				value = value.toUpperCase();
			}					
			// SQL "<>" is never true for NULL, so NOT_EQUAL adds "or field is null" to keep rows
			// without a value; the parentheses keep that "or" from binding to surrounding
			// conditions.
			if (ListFilterComparison.NOT_EQUAL.equals(comparison)) {
				result.addQueryPart("(");
			}
			
			// A leading or trailing '*' becomes the SQL wildcard '%': "*abc" gives "%abc", "ab*"
			// gives "ab%", "*" gives "%". A '*' elsewhere is left as is.
			boolean starts = value.startsWith("*");
			boolean ends = value.endsWith("*");
			if ((starts) || (ends)) {
				if (starts) {
					value = "%" + value.substring(1); 
				}
				if (ends) {
					value = value.substring(0, value.length() - 1) + "%";
				}
			}
			else if (!exactMatch && isLike(comparison)) {
				value = "%" + value + "%";
			}
			
			result.addQueryPart(fieldName);
			result.addQueryPart(getOperator(comparison));
			result.addQueryPart("?", value);
			
			if (ListFilterComparison.NOT_EQUAL.equals(comparison)) {
				result.addQueryPart(" or ");
				result.addQueryPart(fieldName);
				result.addQueryPart(" is null)");
			}
		}
	}

	/**
	 * Creates the query representation of a filter condition on a string field or property using the in-operator.
	 * @param fieldName name of the string field or property.
	 * @param caseSensitive flag to indicate if the comparison should be case sensitive.
	 * @param result ExtendedQuery to which the query represenation is added.
	 * @param values list of values to use.
	 */
	protected void appendInStringFilter(String fieldName, boolean caseSensitive, ExtendedQuery result, String... values) {
		if (!caseSensitive) {
			fieldName = "UPPER(" + fieldName + ")";
		}
		
		result.addQueryPart(fieldName);
		result.addQueryPart(" in (");
		
		for (int i=0; i<values.length; i++) {
			String value = values[i];
			if (!caseSensitive) {
				value = value.toUpperCase();
			}					

			if (i > 0) {
				result.addQueryPart(",");
			}
			
			result.addQueryPart("?", value);
		}
		
		result.addQueryPart(")");
	}
	
	/**
	 * Fills the SQL-expression for the specified BooleanListFilter into the specified ExtendedQuery.
	 * @param filter ListFilter to create the expression from.
	 * @param result ExtendedQuery to add the expression to.
	 * @throws SeriousStorageException Error while creating the query expression.    
	 */
	protected void appendBooleanFilter(BooleanListFilter filter, ExtendedQuery result) throws SeriousStorageException {
		// IS_LOCKED is only accepted for documents; for resources the flag stays false and the
		// method throws.
		boolean knownField = false;
				
		if (FilterField.IS_LOCKED.equals(filter.getField())) {
			if (mDocumentQuery) {
				// Only use on documents!
				result.addQueryPart("DOC.DOCLOCKTYPE = ?", filter.isValue() ? 1 : 0);
				knownField = true;
			}
		}
		else if (FilterField.STATE.equals(filter.getField()) || FilterField.IS_DELETED.equals((filter.getField()))) {
			if (mDocumentQuery) {
				result.addQueryPart("DOC.DOCSTATE = ?", filter.isValue() ? 1 : 0);
			}
			else {
				result.addQueryPart("DOC.RESSTATE = ?", filter.isValue() ? 1 : 0);
			}
			knownField = true;
		}
		else if (FilterField.IS_TONIC_WORKING_COPY_DOCUMENT.equals(filter.getField())) {
			// map TONIC working copy document to documents named ~~<unique name>, i.e. not deleted
			// and type is TONIC document
			boolean value = filter.isValue();
			// The flag is rewritten as a combined filter and rendered recursively. true: name like
			// "~~%" and state 1 and type TONIC. false: the OR of name not like "~~%", state 0, or
			// any other document type except UNKNOWN.
			String namePattern = "~~%";
			CombinedListFilter newFilter;
			if (!value) {
				newFilter = new OrListFilter();
				StringListFilter nameFilter = new StringListFilter(
						FilterField.NAME, ListFilterComparison.NOT_LIKE, namePattern, true, true);
				// no TONIC document (all other document types at all or TONIC not deleted)
				BooleanListFilter isDeletedFilter = new BooleanListFilter(FilterField.STATE, false);
				newFilter.add(nameFilter);
				newFilter.add(isDeletedFilter);
				
				// UNKNOWN is skipped because it renders as "1=1", which would make the whole OR
				// match everything.
				for (DocumentType documentType : DocumentType.values()) {
					if (!DocumentType.TONIC.equals(documentType) && !DocumentType.UNKNOWN.equals(documentType)) {
						DocumentTypeListFilter documentTypeFilter = new DocumentTypeListFilter(documentType);
						newFilter.add(documentTypeFilter);
					}
				}
			}
			else {
				newFilter = new AndListFilter();
				// TONIC working copy document (not deleted and name starts with "~~")
				StringListFilter nameFilter = new StringListFilter(
						FilterField.NAME, ListFilterComparison.LIKE, namePattern, true, true);
				BooleanListFilter isDeletedFilter = new BooleanListFilter(FilterField.STATE, true);
				DocumentTypeListFilter documentTypeFilter = new DocumentTypeListFilter(DocumentType.TONIC);
				newFilter.add(nameFilter);
				newFilter.add(isDeletedFilter);
				newFilter.add(documentTypeFilter);
			}
			appendCombinedFilter(newFilter, result);
			knownField = true;
		}
		
		if (!knownField) {
			throw new IllegalArgumentException("Field " + filter.getField() + " is not supported by boolean document list filter.");
		}
	}

	/**
	 * Fills the SQL-expression for the specified DateListFilter into the specified ExtendedQuery.
	 * @param filter ListFilter to create the expression from.
	 * @param result ExtendedQuery to add the expression to.
	 */
	protected void appendDateFilter(DateListFilter filter, ExtendedQuery result) {
		result.addQueryPart("DOC.");
		result.addQueryPart(fieldName(filter.getField()));
		if (filter.getValue() == null) {
			if (ListFilterComparison.IS_NULL.equals(filter.getComparison())) {
				result.addQueryPart(" is null");
			}
			else if (ListFilterComparison.IS_NOT_NULL.equals(filter.getComparison())) {
				result.addQueryPart(" is not null");
			}
		}
		else {
			result.addQueryPart(getOperator(filter.getComparison()));
			Object queryValue = filter.getValue();
			// For OLDER_THAN the value must be an Integer day count and is replaced by midnight
			// today minus that many days; 7 yields midnight seven days before today in the default
			// time zone.
			if (ListFilterComparison.OLDER_THAN.equals(filter.getComparison())) {
				int days = (Integer)filter.getValue();
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				cal.add(Calendar.DAY_OF_YEAR, -days);
				queryValue = cal.getTime();
			}
			result.addQueryPart("?", queryValue);
		}
	}

	/**
	 * Fills the SQL-expression for the specified DocumentTypeListFilter into the specified ExtendedQuery.
	 * @param filter ListFilter to create the expression from.
	 * @param result ExtendedQuery to add the expression to.
	 */
	protected void appendDocumentTypeFilter(DocumentTypeListFilter filter, ExtendedQuery result) {

		// UNKNOWN means no restriction, rendered as an always-true condition.
		if (DocumentType.UNKNOWN.equals(filter.getValue())) {
			// Special case, i.e. no filter
			result.addQueryPart("1=1");
			return;
		}
				
		result.addQueryPart("DOC.");
		result.addQueryPart(fieldName(filter.getField()));
		result.addQueryPart(" = ");

		de.dorrevia.mtext.docstore.model.DocumentType docType;
		// CLASSIC maps to DOCUMENT for documents and DATA_BINDING for resources; every other type
		// maps to the TONIC variant.
		if (mDocumentQuery) {
			docType = DocumentType.CLASSIC.equals(filter.getValue()) ? 
					de.dorrevia.mtext.docstore.model.DocumentType.DOCUMENT : de.dorrevia.mtext.docstore.model.DocumentType.TONIC_DOCUMENT;
		}
		else {
			docType = DocumentType.CLASSIC.equals(filter.getValue()) ?
					de.dorrevia.mtext.docstore.model.DocumentType.DATA_BINDING : de.dorrevia.mtext.docstore.model.DocumentType.TONIC_TEMPLATE;
		}
		result.addQueryPart("? ", docType.getTypeValue());
	}

	/**
	 * Fills the SQL-expression for the specified DocumentIdentMultiListFilter into the specified ExtendedQuery.
	 * @param filter ListFilter to create the expression from.
	 * @param result ExtendedQuery to add the expression to.
	 * @throws SeriousStorageException Error while creating the query expression.    
	 */
	protected void appendDocumentIdentFilter(DocumentIdentMultiListFilter filter, ExtendedQuery result) throws SeriousStorageException {
		// Zero ids match nothing; below the limit each id is bound in an in-list; at or above it
		// the ids go to a temporary table. With the default 500, 499 ids are inlined and 500 use
		// the table.
		int size = filter.size();
		if (size <= 0) {
			result.addQueryPart(" FALSE ");
		}
		else if (size < mConditionInLimit){
			Iterator<Long> ids = filter.getValues();
		
			result.addQueryPart("DOC.DOCIDENT in (");
			while (ids.hasNext()) {
				result.addQueryPart("?", ids.next());
				if (ids.hasNext()) {
					result.addQueryPart(", ");
				}
			}
			result.addQueryPart(") ");
		}
		else {
			// too many values for an in-condition, use a temporary table instead
			result.switchToActive();
			String table = result.getDocumentDatabase().prepareTemporaryTable(filter.getValues());
			result.registerTemporaryTable(table);
			result.addQueryPart("DOC.DOCIDENT in (select VALUE from ");
			result.addQueryPart(table);
			result.addQueryPart(")");
		}
	}

	/**
	 * Fills the SQL-expression for the specified DocumentIdentSimpleListFilter into the specified ExtendedQuery.
	 * @param filter ListFilter to create the expression from.
	 * @param result ExtendedQuery to add the expression to.
	 */
	protected void  appendDocumentIdentFilter(DocumentIdentSimpleListFilter filter, ExtendedQuery result) {
		result.addQueryPart("DOC.DOCIDENT = ? ", filter.getValue());
	}
	
	protected void appendPropertyFilter(PropertyMultiListFilter filter, ExtendedQuery result, int queryType) {
		// Resolution order: print-info keys by prefix, then a system metadata column (documents
		// only), then the properties table.
		if (filter.getName().startsWith(PRINTOUT_PREFIX)) {
			appendPrintoutFilter(filter, result, queryType);
			return;
		}
		String normalizedName = PropertyListFilter.normalizePropertyKey(filter.getName());
		// The system metadata path ignores the filter mode and matches case-sensitively against
		// the value list.
		SystemMetadataName systemMeta = mDocumentQuery ? SystemMetadataName.forPropertyName(normalizedName) : null;
		if (systemMeta != null) {
			// Use the system metadata column instead of the properties table.
			appendInStringFilter("DOC." + systemMeta.getColumnName(), true, result, filter.getValuesArray());
			return;
		}
		
		// A missing mode means IS_IN; any mode other than IS_IN or EXISTS throws.
		FilterMode mode = getFilterModeOrDefault(filter);
		switch (mode) {
		case IS_IN:
			result.addQueryPart(getForeignKey(queryType));
			result.addQueryPart(" in");
			break;
		case EXISTS:
			result.addQueryPart(" exists");
			break;
		default:
			throw new IllegalArgumentException("Filter mode '"  + mode.toString() + "' is not valid property filter mode");		
		}
		
		if (mDocumentQuery) {
			result.addQueryPart(" (select PROP.DCPPIDENT from ");
			result.addQueryPart(getDatabasePrefix());
			result.addQueryPart("MXCSDOCUMENTPROPERTIES PROP where ");
			result.addQueryPart("(PROP.DCPPNAME = ?) and ", normalizedName);
			result.addQueryPart("(PROP.DCPPVALUE in (");
		}
		else {
			result.addQueryPart(" (select PROP.RSPPIDENT from ");
			result.addQueryPart(getDatabasePrefix());
			result.addQueryPart("MXCSRESOURCEPROPERTIES PROP where ");
			result.addQueryPart("(PROP.RSPPNAME = ?) and ", normalizedName);
			result.addQueryPart("(PROP.RSPPVALUE in (");
		}
				
		Iterator<String> values = filter.getValues();
		while (values.hasNext()) {
			result.addQueryPart("?", values.next());
			if (values.hasNext()) {
				result.addQueryPart(",");
			}
		}
		result.addQueryPart("))");
		
		// EXISTS gets its correlation to the outer row inside the subquery, before the closing
		// parenthesis.
		if (mode == FilterMode.EXISTS) {
			result.addQueryPart(" and (");
			result.addQueryPart(getForeignKey(queryType));
			result.addQueryPart(" = ");
			result.addQueryPart(mDocumentQuery ? "PROP.DCPPIDENT" : "PROP.RSPPIDENT");
			result.addQueryPart(")");
		}
		
		result.addQueryPart(")");
	}

	protected void appendPrintoutFilter(PropertyMultiListFilter filter, ExtendedQuery result, int queryType) {
		// The prefix is stripped before binding, so "PrintoutInformation.Foo" is looked up as key
		// "Foo".
		String normalizedName = filter.getName().substring(PRINTOUT_PREFIX.length());
		result.addQueryPart(getForeignKey(queryType));
		result.addQueryPart(" in (select PIK.PIKDocIdent from ");
		result.addQueryPart(getDatabasePrefix());
		result.addQueryPart("MXCSDOCPRINTINFOKEYS PIK where ");
		result.addQueryPart("(PIK.PIKKey = ?) and ", normalizedName);
		result.addQueryPart("(PIK.PIKValue in (");
		
		Iterator<String> values = filter.getValues();
		while (values.hasNext()) {
			result.addQueryPart("?", values.next());
			if (values.hasNext()) {
				result.addQueryPart(",");
			}
		}
		// Closes the value list, the value group and the subquery.
		result.addQueryPart(")))");
	}

	protected void appendPrintoutFilter(PropertySimpleListFilter filter, ExtendedQuery result, int queryType) {
		String name = filter.getName().substring(PRINTOUT_PREFIX.length());
		String value = filter.getValue();
		String operator = getOperator(filter.getComparison());

		result.addQueryPart(getForeignKey(queryType));
		result.addQueryPart(" in (select PIK.PIKDocIdent from ");
		result.addQueryPart(getDatabasePrefix());
		result.addQueryPart("MXCSDOCPRINTINFOKEYS PIK where ");
		result.addQueryPart("(PIK.PIKKey = ?) and ", name);
		result.addQueryPart("(PIK.PIKValue");
		result.addQueryPart(operator);
		result.addQueryPart("?))", value);		
	}

	/**
	 * IS_NULL is expressed as "not in"/"not exists" over rows whose value is not null, so it
	 * matches owners with no non-null value for the property; IS_NOT_NULL uses the same subquery
	 * without negation. An IS_NULL comparison flips an incoming invert flag.
	 */
	protected void appendPropertyFilter(PropertySimpleListFilter filter, ExtendedQuery result, int queryType, boolean invert) {
		if (filter.getName().startsWith(PRINTOUT_PREFIX)) {
			appendPrintoutFilter(filter, result, queryType);
			return;
		}

		String name = PropertyListFilter.normalizePropertyKey(filter.getName());
		String value = filter.getValue();
		FilterMode mode = getFilterModeOrDefault(filter);
		ListFilterComparison comparison = filter.getComparison();

		SystemMetadataName systemMeta = mDocumentQuery ? SystemMetadataName.forPropertyName(name) : null;
		if (systemMeta != null) {
			// Use the system metadata column instead of the properties table.
			appendStringFilter("DOC." + systemMeta.getColumnName(), comparison, filter.getValue(), true, true, result);
			return;
		}
		
		// The first switch only validates the mode and, for IS_IN, writes the key, because "not"
		// must come between the key and "in".
		switch (mode) {
		case IS_IN:
			result.addQueryPart(getForeignKey(queryType));
			break;
		case EXISTS:
			break;
		default:
			throw new IllegalArgumentException("Filter mode '"  + mode.toString() + "' is not valid property filter mode");		
		}
		
		/*
		 * Handle null-operator by inverting the resulting condition.
		 */
		if (ListFilterComparison.IS_NULL.equals(comparison)) {
			invert = !invert;
		}
		
		if (invert) {
			result.addQueryPart(" not");
		}
		
		switch (mode) {
		case IS_IN:
			result.addQueryPart(" in");
			break;
		case EXISTS:
			result.addQueryPart(" exists");
			break;
		}
				
		if (mDocumentQuery) {
			result.addQueryPart(" (select PROP.DCPPIDENT from ");
			result.addQueryPart(getDatabasePrefix());
			result.addQueryPart("MXCSDOCUMENTPROPERTIES PROP where ");
			result.addQueryPart("(PROP.DCPPNAME = ?) and ", name);
			result.addQueryPart("(PROP.DCPPVALUE");
		}
		else {
			result.addQueryPart(" (select PROP.RSPPIDENT from ");
			result.addQueryPart(getDatabasePrefix());
			result.addQueryPart("MXCSRESOURCEPROPERTIES PROP where ");
			result.addQueryPart("(PROP.RSPPNAME = ?) and ", name);
			result.addQueryPart("(PROP.RSPPVALUE");
		}

		if (ListFilterComparison.IS_NOT_NULL.equals(comparison) || ListFilterComparison.IS_NULL.equals(comparison)) {
			result.addQueryPart(" is not null)");
		}
		else {
			String operator = getOperator(comparison);
			result.addQueryPart(operator);
			result.addQueryPart(" ?)", value);
		}
		
		// EXISTS has no key in front, so the correlation to the outer row is added inside the
		// subquery before it is closed.
		if (mode == FilterMode.EXISTS) {
			result.addQueryPart(" and (");
			result.addQueryPart(getForeignKey(queryType));
			result.addQueryPart(" = ");
			result.addQueryPart(mDocumentQuery ? "PROP.DCPPIDENT" : "PROP.RSPPIDENT");
			result.addQueryPart(")");
		}
		
		result.addQueryPart(")");		
	}

	/**
	 * Fills the SQL-expression for the specified AndListFilter/OrListFilter into the specified ExtendedQuery.
	 * The appended expression connects the expressions for the subfilters via the appropriate operator.
	 * @param filter ListFilter to create the expression from.
	 * @param result ExtendedQuery to add the expression to.
	 * @throws SeriousStorageException Error while creating the query expression.   
	 */
	protected void appendCombinedFilter(CombinedListFilter filter, ExtendedQuery result) throws SeriousStorageException {
		// For an OR filter, simple property subfilters are not rendered one by one but collected
		// and emitted once at the end as a single properties subquery, so they appear after all
		// other subfilters. For an AND filter no collector exists and each subfilter is rendered
		// in order.
		String operator = getOperator(filter);
		boolean isStarted = false;
		
		PropertiesListFilter propsFilter = getPropertiesFilter(filter);
		
		Iterator<ListFilter> subfilters = filter.subfilters();
		while (subfilters.hasNext()) {
			ListFilter subfilter = subfilters.next();

			if ((subfilter instanceof PropertySimpleListFilter) && (propsFilter != null)) {
				propsFilter.add((PropertySimpleListFilter)subfilter);
				continue;
			}

			isStarted = buildQuery(subfilter, result, operator, isStarted);
		}
		
		// The collector is rendered last and joined with the same operator; when it is null or
		// collected nothing, buildQuery adds nothing.
		buildQuery(propsFilter, result, operator, isStarted);
	}
	
	/**
	 * Three passes in this output order: system metadata conditions with a non-EQUAL comparison,
	 * then EQUAL conditions grouped per column, then one properties-table subquery for all other
	 * names. Example: state=a, state=b, x=1 gives "DOC.col in (?,?) or key in (select ... where
	 * ((name = ?) and (value = ?))))".
	 */
	protected void appendPropertiesOrFilter(PropertiesOrListFilter filter, ExtendedQuery result, int queryType) {
		Iterator<PropertySimpleListFilter> subfilters = filter.subfilters();
		boolean needPropertiesTable = false;
		EnumMap<SystemMetadataName, ArrayList<String>> allSystemMeta = new EnumMap<SystemMetadataName, ArrayList<String>>(SystemMetadataName.class);
		boolean needOr = false;
		while (subfilters.hasNext()) {
			PropertySimpleListFilter subfilter = subfilters.next();
			String propName = PropertyListFilter.normalizePropertyKey(subfilter.getName());

			SystemMetadataName systemMeta = mDocumentQuery ? SystemMetadataName.forPropertyName(propName) : null;
			if (systemMeta != null) {
				if (ListFilterComparison.EQUAL.equals(subfilter.getComparison())) {
					ArrayList<String> values = allSystemMeta.get(systemMeta);
					if (values == null) {
						values = new ArrayList<String>();
						allSystemMeta.put(systemMeta, values);
					}
					
					values.add(subfilter.getValue());
				}
				else {
					if (needOr) {
						result.addQueryPart(" or ");
					}
					needOr = true;
					
					appendStringFilter("DOC." + systemMeta.getColumnName(), subfilter.getComparison(), 
							subfilter.getValue(), true, true, result);	
				}
			}
			else {
				needPropertiesTable = true;
			}
		}

		if (mDocumentQuery) {
			// EnumMap iterates its keys in enum declaration order, so grouped columns are emitted
			// in that order whatever the subfilter order was.
			for (SystemMetadataName key : allSystemMeta.keySet()) {
				ArrayList<String> values = allSystemMeta.get(key);
				
				if (needOr) {
					result.addQueryPart(" or ");
				}
				needOr = true;

				// A single value becomes a plain equality, two or more become one in-list, both
				// compared case-sensitively.
				if (values.size() > 1) {
					appendInStringFilter("DOC." + key.getColumnName(), true, result, 
							values.toArray(new String[values.size()]));
				}
				else {
					appendStringFilter("DOC." + key.getColumnName(), ListFilterComparison.EQUAL, values.get(0), true, true, result);
				}
			}
		}

		if (needPropertiesTable) {
			if (needOr) {
				result.addQueryPart(" or ");
			}
			result.addQueryPart(getForeignKey(queryType));
			result.addQueryPart(mDocumentQuery ? " in (select PROP.DCPPIDENT from " : " in (select PROP.RSPPIDENT from ");
			result.addQueryPart(getDatabasePrefix());
			result.addQueryPart(mDocumentQuery ? "MXCSDOCUMENTPROPERTIES PROP where (" : "MXCSRESOURCEPROPERTIES PROP where (");

			// The second pass recomputes the system metadata lookup so it skips exactly the
			// entries handled above.
			subfilters = filter.subfilters();
			boolean innerNeedOr = false;
			while (subfilters.hasNext()) {
				PropertySimpleListFilter subfilter = subfilters.next();
				String propName = PropertyListFilter.normalizePropertyKey(subfilter.getName());
				SystemMetadataName systemMeta = mDocumentQuery ? SystemMetadataName.forPropertyName(propName) : null;
				if (systemMeta != null) {
					continue;
				}

				if (innerNeedOr) {
					result.addQueryPart(" or ");	
				}
				innerNeedOr = true;
				
				result.addQueryPart(mDocumentQuery ? "((PROP.DCPPNAME = ?) and " : "((PROP.RSPPNAME = ?) and ", propName);
				String operator = getOperator(subfilter.getComparison());
				result.addQueryPart(mDocumentQuery ? "(PROP.DCPPVALUE" : "(PROP.RSPPVALUE");
				result.addQueryPart(operator);
				result.addQueryPart("?))", subfilter.getValue());
			}
			
			result.addQueryPart("))");	
		}
	}
	
	/**
	 * Handles the specified PropertiesAndListFilter; no expression is added to the specified ExtendedQuery.
	 * @param filter ListFilter to create the expression from.
	 * @param result ExtendedQuery to add the expression to.
	 */
	protected void appendPropertiesAndFilter(PropertiesAndListFilter filter, ExtendedQuery result) {
	}

	/**
	 * Fills the SQL-expression for the specified VirtualTreeListFilter into the specified ExtendedQuery.
	 * @param filter ListFilter to create the expression from.
	 * @param result ExtendedQuery to add the expression to.
	 * @param queryType query type to use to create the query.
	 * @throws SeriousStorageException Error while creating the query expression.    
	 */
	protected void appendVirtualTreeFilter(VirtualTreeListFilter filter, ExtendedQuery result, int queryType) throws SeriousStorageException {
		// The custom filter and the facets filter are each parenthesized and joined with " and ";
		// a null or empty one is skipped without a dangling operator.
		boolean isStarted = false;
		if (filter.hasCustomFilter()) {
			isStarted = buildQuery(filter.getCustomFilter(), result, " and ", queryType, isStarted);
		}
		buildQuery(filter.getFacetsFilter(), result, " and ", queryType, isStarted);
	}

	/**
	 * Fills the SQL-expression for the specified FacetsListFilter into the specified ExtendedQuery.
	 * @param filter ListFilter to create the expression from.
	 * @param result ExtendedQuery to add the expression to.
	 * @param queryType query type to use to create the query.
	 */
	protected void appendFacetsFilter(FacetsListFilter filter, ExtendedQuery result, int queryType) {
		// Facet names and values are walked in parallel and the loop is driven by the values, so
		// the facet iterator must hold at least as many entries as the value iterator.
		Iterator<String> facets = filter.getFacetsIterator();
		Iterator<String> values = filter.getFacetValuesIterator();

		// mtext specific, this select must return a distinct List
		// The PROP.RSPPIDENT hold the DOC.RESIDENT and should be used here!
		result.addQueryPart(getForeignKey(queryType));
		result.addQueryPart(mDocumentQuery ? " in (select distinct PROP.DCPPIDENT from " : " in (select distinct PROP.RSPPIDENT from ");
		result.addQueryPart(getDatabasePrefix());
		result.addQueryPart(mDocumentQuery ? "MXCSDOCUMENTPROPERTIES PROP where (" : "MXCSRESOURCEPROPERTIES PROP where (");

		int count = 0;
		boolean hasHierarchical = false;
		while (values.hasNext()) {
			String facet = PropertyListFilter.normalizePropertyKey(facets.next());
			boolean hierarchical = HierarchicalTreeBuilder.isHierarchical(facet);
			String compare = hierarchical ? "like" : "=";
			String value = values.next();
			// Hierarchical facets match by prefix: value "a/b" is bound as "a/b%" and compared
			// with like.
			if (hierarchical) {
				value = value + "%";
				hasHierarchical = true;
			}
			if (mDocumentQuery) {
				result.addQueryPart("((PROP.DCPPNAME = ?) and ", facet);
				result.addQueryPart("(PROP.DCPPVALUE " + compare + " ?))", value);				
			}
			else {
				result.addQueryPart("((PROP.RSPPNAME = ?) and ", facet);
				result.addQueryPart("(PROP.RSPPVALUE " + compare + " ?))", value);				
			}
			count++;
			
			if (values.hasNext()) {
				result.addQueryPart(" or ");
			}
		}

		// With any hierarchical facet the property rows are only ORed, so one matching row
		// qualifies a document.
		if (hasHierarchical) {
			result.addQueryPart("))");			
		}
		else {
			// all facets must match: one property row per facet
			if (mDocumentQuery) {
				result.addQueryPart(") group by PROP.DCPPIDENT having count(PROP.DCPPNAME) >= ?)", count);
			}
			else {
				result.addQueryPart(") group by PROP.RSPPIDENT having count(PROP.RSPPNAME) >= ?)", count);			
			}
		}
	}
	
	private String getOperator(CombinedListFilter filter) {
		if (filter instanceof AndListFilter) {
			return " and ";
		}
		if (filter instanceof OrListFilter) {
			return " or ";
		}
		
		throw new IllegalArgumentException("Unknown instance of " + CombinedListFilter.class.getName() 
				+ " (" + filter.getClass().getName() + ")");
	}
	
	private PropertiesListFilter getPropertiesFilter(CombinedListFilter filter) {
		boolean isAndFilter = filter instanceof AndListFilter;
		
		if (filter instanceof OrListFilter) {
			return new PropertiesOrListFilter();
		}
		
		return null;
	}
	
	/**
	 * Every fragment refers to the main table as DOC; for QUERY_TYPE_PROPERTIES the outer query
	 * must also define the alias MAIN_PROP.
	 */
	private String getForeignKey(int queryType) {
		switch (queryType) {
		case QUERY_TYPE_DOCUMENTS:
			return mDocumentQuery ? "DOC.DOCIDENT" : "DOC.RESIDENT";
		case QUERY_TYPE_PROPERTIES:
			return mDocumentQuery ? "MAIN_PROP.DCPPIDENT" : "MAIN_PROP.RSPPIDENT";
		default:
			throw new IllegalArgumentException("Unknown query type (" + String.valueOf(queryType) + ") passed.");
		}
	}
	
	protected String fieldName(FilterField field) {
		return fieldName(field, false);
	}
	
	/**
	 * The i18n flag only changes the description and title column names; the resource branch maps
	 * fewer idents, and any unmapped ident throws.
	 */
	protected String fieldName(FilterField field, boolean i18n) {
		if (mDocumentQuery) {
			switch (field.ident()) {
			case 0:
				return "DOCNAME";
			case 1:
				return i18n ? "I18NDESCRIPTION" : "DOCDESCRIPTION";
			case 2:
				return "DOCCREATEDDATE";
			case 3:
				return "DOCCHANGEDDATE";
			case 4:
				return "DOCPRINTEDDATE";
			case 5:
				return "DOCLOCKEDDATE";
			case 6:
				return "DOCLOCKTYPE";
			case 8:
				return "DOCSTATE";
			case 9:
				return "DOCCREATORGUID";
			case 10:
				return "DOCCHANGERGUID";
			case 11:
				return "DOCPRINTEDBYGUID";
			case 12:
				return "DOCTYPE";
			case 15:
				return SystemMetadataName.METADATA_STATE.getColumnName();
			case 16:
				return SystemMetadataName.METADATA_ASSIGNEE.getColumnName();
			case 18:
				return i18n ? "I18NTITLE" : "DOCTITLE";
			}
		}
		else {
			switch (field.ident()) {
			case 0:
				return "RESNAME";
			case 1:
				return i18n ? "RI18NDESCRIPTION" : "RESDESCRIPTION";
			case 2:
				return "RESCREATEDDATE";
			case 3:
				return "RESCHANGEDDATE";
			case 8:
				return "RESSTATE";
			case 9:
				return "RESCREATORGUID";
			case 10:
				return "RESCHANGERGUID";
			case 12:
				return "RESTYPE";
			case 18:
				return i18n ? "RI18NTITLE" : "RESTITLE";
			}
		}
		
		throw new IllegalArgumentException("Illegal argument for fieldName(): " + field);
		
	}
	
	/**
	 * Operators carry their own surrounding spaces so callers can concatenate field, operator and
	 * placeholder directly; an unmapped ident throws.
	 */
	protected String getOperator(ListFilterComparison comparision) {
		switch (comparision.ident()) {
		case 0:
			return " = ";
		case 1:
			return " <> ";
		case 2:
			return " < ";
		case 3:
			return " <= ";
		case 4:
			return " > ";
		case 5:
			return " >= ";
		case 6:
			return " like ";
		case 7:
			return " not like ";
		case 8:
			return " < ";
		}
		
		throw new IllegalArgumentException("Illegal argument for getOperator(): " + comparision);
	}
	
	protected boolean isLike(ListFilterComparison comparision) {
		if (ListFilterComparison.LIKE.equals(comparision) || ListFilterComparison.NOT_LIKE.equals(comparision)) {
			return true;
		}
		return false;
	}
	
	protected FilterMode getFilterModeOrDefault(PropertyListFilter filter) {
		FilterMode mode = filter.getMode();
		if (mode == null) {
			mode = FilterMode.IS_IN;
		}
		return mode;
	}
	
	/**
	 * Class to collect {@link PropertySimpleListFilter} instances for constructing a corresponding query.
	 */
	protected abstract class PropertiesListFilter extends ComplexListFilter {
		
		/**
		 * List of filters, each filter is mapped on a condition in the constructed query.
		 */
		private ArrayList<PropertySimpleListFilter> mConditions;
		
		/**
		 * Constructs a new instance.
		 */
		protected PropertiesListFilter() {
			super();
			mConditions = new ArrayList<PropertySimpleListFilter>();
		}
		
		/**
		 * Adds a filter to the list of filters for the appended queries.
		 * @param filter PropertyListFilter to add.
		 */
		protected void add(PropertySimpleListFilter filter) {
			// Null and empty filters are dropped, so isEmpty stays true when nothing usable was
			// collected and the collector is then skipped.
			if ((filter != null) && !filter.isEmpty()) {
				mConditions.add(filter);
			}
		}
		
		/**
		 * Gets an iterator over the list of filters.
		 * @return iterator.
		 */
		protected Iterator<PropertySimpleListFilter> subfilters() {
			return mConditions.iterator();
		}

		/* (non-Javadoc)
		 * @see de.dorrevia.mtext.docstore.model.ListFilter#isEmpty()
		 */
		@Override
		public boolean isEmpty() {
			return mConditions.isEmpty();
		}
	}

	/**
	 * Class to collect {@link PropertySimpleListFilter} instances for constructing a corresponding "and"-combined query.
	 */
	protected class PropertiesAndListFilter extends PropertiesListFilter {
		
		/**
		 * Constructs a new instance.
		 */
		protected PropertiesAndListFilter() {
			super();
		}
	}

	/**
	 * Class to collect {@link PropertySimpleListFilter} instances for constructing a corresponding "or"-combined query.
	 */
	protected class PropertiesOrListFilter extends PropertiesListFilter {
		
		/**
		 * Constructs a new instance.
		 */
		protected PropertiesOrListFilter() {
			super();
		}
	}
}
