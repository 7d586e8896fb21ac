/*
 * Mutable holder for the state of one split. It carries a numeric split id plus a medium and a
 * state as strings, each with a plain getter and setter.
 */
package de.dorrevia.mtext.docstore.model;

public class OmsSplitState {
    private long mSplitId;
    private String mSplitMedium;
    private String mSplitState;

    public OmsSplitState(long splitId, String splitMedium, String splitState){
        mSplitId = splitId;
        mSplitMedium = splitMedium;
        mSplitState = splitState;
    }

    public long getSplitId(){
        return mSplitId;
    }
    public void setSplitId(long value){
        mSplitId = value;
    }

    public String getSplitMedium(){
        return mSplitMedium;
    }
    public void setSplitMedium(String value){
        mSplitMedium = value;
    }

    public String getSplitState(){
        return mSplitState;
    }
    public void setSplitState(String value){
        mSplitState = value;
    }
}
