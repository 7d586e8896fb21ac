/*
 * Extends DataSourceNotSetException, passing it the message and data-source name, and additionally
 * records a mapping name and a parameter name for callers to read back.
 */
package de.dorrevia.mtext.api.databinding;

public class DataMappingParameterNotSetException extends DataSourceNotSetException {
   private final String mMappingName;

   private final String mParameterName;

   public DataMappingParameterNotSetException(String message, String dataSourceName, String mappingName,
                                              String parameterName)
   {
      super(message, dataSourceName);
      mMappingName = mappingName;
      mParameterName = parameterName;
   }

   public String getMappingName() {
      return mMappingName;
   }

   public String getParameterName() {
      return mParameterName;
   }
}
