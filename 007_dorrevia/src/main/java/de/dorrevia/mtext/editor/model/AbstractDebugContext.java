/*
 * Presents the interpreter's current logic state to the internal debugger, mostly by passing
 * queries through to that state. getResolvedLine rebuilds the current line with variables filled
 * in by the subclass's resolveVariables. Certain commands keep their target variable as written,
 * and others are returned unchanged. The secondary-loop-pass flag is a snapshot that is only
 * refreshed when update is called.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.util.StringUtilities;

abstract class AbstractDebugContext implements IInternalDebugger.IDebugContext {

	private final CurrentLogicState mState;
	private boolean mSecondaryLoopPass;

	AbstractDebugContext(CurrentLogicState state) {
		mState = state;
	}
	
    @Override
	public String getCurrentLine() {
		return mState.getCurrentLine();
	}

    @Override
    public int getCurrentLineNumber() {
    	return mState.getCurrentLineNumber();
    }
    
    @Override
	public String getResourceName() {
		return mState.getResourceName();
	}

	@Override
	public int getNestingLevel() {
		return mState.getCurrentLevel();
	}
    
	@Override
	public ResourceLocation[] getStackTrace() {
		return mState.getStackTrace();
	}

	@Override
	public IInternalDebugger.IVariableValue[] getVariableValues() {
		// Variable values are looked up at the document position the context reports.
		return mState.getVariableValues(getDocumentPosition());
	}

	@Override
	public DataProviderManager getDataProviderManager() {
		return mState.getDataProviderManager();
	}

    /**
     * Finds the first '*' and returns the index that EditSet.extractTargetVariable gives back for
     * it. If there is no '*' or the variable name is invalid, it returns 0, so the caller resolves
     * the whole line.
     */
    protected int skipTargetVariable(String line) {
        int cnt = 0;
        while (cnt < line.length()) {
            char c = line.charAt(cnt);
            if (c == '*') {
                try {
                    return EditSet.extractTargetVariable(line, cnt, new StringBuilder(), new StringBuilder());
                } catch (InvalidVariableNameException inx) {
                    // ignore invalid variable names
                }
                return 0;
            }
            cnt += 1;
        }
        return 0;
    }
    
	@Override
	public String getResolvedLine() throws MTextFormatException {
		try {
			String line = getCurrentLine();
			if (StringUtilities.isEmpty(line)) {
				return "";
			}
			
			int idx = 0;
			MTextCommand cmd = MTextCommand.UNKNOWN;
			// Only lines that start with '.' are treated as commands, so any other line is
			// resolved in full with cmd left as UNKNOWN.
			if (line.charAt(0) == '.') {
				cmd = MTextCommand.getCommand(line);
				switch (cmd.getIdent()) {
				// commands with a target variable that must not be resolved
				case 3:
				case 22:
				case 60:
				case 94:
				case 100:
				case 103:
					idx = skipTargetVariable(line);
					break;
					
				// commands returned unresolved
				case 44:
				case 51:
				case 54:
				case 132:
				case 133:
				case 134:
					return line;
				}
			}
			StringBuffer result = new StringBuffer();
			// The text before idx is kept as written and only the rest is resolved. idx is capped
			// at the line length so substring cannot go past the end.
			if (idx > 0) {
				if (idx > line.length()) {
					idx = line.length();
				}
				result.append(line.substring(0, idx));
				if (idx < line.length()) {
					result.append(resolveVariables(cmd, line.substring(idx)));
				}
			} else {
				result.append(resolveVariables(cmd, line));
			}
			return result.toString();
		} catch (StringIndexOutOfBoundsException stx) {
			throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, stx);
		}
	}
	
	abstract String resolveVariables(MTextCommand cmd, String part) throws MTextFormatException;

	@Override
	public boolean isSecondaryLoopPass() {
		return mSecondaryLoopPass;
	}
	
	void update() {
		// Copies the flag from the state, so isSecondaryLoopPass returns the value from the most
		// recent update call.
		mSecondaryLoopPass = mState.isSecondaryLoopPass();
	}
	
}
