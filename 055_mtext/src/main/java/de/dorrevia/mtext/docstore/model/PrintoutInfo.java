/*
 * Records one printout of a document: the document id, destination, user guid and timestamp, plus
 * an ordered list of key/value strings. The sequence and the Principal can be set after
 * construction, and the sequence starts at -1 when not given. addKeyValues filters and truncates
 * map entries before they join the list, and get(String) searches that list linearly. equals and
 * hashCode cover every field except the Principal, so two records that differ only in their user
 * object compare equal.
 */
package de.dorrevia.mtext.docstore.model;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class PrintoutInfo {
    private final long mDocumentId;
    private final String mDestination;
    private final String mUserGuid;
    /**
     * Not final, and left out of equals, hashCode and toString.
     */
    private Principal mUser;
    private final Date mTimestamp;
    private final ArrayList<KeyValue> mValues = new ArrayList<KeyValue>();

    private long mSequence;

    public PrintoutInfo(long documentId, String destination, String userGuid, Date timestamp){
        // Leaves the sequence at -1 until setSequence is called.
        this(documentId, destination, userGuid, timestamp, -1);
    }

    public PrintoutInfo(long documentId, String destination, String userGuid, Date timestamp, long sequence) {
        mDocumentId = documentId;
        mSequence = sequence;
        mDestination = destination;
        mUserGuid = userGuid;
        mTimestamp = timestamp;
    }

    public long getDocumentId() {
        return mDocumentId;
    }

    public long getSequence() {
        return mSequence;
    }
    public void setSequence(long value) {
        mSequence = value;
    }

    public String getDestination() {
        return mDestination;
    }
    public String getUserGuid() {
        return mUserGuid;
    }
    public Principal getUser(){
        return mUser;
    }
    public void setUser(Principal value){
        mUser = value;
    }
    public Date getTimestamp() {
        return mTimestamp;
    }
    /**
     * Appends without checking for an existing key, so duplicates are kept and get(String) returns
     * the first of them.
     */
    public void add(KeyValue value){
        mValues.add(value);
    }

    public void addKeyValues(Iterator<Map.Entry<String, Object>> values) {
        while(values.hasNext()){
            Map.Entry<String, Object> next = values.next();
            Object value = next.getValue();
            // Null values are skipped and Collection values are dropped entirely. Every other
            // value is stored through toString.
            if(value != null) {
                if(value instanceof Collection<?>)
                    continue;
                String valueString = value.toString();

                // values are stored with at most 255 characters
                if(valueString.length() > 255)
                    valueString = valueString.substring(0,255);

                add(new KeyValue(next.getKey(), valueString));
            }
        }
    }

    public int count(){
        return mValues.size();
    }
    public KeyValue get(int index){
        return mValues.get(index);
    }
    public KeyValue get(String key){
        // Linear scan in insertion order. A null key throws NullPointerException; entries whose
        // own key is null never match.
        for(KeyValue k : getKeys())
            if(key.equals(k.getKey()))
                return k;
        return null;
    }

    public Iterable<KeyValue> getKeys(){
        // Returns the backing list itself, typed as Iterable.
        return mValues;
    }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Must cover the same fields as equals for the hashCode contract to hold; mUser is left out of
    // both.
    result = prime * result
        + ((mDestination == null) ? 0 : mDestination.hashCode());
    // Folds the 64-bit id into an int by xoring its high and low halves.
    result = prime * result + (int) (mDocumentId ^ (mDocumentId >>> 32));
    result = prime * result + (int) (mSequence ^ (mSequence >>> 32));
    result = prime * result
        + ((mTimestamp == null) ? 0 : mTimestamp.hashCode());
    result = prime * result
        + ((mUserGuid == null) ? 0 : mUserGuid.hashCode());
    // List hashing depends on entry order, so the same pairs added in a different order give a
    // different hash and are not equal.
    result = prime * result + ((mValues == null) ? 0 : mValues.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PrintoutInfo other = (PrintoutInfo) obj;
    if (mDestination == null) {
        if (other.mDestination != null) return false;
    } else if (!mDestination.equals(other.mDestination))
        return false;
    if (mDocumentId != other.mDocumentId)
        return false;
    if (mSequence != other.mSequence)
        return false;
    if (mTimestamp == null) {
        if (other.mTimestamp != null) return false;
    } else if (!mTimestamp.equals(other.mTimestamp))
        return false;
    if (mUserGuid == null) {
        if (other.mUserGuid != null) return false;
    } else if (!mUserGuid.equals(other.mUserGuid))
        return false;
    if (mValues == null) {
        if (other.mValues != null) return false;
    } else if (!mValues.equals(other.mValues))
        return false;
    return true;
  }

  @Override
  public String toString(){
    StringBuilder result = new StringBuilder();
    result.append("Printout(");
    result.append(mDocumentId);
    result.append(",");
    result.append(mDestination);
    result.append(",");
    result.append(mUserGuid);
    result.append(",");
    // The date is printed through Date.toString, with the value list following it without a comma,
    // as in Printout(7,P1,g,<date>[a=1,b=2]).
    result.append(mTimestamp);
    result.append("[");
    boolean first = true;
    for(KeyValue v : mValues){
        if(!first)
            result.append(",");
        result.append(v.getKey());
        result.append("=");
        result.append(v.getValue());
        first = false;
    }
    result.append("])");
    return result.toString();
  }

  /**
   * Immutable key/value pair whose equals and hashCode compare both parts and accept nulls.
   */
  public static class KeyValue {
    private final String mKey;
    private final String mValue;

    public KeyValue(String key, String value){
      this.mKey = key;
      this.mValue = value;
    }

    public String getKey() {
      return mKey;
    }

    public String getValue() {
      return mValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mKey == null) ? 0 : mKey.hashCode());
        result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        KeyValue other = (KeyValue) obj;
        if (mKey == null) {
            if (other.mKey != null)
                return false;
        } else if (!mKey.equals(other.mKey))
            return false;
        if (mValue == null) {
            if (other.mValue != null)
                return false;
        } else if (!mValue.equals(other.mValue))
            return false;
        return true;
    }
  }
}
