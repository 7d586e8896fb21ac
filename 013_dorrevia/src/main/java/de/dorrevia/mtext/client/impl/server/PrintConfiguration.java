/*
 * Holds print settings as keyed values in the inherited ConfigurationImpl map, with typed getters
 * that fall back to defaults when a key is absent or unset. It also serializes itself for the
 * client-server stream: the inherited data comes first, then four print-specific values in a fixed
 * order. Most setters simply put their value under a fixed key; setPrintAllSwitch is the exception
 * and normalizes its input before storing it.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.clientserver.IPrintConfiguration;
import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

import java.util.Date;

public class PrintConfiguration extends ConfigurationImpl implements IPrintConfiguration, StreamParseable {

    public PrintConfiguration() {
    }

    public void setErrorModelName(String name) {
        put("errorModelName", name);
    }

    public String getErrorModelName() {
        return getStringValue("errorModelName", null);
    }

    public void setPrintAllSwitch(int value) {
        // Only 1 and 2 are kept; any other value, such as 7 or -1, is stored as 0, so this setter
        // only ever stores 0, 1 or 2.
        switch(value) {
            case 1 :
            case 2 :
                put("printAll", value); break;
            default : put("printAll", 0);
        }
    }

    public int getPrintAllSwitch() {
        return getIntegerValue("printAll", 0);
    }

    public void readFromStreamParser(StreamParser inParser) throws StreamParserException {
        // Reads must follow exactly the order writeToStreamParser writes: inherited data, error
        // model name, print-all switch, variable90Print, then the print-job-part flag. Changing
        // one side without the other breaks decoding.
        super.readFromStreamParser(inParser);

        setErrorModelName(inParser.readStringData());

        // The value read passes through setPrintAllSwitch, so an out-of-range value arrives as 0.
        setPrintAllSwitch(inParser.readIntData());
        setVariable90Print(inParser.readStringData());
        setPrintJobPart(inParser.readBooleanData());
    }

    public void writeToStreamParser(StreamParser outParser) throws StreamParserException {
        super.writeToStreamParser(outParser);

        outParser.writeStringData(getErrorModelName());

        outParser.writeIntData(getPrintAllSwitch());
        outParser.writeStringData(getVariable90Print());
        outParser.writeBooleanData(isPrintJobPart());
    }

	public String getVariable90Print() {
		return getStringValue("variable90Print", null);
	}

	public void setVariable90Print(String value) {
		put("variable90Print", value);
	}

	/**
	 * The argument acts only as the default, so passing true cannot override a stored false.
	 */
	public boolean isPrintOffline(boolean isPrinterOffline) {
        //the value from the configuration takes precedence over the setting from the printer parameter
        return getBooleanValue("printOffline", isPrinterOffline);
    }

    public void setPrintOffline(boolean value) {
        put("printOffline", value);
    }

    public boolean isPrintJobPart() {
        return getBooleanValue("printJobPart", false);
    }

    public void setPrintJobPart(boolean value) {
        put("printJobPart", value);
    }


    public Date getResourceTimestamp() {
        // Returns null both when the key is missing and when it holds something other than a Date.
        Object resultObj = (Object)get("resourceTimestamp");
        return resultObj instanceof Date ? (Date)resultObj : null;
    }

    public void setResourceTimestamp(Date timestamp) {
        put("resourceTimestamp", timestamp);
    }

    public DocumentVersion getDocumentVersion() {
        // Returns null both when the key is missing and when it holds something other than a
        // DocumentVersion.
        Object resultObj = (Object)get("documentVersion");
        return resultObj instanceof DocumentVersion ? (DocumentVersion)resultObj : null;
    }

    public void setDocumentVersion(DocumentVersion version) {
        put("documentVersion", version);
    }

    public String getMfdDestinationName() {
        return getStringValue("mfdDestination", null);
    }

    public void setMfdDestinationName(String mfdDestinationName) {
        put("mfdDestination", mfdDestinationName);
    }

    public String[] getAdditionalDestinationsNames() {
        // Returns null when no additional destinations have been set.
        return getStringArrayValue("additionalDestinations", null);
    }

    public void setAdditionDestinationsNames(String[] additionalDestinationsNames) {
        put("additionalDestinations", additionalDestinationsNames);
    }

    public boolean isRegressionTest() {
        return getBooleanValue("regressionTest", false);
    }

    public void setRegressionTest(boolean value) {
        put("regressionTest", value);
    }

    public Date getFixedDate() {
        Object resultObj = (Object)get("fixedDate");
        return resultObj instanceof Date ? (Date)resultObj : null;
    }

    public void setFixedDate(Date value) {
        put("fixedDate", value);
    }

    public String getFormatterDestination() {
        // There is no setter here; the value is whatever was put under formatterDestination, or
        // null.
        return getStringValue("formatterDestination", null);
    }

}
