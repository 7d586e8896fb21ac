/*
 * Mutable pair of an input state string and the list of per-split states. The list is stored as
 * passed, not copied.
 */
package de.dorrevia.mtext.docstore.model;

import java.util.List;

public class OmsState {
  private String mInputState;
  private List<OmsSplitState> mSplitStates;

  public OmsState(String inputState, List<OmsSplitState> splitStates) {
    mInputState = inputState;
    mSplitStates = splitStates;
  }

  public String getInputState() {
    return mInputState;
  }
  public void setInputState(String value) {
    mInputState = value;
  }

  public List<OmsSplitState> getSplitStates() {
    return mSplitStates;
  }
  public void setSplitStates(List<OmsSplitState> splitStates) {
    mSplitStates = splitStates;
  }
}
