/*
 * Carries an array of printout records through StreamParser: writeToStreamParser writes the
 * superclass fields and then flattens each PrintoutInfo into a fixed sequence of longs, strings
 * and ints, and readFromStreamParser rebuilds the array in that same order. The stream carries no
 * field names, so both methods must stay in lockstep. A null array is sent as count zero and comes
 * back as an empty array, not null.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.docstore.model.PrintoutInfo;

import java.util.Date;

/**
 * Task result that contains detailed information about printouts contained in a document (version).
 */
public class TaskResultPrintoutInfo extends TaskResult {
    
    private PrintoutInfo[] mPrintout;
    
    public TaskResultPrintoutInfo(String sIdent) {
        super(sIdent);
    }
    
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        // A null array is written as a zero count, so the reader produces an empty array.
        if (mPrintout == null) parser.writeIntData(0);
        else {
            parser.writeIntData(mPrintout.length);
            for (PrintoutInfo p : mPrintout) {
                parser.writeLongData(p.getDocumentId());
                parser.writeLongData(p.getSequence());
                parser.writeStringData(p.getDestination());
                parser.writeStringData(p.getUserGuid());
                Date timestamp = p.getTimestamp();
                // A missing timestamp is encoded as 0 and the reader maps 0 back to null, so a
                // timestamp of exactly epoch 0 also arrives as null.
                parser.writeLongData(timestamp == null ? 0 : timestamp.getTime());
                // This count tells the reader how many key and value string pairs follow for this
                // printout.
                parser.writeIntData(p.count());
                for (PrintoutInfo.KeyValue k : p.getKeys()) {
                    parser.writeStringData(k.getKey());
                    parser.writeStringData(k.getValue());
                }
            }
        }
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        int count = parser.readIntData();
        if (count > 0) {
            mPrintout = new PrintoutInfo[count];
            for (int i=0; i<count; i++) {
                long documentId = parser.readLongData();
                long sequence = parser.readLongData();
                String destination = parser.readStringData();
                String user = parser.readStringData();
                long time = parser.readLongData();
                Date timestamp = time == 0 ? null : new Date(time);
                // The constructor takes sequence last, while on the stream sequence comes before
                // destination; keep that in mind when reordering either side.
                mPrintout[i] = new PrintoutInfo(documentId, destination, user, timestamp, sequence);
                int keyCount = parser.readIntData();
                for (int j=0; j<keyCount; j++) {
                    String key = parser.readStringData();
                    String value = parser.readStringData();
                    mPrintout[i].add(new PrintoutInfo.KeyValue(key, value));
                }
            }
        } else mPrintout = new PrintoutInfo[0];
    }

    public int getStreamParseableId() {
        return 3063;
    }

    public PrintoutInfo[] getPrintout() {
        return mPrintout;
    }

    public void setPrintout(PrintoutInfo[] printout) {
        mPrintout = printout;
    }
}
