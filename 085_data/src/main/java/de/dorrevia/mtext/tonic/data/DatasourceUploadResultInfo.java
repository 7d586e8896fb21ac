/*
 * Immutable holder for the path, template and datasource of an upload result.
 */
package de.dorrevia.mtext.tonic.data;

public class DatasourceUploadResultInfo
{
   private final String mDatasource;
   private final String mPath;
   private final String mTemplate;

   /**
    * Arguments come in the order path, template, datasource, which differs from the field order.
    */
   public DatasourceUploadResultInfo(String path, String template, String datasource)
   {
      super();
      mDatasource = datasource;
      mPath = path;
      mTemplate = template;
   }

   public String getDatasource()
   {
      return mDatasource;
   }

   public String getPath()
   {
      return mPath;
   }

   public String getTemplate()
   {
      return mTemplate;
   }

}
