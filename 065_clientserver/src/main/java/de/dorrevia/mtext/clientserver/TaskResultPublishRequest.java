/*
 * Task result that carries a single report string after the base TaskResult fields in its stream
 * form.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultPublishRequest extends TaskResult
{
   public String mReport = null;
   
   public TaskResultPublishRequest(String ident)
   {
      super(ident);
   }
   
   /**
    * Implement the method from StreamParseable
    */
   public void writeToStreamParser(StreamParser parser) throws StreamParserException
   {
      super.writeToStreamParser(parser);
      // The report is written after the superclass fields and may be null; the reader takes it
      // back at the same position.
      parser.writeStringData(mReport);
   }

   /**
    * Implement the method from StreamParseable
    */
   public void readFromStreamParser(StreamParser parser) throws StreamParserException
   {
      super.readFromStreamParser(parser);
      mReport = parser.readStringData();
   }

   public void setReport(String report)
   {
      mReport = report;
   }

   /**
    * Implement the method from StreamParseable
    */
   public int getStreamParseableId()
   {
      return 3079;
   }

}
