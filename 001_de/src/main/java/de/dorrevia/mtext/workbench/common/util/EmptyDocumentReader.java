package de.dorrevia.mtext.workbench.common.util;

import java.io.StringReader;

/**
 * Empty document reader.
 */
public class EmptyDocumentReader extends StringReader
{
    /**
     * Create the reader.
     * @param editedModelName document name
     * @param projectName project name
     */
    public EmptyDocumentReader(String editedModelName, String projectName)
    {
        // The first line is ".BASE" followed by the project name, and the second line is the
        // document name. There is no trailing newline.
        super(".BASE " + projectName + "\n" + editedModelName);
    }

    /**
     * Create the reader.
     * @param projectName project name
     */
    public EmptyDocumentReader(String projectName)
    {
        super(".BASE " + projectName);
    }
}
