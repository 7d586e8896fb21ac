package de.dorrevia.mtext.workbench.datadictionary.variableindex;

import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;

import java.io.IOException;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 *  This class provides easy access to specific searches in the lucene index.
 */
public class LuceneSearch {

    /**
     * Searches for documents that match the given term and returns an instance of {@link Hits}.
     * 
     * @param term Term defining the searc criteria.
     * @param searcher Used working directory for searching.
     * @return Found match, or <code>null</code> if an exception occured.
     */
    public Hits find(Term term, IndexSearcher searcher) {
        try {
            TermQuery query = new TermQuery(term);
            // Hits loads documents on demand, so the searcher must stay open while the result is
            // read.
            Hits hits = searcher.search(query);
            return hits;
        } catch (IOException e) {
            // The failure is logged and turned into null. Callers cannot tell an I/O error from an
            // empty result and must check for null.
            DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
            // return null as if there is no result in the index
            return null;
        }
    }

    /**
     * Searches for documents that match all given field values. Each query item is combined by an AND.
     * 
     * @param fields Array of field names to search for.
     * @param queries Array of query values. Must have the same length as the fields array.
     * @param searcher Used working directory context.
     * @return Found documents that match all given values or <code>null</code> if the array lengths differ or an exception occured
     */
    public Hits findMulti(String[] fields, String[] queries, IndexSearcher searcher) {
        int length = fields.length;
        // Mismatched lengths give null, the same as an I/O failure. fields[i] is always paired
        // with queries[i].
        if (length != queries.length) {
            return null;
        }
        BooleanQuery bq = new BooleanQuery();
        for (int i = 0; i < length; i++) {
            String value = queries[i];
            String field = fields[i];
            // Every clause is MUST, so a document matches only if all field/value pairs match.
            // Values are normalized per field so they compare equal to the stored terms.
            bq.add(new TermQuery(new Term(field, normalizeValue(field, value))), BooleanClause.Occur.MUST);
        }
        try {
            Hits hits = searcher.search(bq);
            return hits;
        } catch (IOException e) {
            DataDictionary.logError(getClass(), e.getLocalizedMessage(), e);
            // return null as if there is no result in the index
            return null;
        }
    }

    /**
     * Returns a normalized value for the specified field. This method checks if the value should be {@link String#toLowerCase() lower case} or not.
     * 
     * @param field Name of the field.
     * @param value Value of that field.
     * @return Lower case or the same value depending on the type of the field value.
     */
    private String normalizeValue(String field, String value) {
        // Variable names are indexed in lower case (see OccurrenceRecordDocument.getDocument), so
        // the query is lower-cased too. That makes "CustomerId" find "customerid". "name" gets the
        // same treatment. Every other field, such as project names and paths, must match exactly.
        if ("name".equals(field) || OccurrenceRecordDocument.FIELD_VARIABLE_NAME.equals(field)) {
            return value.toLowerCase();
        }
        return value;
    }

    /**
     * Searches for documents that match the given term and returns an instance of {@link Hits}.
     * 
     * @param fieldName Name of the field to search for.
     * @param text Text to search for. The text must exactly match the one that was added with the lucene document.
     * @param searcher Used working directory for searching.
     * @return Found match, or <code>null</code> if an exception occured.
     * @see #find(Term, IndexSearcher)
     */
    public Hits find(String fieldName, String text, IndexSearcher searcher) {
        // Terms are compared as whole strings, so normalizing here is what makes name lookups
        // case-insensitive.
        Term term = new Term(fieldName, normalizeValue(fieldName, text));
        return find(term, searcher);
    }

    /**
     * Finds all documents that contain records for the project.
     * 
     * @param project Project of which the documents must be found.
     * @param searcher Used working directory for searching.
     * @return Found matches or <code>null</code> if an exception occured.
     */
    public Hits findByProject(IProject project, IndexSearcher searcher) {
        // Project names are not lower-cased, so the match is case-sensitive.
        return find("prj", project.getName(), searcher);
    }

    /**
     * Finds the document that contains the information for the specified definition file.
     * 
     * @param defFile File in which the variable is defined. Must contain a variable definition, or the result may be <code>null</code>.
     * @param searcher Used working directory for searching.
     * @return The document that contains the variable definitions of the specified file or <code>null</code>.
     */
    public Hits findByDefinitionFile(IFile defFile, IndexSearcher searcher) {
        // toOSString yields platform separators. This must be the same form that was written to
        // the index, which OccurrenceRecordDocument also builds with toOSString.
        String filePath = defFile.getFullPath().toOSString();
        return find("def", filePath, searcher);
    }

    /**
     * Searches for occurrence records of the specified variable in any file of the project.
     * 
     * @param variableName Name of the variable to search for.
     * @param project Project to search in.
     * @param searcher Used working directory for searching.
     * @return Result or <code>null</code> if not found or an exception occured.
     */
    public Hits findVariableOccurrencesInProject(String variableName, String project, IndexSearcher searcher) {
        // Field and value arrays are matched by position, so the two orders must agree: project,
        // then variable.
        return findMulti(new String[] { OccurrenceRecordDocument.FIELD_OCCURRENCE_PROJECT, OccurrenceRecordDocument.FIELD_VARIABLE_NAME }, new String[] {
                project, variableName }, searcher);
    }

    /**
     * Finds all occurrence records that point to the specified occurrence file.
     * 
     * @param occurrenceFile File in which the variable occurs.
     * @param searcher Used working directory for searching.
     * @return Result or <code>null</code>.
     */
    public Hits findByOccurrenceFile(IFile occurrenceFile, IndexSearcher searcher) {
        return find(OccurrenceRecordDocument.FIELD_OCCURENCE_FILE, occurrenceFile.getFullPath().toOSString(), searcher);
    }

    /**
     * Finds all occurrence records of the specified variable in occFile.
     * 
     * @param variableName Name of the variable.
     * @param occFile File in which the vairable may occur.
     * @param searcher Used working directory for searching.
     * @return See {@link #findMulti(String[], String[], IndexSearcher)}.
     */
    public Hits findVariableOccurrencesInFile(String variableName, IFile occFile, IndexSearcher searcher) {
        // Variable name first, then the file path in OS form, mirroring the field array order.
        return findMulti(new String[] { OccurrenceRecordDocument.FIELD_VARIABLE_NAME, OccurrenceRecordDocument.FIELD_OCCURENCE_FILE }, new String[] {
                variableName, occFile.getFullPath().toOSString() }, searcher);
    }

    /**
     * Finds the definition record for the specified variable in the project.
     * 
     * @param variableName Name of the variable of which the record should be returned.
     * @param project Project to search in.
     * @param searcher Used working directory for searching.
     * @return Result or <code>null</code> if there is no such record.
     */
    public Hits findVariableDefinitionInProject(String variableName, String project, IndexSearcher searcher) {
        // Definition records use the "prj" and "name" fields rather than the occurrence fields.
        // The name is lower-cased by normalizeValue.
        return findMulti(new String[] { "prj", "name" },
                new String[] { project, variableName }, searcher);
    }
}
