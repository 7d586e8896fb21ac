/*
 * Stores print options as named entries in the inherited configuration map and reads them back
 * through typed getters that fall back to a default when the entry is absent. On top of the
 * inherited fields, the stream methods serialize only four entries: error model name, print-all
 * switch, variable90Print and print-job-part flag. readFromStreamParser must read them in exactly
 * the order writeToStreamParser writes them, or the values land in the wrong entries. The offline
 * flag, timestamps, document version, destinations, regression-test flag and fixed date are not
 * handled by these two methods.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.clientserver.IPrintConfiguration;
import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

import java.util.Date;

public class PrintConfiguration
   extends ConfigurationImpl
   implements IPrintConfiguration, StreamParseable
{
   public void setErrorModelName(String errorModelName) {
      put("errorModelName", errorModelName);
   }

   public String getErrorModelName() {
      return getStringValue("errorModelName", null);
   }

   public void setPrintAllSwitch(int printAllSwitch) {
      // Only 1 and 2 are kept as given; every other value is stored as 0. For example, 7 or -1
      // both become 0, so getPrintAllSwitch returns 0, 1 or 2 once this setter has been used.
      switch (printAllSwitch) {
         case 1:
         case 2:
            put("printAll", printAllSwitch);
            break;
         default:
            put("printAll", 0);
      }
   }

   public int getPrintAllSwitch() {
      return getIntegerValue("printAll", 0);
   }

   /**
    * The parent's fields are read first, matching the write order. Passing the int through
    * setPrintAllSwitch means a streamed value such as 5 is normalized to 0.
    */
   public void readFromStreamParser(StreamParser parser) throws StreamParserException {
      super.readFromStreamParser(parser);
      setErrorModelName(parser.readStringData());
      setPrintAllSwitch(parser.readIntData());
      setVariable90Print(parser.readStringData());
      setPrintJobPart(parser.readBooleanData());
   }

   public void writeToStreamParser(StreamParser parser) throws StreamParserException {
      super.writeToStreamParser(parser);
      parser.writeStringData(getErrorModelName());
      parser.writeIntData(getPrintAllSwitch());
      parser.writeStringData(getVariable90Print());
      parser.writeBooleanData(isPrintJobPart());
   }

   public String getVariable90Print() {
      return getStringValue("variable90Print", null);
   }

   public void setVariable90Print(String variable90Print) {
      put("variable90Print", variable90Print);
   }

   /**
    * The caller chooses the result returned when "printOffline" has not been set.
    */
   public boolean isPrintOffline(boolean defaultValue) {
      return getBooleanValue("printOffline", defaultValue);
   }

   public void setPrintOffline(boolean offline) {
      put("printOffline", offline);
   }

   public boolean isPrintJobPart() {
      return getBooleanValue("printJobPart", false);
   }

   public void setPrintJobPart(boolean value) {
      put("printJobPart", value);
   }

   public Date getResourceTimestamp() {
      // The instanceof test returns null both when the entry is missing and when it holds
      // something other than a Date.
      Object result = get("resourceTimestamp");
      return (result instanceof Date ? (Date)result : null);
   }

   public void setResourceTimestamp(Date date) {
      put("resourceTimestamp", date);
   }

   public DocumentVersion getDocumentVersion() {
      Object result = get("documentVersion");
      return (result instanceof DocumentVersion ? (DocumentVersion)result : null);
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
      return getStringArrayValue("additionalDestinations", null);
   }

   /**
    * This setter writes the same "additionalDestinations" key that getAdditionalDestinationsNames
    * reads.
    */
   public void setAdditionDestinationsNames(String[] addDestinationNames) {
      put("additionalDestinations", addDestinationNames);
   }

   public boolean isRegressionTest() {
      return getBooleanValue("regressionTest", false);
   }

   public void setRegressionTest(final boolean regressionTest) {
      put("regressionTest", regressionTest);
   }

   public Date getFixedDate() {
      Object result = get("fixedDate");
      return (result instanceof Date ? (Date)result : null);
   }

   public void setFixedDate(final Date date) {
      put("fixedDate", date);
   }

   public String getFormatterDestination() {
      return getStringValue("formatterDestination", null);
   }

}
