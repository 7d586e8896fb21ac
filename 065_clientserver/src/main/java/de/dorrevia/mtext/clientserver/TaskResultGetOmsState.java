/*
 * Carries an OmsState: an input-state string plus a list of per-split states, each a split id,
 * medium and state. After the base fields it writes the input state, a split count, then id,
 * medium and state for each split. Reading rebuilds a new OmsState from that layout. A null state
 * is written as an empty string and a count of 0, so a reader gets OmsState("", empty list)
 * instead of null.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.docstore.model.OmsSplitState;
import de.dorrevia.mtext.docstore.model.OmsState;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class TaskResultGetOmsState extends TaskResult {

    protected OmsState mOmsState;

    public TaskResultGetOmsState(String taskId) {
        super(taskId);
    }

    public OmsState getOmsState() {
        return mOmsState;
    }

    public void setOmsState(OmsState omsState) {
        mOmsState = omsState;
    }

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException {
        super.readFromStreamParser(parser);
        String inputState = parser.readStringData();
        // The count tells how many id/medium/state triples follow.
        int splitCount = parser.readIntData();
        List<OmsSplitState> splitStates = new ArrayList<OmsSplitState>();
        for (int i = 0; i < splitCount; i++) {
            long splitId = parser.readLongData();
            String splitMedium = parser.readStringData();
            String splitState = parser.readStringData();
            OmsSplitState splitStateData = new OmsSplitState(splitId, splitMedium, splitState);
            splitStates.add(splitStateData);
        }
        // Reading always creates a fresh OmsState, discarding any previous one.
        mOmsState = new OmsState(inputState, splitStates);
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException {
        super.writeToStreamParser(parser);
        if (mOmsState != null) {
            parser.writeStringData(mOmsState.getInputState());
            List<OmsSplitState> splitStates = mOmsState.getSplitStates();
            parser.writeIntData(splitStates.size());
            for (int i = 0; i < splitStates.size(); i++) {
                OmsSplitState splitState = splitStates.get(i);
                parser.writeLongData(splitState.getSplitId());
                parser.writeStringData(splitState.getSplitMedium());
                parser.writeStringData(splitState.getSplitState());
            }
        } else {
            // Written placeholder values keep the layout readable when there is no state.
            parser.writeStringData("");
            parser.writeIntData(0);
        }
    }

    @Override
    public int getStreamParseableId() {
        return 3068;
    }
}
