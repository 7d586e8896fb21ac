/*
 * Tracks the language state of a PCL stream: which language is current, whether HP-GL/2
 * transparent data mode is on, the label terminator byte and whether it is included, and whether a
 * PCL macro is being defined. The inner PCLRawStateUpdater is a PCLRawHandler that receives parse
 * events and writes the public fields of its enclosing manager, so it must see the events in
 * stream order. getState and setState expose the same five fields as a keyed map that can be taken
 * and later put back. Input this code does not handle, such as a PJL ENTER into a language other
 * than PCL or HP-GL/2 advanced text mode, is rejected with a PCLRawException.
 */
package de.dorrevia.mtext.pclbox.raw;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.exceptions.PCLRawException;
import de.dorrevia.mtext.pclbox.util.HPGLParameters;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PCLRawStateManager implements PCLStateful {

	/**
	 * Keys shared by getState and setState. Passing a map from getState back to setState restores
	 * all five fields.
	 */
	public final static String KEY_CURRENT_MODE = "currentMode";
	public final static String KEY_TRANSPARENT_DATA_MODE = "transparentDataMode";
	public final static String KEY_LABEL_TERMINATOR = "labelTerminator";
	public final static String KEY_IS_INCLUDE_LABEL_TERMINATOR = "isIncludeLabelTerminator";
	public final static String KEY_IS_INSIDE_MACRO_DEFINITION = "isInsideMacroDefinition";

	public static enum PCLRawMode {

		AFTER_EXIT("AFTER EXIT"), PJL("PJL"), PCL("PCL"), HPGL("HP-GL/2");

		private final String mDescription;

		private PCLRawMode(String description) {
			this.mDescription = description;
		}

        @Override
		public String toString() {
			return mDescription;
		}

	};

	public static enum HPGLTransparentDataMode {

		NORMAL, TRANSPARENT

	};


	/**
	 * Handler whose events cause every state change in this class. It must receive each event for
	 * these fields to stay in step with the stream.
	 */
	public final PCLRawStateUpdater mUpdater = new PCLRawStateUpdater();

	/**
	 * Starts in PCL mode. The constructor then sets the HP-GL/2 defaults, while
	 * mIsInsideMacroDefinition starts false by Java default.
	 */
	public PCLRawMode mCurrentMode = PCLRawMode.PCL;
	public HPGLTransparentDataMode mTransparentDataMode;
	public int mLabelTerminator;
	public boolean mIsIncludeLabelTerminator;
	public boolean mIsInsideMacroDefinition;

	public PCLRawStateManager() {
		resetHPGLVariables();
	}

    @Override
    public Map<String, Object> getState(PCLStateType stateType) {
        Map<String, Object> state = new LinkedHashMap<String, Object>();
        state.put(KEY_CURRENT_MODE, this.mCurrentMode);
        state.put(KEY_TRANSPARENT_DATA_MODE, this.mTransparentDataMode);
        state.put(KEY_LABEL_TERMINATOR, this.mLabelTerminator);
        state.put(KEY_IS_INCLUDE_LABEL_TERMINATOR, this.mIsIncludeLabelTerminator);
        state.put(KEY_IS_INSIDE_MACRO_DEFINITION, this.mIsInsideMacroDefinition);
        return state;
    }

    @Override
    public void setState(Map<String, Object> state) {
    	// Only keys that are present are applied, so a partial map leaves the other fields
    	// untouched. Values must have the matching enum or boxed type, or the cast throws
    	// ClassCastException.
    	if (state.containsKey(KEY_CURRENT_MODE)) {
            this.mCurrentMode = (PCLRawMode) state.get(KEY_CURRENT_MODE);
        }
    	if (state.containsKey(KEY_TRANSPARENT_DATA_MODE)) {
            this.mTransparentDataMode = (HPGLTransparentDataMode) state.get(KEY_TRANSPARENT_DATA_MODE);
        }
    	if (state.containsKey(KEY_LABEL_TERMINATOR)) {
            this.mLabelTerminator = (Integer) state.get(KEY_LABEL_TERMINATOR);
        }
    	if (state.containsKey(KEY_IS_INCLUDE_LABEL_TERMINATOR)) {
            this.mIsIncludeLabelTerminator = (Boolean) state.get(KEY_IS_INCLUDE_LABEL_TERMINATOR);
        }
    	if (state.containsKey(KEY_IS_INSIDE_MACRO_DEFINITION)) {
            this.mIsInsideMacroDefinition = (Boolean) state.get(KEY_IS_INSIDE_MACRO_DEFINITION);
        }
    }

	/**
	 * Resets only the three HP-GL/2 label and transparent-data fields. The current mode and the
	 * macro flag are left as they are.
	 */
	private void resetHPGLVariables() {
		this.mTransparentDataMode = HPGLTransparentDataMode.NORMAL;
		this.mLabelTerminator = 3; // 0x03 : ETX
		this.mIsIncludeLabelTerminator = false;
	}




	public final class PCLRawStateUpdater implements PCLRawHandler {

		@Override
		public void pjlCommand(String command, String words,
				String commandModifier, String modifierValue,
				Map<String, String> options) throws IOException {
			// Any PJL command switches to PJL mode, and only ENTER can move back out. Example:
			// ENTER with LANGUAGE=PCL ends in PCL mode, while any other or missing LANGUAGE throws
			// and leaves the mode at PJL.
			mCurrentMode = PCLRawMode.PJL;
			if (Objects.equals(command, "ENTER")) {
				final String language = options.get("LANGUAGE");
				if (!Objects.equals(language, "PCL")) {
					throw new PCLRawException(String.format("Language %s is not supported.", language));
				}
				mCurrentMode = PCLRawMode.PCL;
			}
		}

		@Override
		public void pclCommand(String group, String value, char termination,
				byte[] bytes) throws IOException {
			// Every PCL command first puts the stream in PCL mode, which is how leaving HP-GL/2 is
			// noticed.
			mCurrentMode = PCLRawMode.PCL;
			// Group "E" clears transparent data mode and the macro flag. It leaves the label
			// terminator and its include flag as they were.
			boolean isReset = Objects.equals("E", group);
			if (isReset) {
				mTransparentDataMode = HPGLTransparentDataMode.NORMAL;
				mIsInsideMacroDefinition = false;
			}
			boolean isEnterHPGLMode = Objects.equals("%", group) && termination == 'B';
			if (isEnterHPGLMode) {
				mCurrentMode = PCLRawMode.HPGL;
				// Returning early skips the macro check, which cannot match a "%" group anyway.
				return;
			}
			boolean isMacroControl = Objects.equals(group, "&f") && termination == 'X';
			if (isMacroControl) {
		    	int macroControlValue = PCLValues.parseInt(value);
				// Value 0 starts a macro definition and 1 ends it. Any other value leaves the flag
				// unchanged.
				switch (macroControlValue) {
					case 0:
						mIsInsideMacroDefinition = true;
						break;
					case 1:
						mIsInsideMacroDefinition = false;
						break;
				}
			}
		}

		@Override
		public void pclRawText(byte[] bytes) throws IOException {
			mCurrentMode = PCLRawMode.PCL;
		}

		@Override
		public void hpglCommand(String mnemonic, List<byte[]> parameters)
				throws IOException {
			// Any HP-GL/2 command sets HPGL mode. Mnemonics not listed below change nothing else.
			mCurrentMode = PCLRawMode.HPGL;
			switch (mnemonic) {
			// IN (2341)
			/**
			 * The Initialize command restores default values, sets home
			 * (P1/P2), resets the viewing window, turns off the alternate
			 * character set, sets F1 and F2, turns off actively defined
			 * fonts and alternate character set definitions, reverts to
			 * label mode, and turns off transparent data mode
			 */
			case "IN": // 2341
				// IN, DF and BP all reset the same three fields here. The other effects described
				// for them are not tracked by this class.
				resetHPGLVariables();
				break;
			// DF (2178)
			/**
			 * The Default command restores default values, sets home
			 * (P1/P2), resets the viewing window, turns off the alternate
			 * character set, sets F1/F2, and sets the P1/P2 points back to
			 * the last state.
			 */
			case "DF": // 2178
				resetHPGLVariables();
				break;
			// BP (2126)
			/**
			 * The Begin Plot command turns off the option bit,
			 * transparent data mode, current linetype, line attributes,
			 * end point, fill type and fill pattern. Any pending label is
			 * issued, the text deselects the alternate character set,
			 * sets the mode to label mode, and executes a DF command
			 */
			case "BP": // 2126
				resetHPGLVariables();
				break;
			case "DT":
				handleDefineLabelTerminator(parameters);
				break;
			case "TD":
				handleTransparentData(parameters);
				break;
			case "LM":
				handleLabelMode(parameters);
				break;
			}
		}

    	private void handleDefineLabelTerminator(List<byte[]> parameters)
                throws PCLException {
            // The first parameter must be exactly one byte, read unsigned as 0 to 255. NUL, ENQ,
            // ESC and semicolon leave the previous terminator in place, and any other byte
            // replaces it, so a '*' byte gives 42.
            if (parameters.size() >= 1) {
                byte[] terminatorBytes = parameters.get(0);
                if (terminatorBytes.length != 1) {
                    throw new PCLRawException(String.format("Illegal label terminator: %s", (Object) terminatorBytes));
                }
                int terminator = terminatorBytes[0] & 0xff;
                switch (terminator) {
                    case 0x00: // NULL
                    case 0x05: // ENQ
                    case 0x1b: // ESC
                    case 0x3b: // Semicolon
                        break;
                    default:
                        mLabelTerminator = terminator;
                        break;
                }
            }
            else {
                // DT with no parameters restores the default terminator of 3.
                mLabelTerminator = 3; // ETX
            }
            if (parameters.size() >= 2) {
                int includeLabelTerminator = HPGLParameters.parseInt(parameters.get(1));
                // The second parameter is inverted: 0 means the terminator is included, 1 means it
                // is not, and omitting it also means not included.
                switch (includeLabelTerminator) {
                    case 0:
                        mIsIncludeLabelTerminator = true;
                        break;
                    case 1:
                        mIsIncludeLabelTerminator = false;
                        break;
                    default:
                        throw new PCLRawException(String.format("Illegal Define Label Terminator parameter: %s", includeLabelTerminator));
                }
            }
            else {
                mIsIncludeLabelTerminator = false;
            }
            final int maxNumberOfParameters = 2;
            // This count check runs after the fields above are assigned, so a DT with three
            // parameters throws with the first two already applied.
            if (parameters.size() > maxNumberOfParameters) {
                throw new PCLRawException(String.format("Illegal number of Define Label Terminator parameters: %s", parameters.size()));
            }
        }

		private void handleTransparentData(List<byte[]> parameters) throws PCLException {
			// TD with no parameters turns transparent data mode off.
			if (parameters.isEmpty()) {
				mTransparentDataMode = HPGLTransparentDataMode.NORMAL;
				return;
			}
			final int maxNumberOfParameters = 1;
            // Once any parameter is given, exactly one is allowed. TD 1 turns transparent mode on,
            // TD 0 turns it off, and any other value throws without changing the mode.
            if (parameters.size() != maxNumberOfParameters) {
                throw new PCLRawException(String.format("Illegal number of Transparent Data parameters: %s", parameters.size()));
            }
			int parameter = HPGLParameters.parseInt(parameters.get(0));
			switch (parameter) {
				case 0:
			        mTransparentDataMode = HPGLTransparentDataMode.NORMAL;
				    break;
				case 1:
	                mTransparentDataMode = HPGLTransparentDataMode.TRANSPARENT;
	                break;
		        default:
		            throw new PCLRawException(String.format("Illegal Transparent Data parameter: %s", parameter));
			}
		}

		/**
		 * Only the standard label mode (0) is supported.
		 */
    	private void handleLabelMode(List<byte[]> parameters) throws PCLException {
    		if (parameters.isEmpty()) {
				mTransparentDataMode = HPGLTransparentDataMode.NORMAL;
				return;
			}
			final int maxNumberOfParameters = 2;
            // Up to two parameters pass this check, but only the first, the mode, is read.
            if (parameters.size() > maxNumberOfParameters) {
                throw new PCLRawException(String.format("Illegal number of Label Mode parameters: %s", parameters.size()));
            }
            int mode = HPGLParameters.parseInt(parameters.get(0));
			// Mode 0 is accepted without changing any field, and every other mode throws.
			switch (mode) {
			case 0:
				break;
			default:
				throw new PCLRawException("Advanced text extension not supported.");
			}
		}

		/**
		 * Raw bytes change neither the mode nor any other field.
		 */
		@Override
		public void rawBytes(byte[] bytes) throws IOException {
			// Do nothing
		}

		@Override
		public void universalExitLanguage() throws IOException {
			// Moves to AFTER_EXIT and ends any macro definition. Transparent mode and the label
			// settings are kept until something resets them.
			mCurrentMode = PCLRawMode.AFTER_EXIT;
			mIsInsideMacroDefinition = false;
		}

		@Override
		public void eof() throws IOException {
			// Do nothing
		}
	}


}
