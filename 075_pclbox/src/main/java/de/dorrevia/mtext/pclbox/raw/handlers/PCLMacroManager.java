/*
 * Records, stores and replays PCL macros while passing all other input to a delegate handler.
 * Callers feed events into mRawHandler. While a definition is open, events go to a
 * PCLRawHandlerWrite that serialises them into bytes; otherwise they go to the delegate. Macro
 * control commands drive the manager's methods through the current macro ID. Replaying inserts
 * stored bytes back into the input through the PCLMacroEnvironment. A stack of environment states
 * is pushed when a definition starts or a call begins, and popped when the definition ends or the
 * end-of-macro sequence is read.
 */
package de.dorrevia.mtext.pclbox.raw.handlers;

import de.dorrevia.mtext.pclbox.exceptions.PCLAssortedException;
import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PCLMacroManager implements PCLStateful
{
	public static final String KEY_MACRO_ID = "macroID";

	private static final String ESC = "\u001b";
	/**
	 * Escape-ampersand-f1X, the macro control "stop definition" command. callMacro inserts it so
	 * that the state it pushes is later popped.
	 */
	private static final byte[] ESCAPE_SEQUENCE_END_MACRO = (ESC + "&f1X").getBytes(StandardCharsets.US_ASCII);
	private static final byte[] EMPTY_MACRO = {};

	private final PCLRawHandler mDelegate;
	/**
	 * Entry point for input events. Its methods decide whether to record each event or forward it
	 * to mDelegate.
	 */
	public final PCLRawHandler mRawHandler = new PCLRawHandlerImpl();
	private final PCLMacroEnvironment mEnvironment;
	/**
	 * Copied in the constructor, so later changes to the caller's map are not seen. It is never
	 * cleared, so a reset or delete-all leaves these definitions in place.
	 */
	private final Map<Integer, byte[]> mROMMacroDefinitions;
	private final Map<Integer, byte[]> mPermanentMacroDefinitions = new LinkedHashMap<>();
	private final Map<Integer, byte[]> mTemporaryMacroDefinitions = new LinkedHashMap<>();
	private final Deque<Map<String, Object>> mStateStack = new ArrayDeque<>();
	/**
	 * Set by the macro ID command and used by every store, delete, execute and call operation.
	 */
	private int mMacroID;
	private ByteArrayOutputStream mBAOS;
	private PCLRawHandlerWrite mHandlerWrite;

	public PCLMacroManager(PCLMacroEnvironment environment, PCLRawHandler delegate, Map<Integer, byte[]> romMacroDefinitions)
	{
		mEnvironment = environment;
		mDelegate = delegate;
		mROMMacroDefinitions = new LinkedHashMap<>(romMacroDefinitions);
		resetVariables();
	}

	/**
	 * Only the current macro ID is captured. Any other state type is rejected with
	 * IllegalArgumentException.
	 */
	public Map<String, Object> getState(PCLStateType stateType)
	{
		if (stateType != PCLStateType.MODIFIED_PRINT_ENVIRONMENT && stateType != PCLStateType.DEBUG_ENVIRONMENT)
			throw new IllegalArgumentException("Not implemented yet.");
		Map<String, Object> state = new LinkedHashMap<>();
		state.put(KEY_MACRO_ID, mMacroID);
		return state;
	}

	public void setState(Map<String, Object> state) throws IOException
	{
		if (state.containsKey(KEY_MACRO_ID))
		{
			state.get(KEY_MACRO_ID);
		}
	}

	public void setMacroID(int id)
	{
		mMacroID = id;
	}

	/**
	 * Pushes the environment state so that stopMacroDefinition can restore it once recording ends.
	 */
	public void startMacroDefinition() throws IOException
	{
		if (isRecording())
			throw new IllegalStateException("Start macro definition called when already recording a macro.");
		pushState();
		mBAOS = new ByteArrayOutputStream();
		mHandlerWrite = new PCLRawHandlerWrite(mBAOS);
	}

	/**
	 * Flushes the writer before taking its bytes. A new definition under an existing ID replaces a
	 * permanent one and is always stored as temporary.
	 */
	public void stopMacroDefinition() throws IOException
	{
		if (!isRecording())
			throw new IllegalStateException("Stop macro definition called when not recording a macro.");
		mHandlerWrite.eof();
		byte[] macroDefinition = mBAOS.toByteArray();
		mPermanentMacroDefinitions.remove(mMacroID);
		mTemporaryMacroDefinitions.put(mMacroID, macroDefinition);
		mBAOS = null;
		mHandlerWrite = null;
		popState();
	}

	/**
	 * Inserts the bytes with no state push, so state changes made by the macro remain afterwards.
	 */
	void executeMacro() throws IOException
	{
		byte[] macroDefinition = getMacroDefinitionSafe(mMacroID);
		mEnvironment.insertInputBytes(macroDefinition);
	}

	/**
	 * Both inserts go to the environment. When the end sequence is read outside recording, control
	 * value 1 pops the state pushed here, restoring the caller's environment after the call.
	 */
	void callMacro() throws IOException
	{
		pushState();
		byte[] macroDefinition = getMacroDefinitionSafe(mMacroID);
		mEnvironment.insertInputBytes(ESCAPE_SEQUENCE_END_MACRO);
		mEnvironment.insertInputBytes(macroDefinition);
	}

	/**
	 * A missing ID produces a warning and empty bytes, so processing continues instead of failing.
	 */
	private byte[] getMacroDefinitionSafe(int macroID) throws IOException
	{
		byte[] macroDefinition = getMacroDefinition(macroID);
		if (macroDefinition == null)
		{
			mEnvironment.warning(new PCLDataException(String.format("Missing macro with ID %s", macroID)));
			macroDefinition = EMPTY_MACRO;
		}
		return macroDefinition;
	}

	/**
	 * Lookup order is temporary, then permanent, then ROM, so a defined macro masks a ROM macro
	 * with the same ID. Returns null if none of the three has the ID.
	 */
	public byte[] getMacroDefinition(int macroID)
	{
		byte[] macroDefinition = mTemporaryMacroDefinitions.get(macroID);
		if (macroDefinition != null)
			return macroDefinition;
		macroDefinition = mPermanentMacroDefinitions.get(macroID);
		if (macroDefinition != null)
			return macroDefinition;
		return mROMMacroDefinitions.get(macroID);
	}

	public void deleteAllMacros()
	{
		mPermanentMacroDefinitions.clear();
		mTemporaryMacroDefinitions.clear();
	}

	public void deleteAllTemporaryMacros()
	{
		mTemporaryMacroDefinitions.clear();
	}

	public void deleteMacro()
	{
		mPermanentMacroDefinitions.remove(mMacroID);
		mTemporaryMacroDefinitions.remove(mMacroID);
	}

	/**
	 * Does nothing if the ID is not permanent. The same applies in reverse to makeMacroPermanent.
	 */
	public void makeMacroTemporary()
	{
		byte[] macroDefinition = mPermanentMacroDefinitions.remove(mMacroID);
		if (macroDefinition != null)
			mTemporaryMacroDefinitions.put(mMacroID, macroDefinition);
	}

	public void makeMacroPermanent()
	{
		byte[] macroDefinition = mTemporaryMacroDefinitions.remove(mMacroID);
		if (macroDefinition != null)
			mPermanentMacroDefinitions.put(mMacroID, macroDefinition);
	}

	public boolean isRecording()
	{
		return mHandlerWrite != null;
	}

	void pushState()
	{
		Map<String, Object> state = mEnvironment.getState(PCLStateType.MODIFIED_PRINT_ENVIRONMENT);
		mStateStack.push(state);
	}

	void popState() throws IOException
	{
		Map<String, Object> state = mStateStack.pop();
		mEnvironment.setState(state);
	}

	/**
	 * Permanent and ROM definitions survive a printer reset or language exit. Temporary ones, the
	 * ID and any open recording are discarded.
	 */
	private void resetVariables()
	{
		mTemporaryMacroDefinitions.clear();
		mMacroID = 0;			
		mBAOS = null;
		mHandlerWrite = null;
	}

	public interface PCLMacroEnvironment extends PCLStateful
	{
		void warning(IOException exception) throws IOException;

		void insertInputBytes(byte[] data) throws IOException;
	}

	public class PCLRawHandlerImpl implements PCLRawHandler
	{
		public void pjlCommand(String command, String words, String commandModifier, String modifierValue, Map<String, String> options) throws IOException
		{
			if (isRecording())
				throw new PCLDataException("PJL command is not allowed inside macro.");
			mDelegate.pjlCommand(command, words, commandModifier, modifierValue, options);
		}

		/**
		 * While recording, every PCL command except macro control is written into the macro. When
		 * not recording, the macro ID command is consumed here and never reaches the delegate. A
		 * printer reset is forwarded first and then clears the manager's own state.
		 */
		public void pclCommand(String group, String value, char termination, byte[] data) throws IOException
		{
            PCLCommandName command = PCLCommandName.fromRaw(group, termination);
			if (isRecording())
			{
					switch (command)
					{
					case MACRO_CONTROL:
						handleMacroControlWhenRecording(group, value, termination);
						break;
					default:
						mHandlerWrite.pclCommand(group, value, termination, data);
						break;
					}
				}
				else
				{
					switch (command)
					{
					case MACRO_CONTROL:
						handleMacroControlWhenNotRecording(group, value, termination);
						break;
					case PRINTER_RESET:
						mDelegate.pclCommand(group, value, termination, data);
						resetVariables();
						break;
					case MACRO_ID:
						setMacroID(PCLValues.parseInt(value));
						break;
					default:
						mDelegate.pclCommand(group, value, termination, data);
						break;
					}
				}
		}

		/**
		 * Control value 1 closes the definition. Values 2 and 3 are recorded so they take effect
		 * when the macro is replayed. Any other value is rejected.
		 */
		private void handleMacroControlWhenRecording(String group, String value, char termination) throws IOException
		{
			int macroControlCommand = PCLValues.parseInt(value);
			switch (macroControlCommand)
			{
			case 1:
				stopMacroDefinition();
				break;
			case 2:
			case 3:
				// allow macro call/excecute within macro
				mHandlerWrite.pclCommand(group, value, termination, null);
				break;
			default:
				throw new PCLDataException("Macro control other than call or execute is not allowed inside macro.");
			}
		}

		private void handleMacroControlWhenNotRecording(String group, String value, char termination) throws IOException
		{
			int macroControlCommand = PCLValues.parseInt(value);
			switch (macroControlCommand)
			{
            case 0:
                startMacroDefinition();
                break;
            case 1:
                // This is the path taken by the end sequence that callMacro inserts. An empty
                // stack means no call or definition is pending.
                if (mStateStack.isEmpty())
                	throw new PCLDataException("Stop macro definition found but start macro definition missing.");
                popState();
                break;
            case 2:
                executeMacro();
                break;
            case 3:
                callMacro();
                break;
            case 4:
            case 5:
            	throw new PCLAssortedException("Macro overlays not implemented yet.");
            case 6:
                deleteAllMacros();
                break;
            case 7:
                deleteAllTemporaryMacros();
                break;
            case 8:
                deleteMacro();
                break;
            case 9:
                makeMacroTemporary();
                break;
            case 10:
				makeMacroPermanent();
				break;
			default:
				throw new PCLDataException("Invalid macro control command.");
			}
		}

		public void pclRawText(byte[] data) throws IOException
		{
			if (isRecording())
				mHandlerWrite.pclRawText(data);
			else
				mDelegate.pclRawText(data);		
		}

		public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException
		{
			if (isRecording())
				mHandlerWrite.hpglCommand(mnemonic, parameters);
			else
				mDelegate.hpglCommand(mnemonic, parameters);		
		}

		public void rawBytes(byte[] data) throws IOException
		{
			if (isRecording())
				mHandlerWrite.rawBytes(data);
			else
				mDelegate.rawBytes(data);		
		}

		/**
		 * The delegate sees the exit before the manager drops its temporary macros and any open
		 * recording.
		 */
		public void universalExitLanguage() throws IOException
		{
			mDelegate.universalExitLanguage();
			resetVariables();
		}

		/**
		 * Only the delegate is notified. mHandlerWrite receives no eof here.
		 */
		public void eof() throws IOException
		{
			mDelegate.eof();		
		}
	}

}
