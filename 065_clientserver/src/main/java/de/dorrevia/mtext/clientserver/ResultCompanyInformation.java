package de.dorrevia.mtext.clientserver;

/**
 * This objects holds basic information about a company.
 */
public class ResultCompanyInformation extends ResultDepartmentInformation implements
        StreamParseable {

    /**
     * Takes the department defaults: key 0, parent key -1, active.
     */
    public ResultCompanyInformation() {}
    public ResultCompanyInformation(int key, String description,
            int parentKey, String name, boolean active) {
        super(key, description, parentKey, name, active);
    }

    /**
     * Writes all object data to a stream parser.
     */
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        // Adds no fields, so the stream layout is exactly that of ResultDepartmentInformation,
        // including its department list.
        super.writeToStreamParser(parser);
    }
    /**
     * Reads all object data from a stream parser.
     */
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
    }

}
