package de.dorrevia.mtext.workbench.datadictionary.variableindex;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.eclipse.core.resources.IFile;

/**
 *  This class provides constants and methods for handling occurrence records.
 */
public class OccurrenceRecordDocument {

    /** lucene field: project-name in which the variable is used. */
    public static final String FIELD_OCCURRENCE_PROJECT = "occ_prj";

    /** lucene field: name of the variable. */
    public static final String FIELD_VARIABLE_NAME      = "var";

    /** lucene field: name of the file where the occurrence is located. */
    public static final String FIELD_OCCURENCE_FILE     = "occ";

    /** lucene field: lines where the variable occurs (one entry for each position). */
    public static final String FIELD_LINES              = "lin";

    /** lucene field: positions (character) on the line. The position is relative the beginning of the line. */
    public static final String FIELD_POSITIONS          = "pos";

    /** Separator for writing int (arrays) into a string. */
    public static final String INT_SEPARATOR            = ";";

    /**
     * Returns a new lucene document that defines an occurrence record. The information for the {@link #FIELD_LINES} and {@link #FIELD_POSITIONS} fields
     * must be a list of numbers separated by {@link #INT_SEPARATOR}. These fields are not indexed, because they are only returned with the located
     * results.
     * 
     * @param projectName Name of the project in which the variable occurs.
     * @param varName Name of the occurring variable.
     * @param occFile Name of the file in which the occurrence is located.
     * @param lines A string containing the line of each occurrence, separated by {@link #INT_SEPARATOR}.
     * @param positions A string containing the position on the line of each occurrence, separated by {@link #INT_SEPARATOR}.
     * @return Lucene document.
     */
    public static Document getDocument(String projectName, String varName, String occFile, String lines, String positions) {
        Document doc = new Document();
        // UN_TOKENIZED stores the whole value as a single term, which is what the exact TermQuery
        // lookups in LuceneSearch rely on.
        doc.add(new Field(FIELD_OCCURRENCE_PROJECT, projectName, Field.Store.YES, Field.Index.UN_TOKENIZED));
        // Lower-cased here so that queries normalized by LuceneSearch.normalizeValue find it
        // regardless of the original case.
        doc.add(new Field(FIELD_VARIABLE_NAME, varName.toLowerCase(), Field.Store.YES, Field.Index.UN_TOKENIZED));
        doc.add(new Field(FIELD_OCCURENCE_FILE, occFile, Field.Store.YES, Field.Index.UN_TOKENIZED));
        // Stored but not indexed, so lines and positions can be read from a hit but never
        // searched. Entry i of lines pairs with entry i of positions; equal length is not checked
        // here.
        doc.add(new Field(FIELD_LINES, lines, Field.Store.YES, Field.Index.NO));
        doc.add(new Field(FIELD_POSITIONS, positions, Field.Store.YES, Field.Index.NO));
        return doc;
    }

    /**
     * Returns a new occurrence record for the given file; the project and path are taken from the file and the
     * line and position arrays are joined with {@link #INT_SEPARATOR}.
     */
    public static Document getDocument(String varName, IFile occFile, int[] lines, int[] positions) {
        // The path uses toOSString so it equals the strings LuceneSearch builds for file lookups.
        return getDocument(occFile.getProject().getName(), varName, occFile.getFullPath().toOSString(), intsToString(lines), intsToString(positions));
    }

    /** Joins the values with {@link #INT_SEPARATOR}; the array must not be empty. */
    private static String intsToString(int[] intArray) {
        StringBuffer sb = new StringBuffer();
        // An empty array gives maxIndex -1 and fails at the final append with an index error.
        int maxIndex = intArray.length - 1;
        for (int index = 0; index < maxIndex; index++) {
            sb.append(intArray[index]);
            sb.append(INT_SEPARATOR);
        }
        // The last value is appended without a separator, so {3, 17, 42} becomes "3;17;42" with no
        // trailing ";".
        sb.append(intArray[maxIndex]);
        return sb.toString();
    }
}
