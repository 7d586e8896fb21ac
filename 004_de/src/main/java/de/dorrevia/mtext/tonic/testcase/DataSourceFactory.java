/*
 * Builds a DataSource for a named entry from properties whose keys are that name plus a fixed
 * suffix. createDataSource chooses the kind of source in order: first by the file extension, then
 * by the last dotted segment of the definition id, and finally XML for any remaining file name.
 * The private create methods read their own keyed properties and open files only through the
 * caller's ResourceAccessor. The web service path reads no file and calls the service while it
 * builds the source. When nothing matches, the error is logged and null is returned.
 */
package de.dorrevia.mtext.tonic.testcase;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.api.databinding.CSVDataSource;
import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.JSONDataSource;
import de.dorrevia.mtext.api.databinding.WSDataSource;
import de.dorrevia.mtext.api.databinding.XMLDataSource;
import de.dorrevia.mtext.util.GwtIncompatible;
import de.dorrevia.mtext.util.StringUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

@GwtIncompatible
public class DataSourceFactory {

    private static final Log LOG = LogFactory.getLog(DataSourceFactory.class);

    /**
     * Each suffix is appended to the data source name to form a lookup key, e.g. name "orders"
     * reads "orders.DS_DEFINITION_ID" and "orders.FILE_NAME".
     */
    private static final String DS_DEFINITION_ID = ".DS_DEFINITION_ID";

    private static final String FILE_NAME_RESOURCE_PROPERTY = ".FILE_NAME";

    private static final String CSV_DELIMETER_PROPERTY = ".CSV_DELIMETER";

    private static final String SOAP_MESSAGE = ".SOAP_MESSAGE";

    private static final String WEB_SERVICE_URL = ".WEB_SERVICE_URL";

    private static final String WEB_OPERATION_NAME = ".WEB_OPERATION_NAME";

    private static final String WEB_OPERATION_PARAMETERS = ".WEB_OPERATION_PARAMETERS";

    /**
     * Separates names from values, and pairs from each other, in the operation parameters property
     * parsed by transformParam.
     */
    private static final String PARAMETER_NAME_VALUE_SEPARATOR = "###";

    /**
     * Lets the caller decide how a file name becomes a stream; every file-based path below opens
     * its file through it.
     */
    public interface ResourceAccessor {
        InputStream open(String name) throws IOException;
    }

    /**
     * Example: a file "data.JSON" with an id ending in CSVDataSourceDefinition gives JSON, because
     * the extension is checked first. A file "data.txt" with no matching id gives XML. No file
     * name and no WSDataSourceDef id gives an error log and null.
     */
    public static DataSource createDataSource(String name, DataSourceProperties properties, Charset charset, ResourceAccessor resourceAccessor)
            throws IOException {

        String dsDefinitionId = properties.getProperty(name + DS_DEFINITION_ID);
        String fileName = properties.getProperty(name + FILE_NAME_RESOURCE_PROPERTY);

        if (fileName != null) {
            // The extension keeps its dot and is lowercased, so "Data.CSV" yields ".csv". A name
            // without a dot skips the switch.
            int idx = fileName.lastIndexOf('.');

            if (idx > -1) {
                String extension = fileName.substring(idx).toLowerCase();

                // Other extensions such as ".txt" leave the switch without a result and go on to
                // the definition id checks.
                switch (extension) {
                case ".xml":
                    return createXMLDataSource(fileName, properties, resourceAccessor);

                case ".csv":
                    return createCSVDataSource(name, fileName, properties, charset, resourceAccessor);

                case ".json":
                    return createJSONDataSource(fileName, properties, charset, resourceAccessor);
                }
            }
        }

        if (dsDefinitionId != null && !dsDefinitionId.isEmpty()) {
            // Keeps only the text after the last dot, e.g. "a.b.WSDataSourceDef" gives
            // "WSDataSourceDef". With no dot, lastIndexOf gives -1 and the whole id is kept.
            String idName = dsDefinitionId.substring(dsDefinitionId.lastIndexOf('.') + 1);

            // A web service definition needs no file, so it is tested outside the file name guard.
            if ("WSDataSourceDef".equals(idName)) {
                return createWSDataSource(name, properties);
            }

            if (fileName != null) {
                if ("CSVDataSourceDefinition".equals(idName)) {
                    return createCSVDataSource(name, fileName, properties, charset, resourceAccessor);
                }

                if ("JSONDataSourceDefinition".equals(idName)) {
                    return createJSONDataSource(fileName, properties, charset, resourceAccessor);
                }
            }
        }

        // Any file name still unhandled is read as XML, whatever its extension.
        if (fileName != null) {
            return createXMLDataSource(fileName, properties, resourceAccessor);
        }

        LOG.error("Data source properties are missing definition of data source: " + name);

        return null;
    }

    /**
     * Returns null when the URL is missing or empty. An operation name takes precedence over a raw
     * SOAP message. If neither is set, the returned source is built with a null message.
     */
    private static DataSource createWSDataSource(String name, DataSourceProperties properties) throws IOException {
        String url = properties.getProperty(name + WEB_SERVICE_URL);
        String operation = properties.getProperty(name + WEB_OPERATION_NAME);
        String parametersAndValues = properties.getProperty(name + WEB_OPERATION_PARAMETERS);
        String soapMessage = properties.getProperty(name + SOAP_MESSAGE);

        if (url == null || url.isEmpty()) {
            return null;
        }

        String resultMessage = null;

        if (operation != null && !operation.isEmpty()) {

            // The service is called here, at creation time, and its reply becomes the content of
            // the source returned below.
            WSDataSource dataSource = new WSDataSource(url, operation, transformParam(parametersAndValues));
            resultMessage = dataSource.callWebService();
        } else if (soapMessage != null && !soapMessage.isEmpty()) {

            WSDataSource dataSource = new WSDataSource(url, soapMessage);
            resultMessage = dataSource.callSoapMessage();

        }

        return new WSDataSource(resultMessage);
    }

    private static DataSource createCSVDataSource(String name, String fileName, DataSourceProperties properties, Charset charset,
            ResourceAccessor resourceAccessor) throws IOException {

        String delimiterProp = properties.getProperty(name + CSV_DELIMETER_PROPERTY);
        // Only the first character of the property is used, e.g. ";;" gives ';'. A missing or
        // empty property gives a comma.
        char delimeter = !StringUtilities.isEmpty(delimiterProp) ? delimiterProp.charAt(0) : ',';
        // The reader wraps the opened stream and is handed to CSVDataSource without being closed
        // here.
        return new CSVDataSource(name, new InputStreamReader(resourceAccessor.open(fileName), charset), delimeter);
    }

    private static DataSource createJSONDataSource(String fileName, DataSourceProperties properties, Charset charset, ResourceAccessor resourceAccessor)
            throws IOException {
        // The whole file is read into memory before the JSON source is built.
        BufferedReader reader = new BufferedReader(new InputStreamReader(resourceAccessor.open(fileName), charset));

        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                // Every line, the last included, is followed by the platform line separator, so
                // the original line endings are replaced.
                stringBuilder.append(ls);
            }

            return new JSONDataSource(stringBuilder.toString());
        } finally {
            // Closing in finally releases the stream even when reading or building the source
            // throws.
            reader.close();
        }
    }

    private static DataSource createXMLDataSource(String fileName, DataSourceProperties properties, ResourceAccessor resourceAccessor) throws IOException {
        // The opened stream is passed on unread and is not closed here.
        return new XMLDataSource(resourceAccessor.open(fileName));
    }

    /**
     * Transforms a string which contain the parameters and its value into a
     * parameter map.
     * 
     * @param parametersAndValues
     *            Parameter and value as string
     * @return Parameter map
     */
    private static Map<String, String> transformParam(String parametersAndValues) {
        Map<String, String> result = new HashMap<String, String>();

        if (parametersAndValues == null || parametersAndValues.length() == 0)
            return result;

        // Names and values alternate, e.g. "a###1###b###2" gives {a=1, b=2}. A repeated name
        // overwrites its earlier value. split drops trailing empty parts, so "a###" yields just
        // ["a"].
        String[] arrayOfParamAndVal = parametersAndValues.split(PARAMETER_NAME_VALUE_SEPARATOR);

        for (int i = 0; i < arrayOfParamAndVal.length; i += 2) {

            // A last name without a value, as in "a###1###b", maps to an empty string.
            if (arrayOfParamAndVal.length < i + 2)
                result.put(arrayOfParamAndVal[i], "");
            else
                result.put(arrayOfParamAndVal[i], arrayOfParamAndVal[i + 1]);
        }
        return result;
    }

}
