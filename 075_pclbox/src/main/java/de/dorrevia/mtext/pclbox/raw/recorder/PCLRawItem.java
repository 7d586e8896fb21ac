package de.dorrevia.mtext.pclbox.raw.recorder;

import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class that represents and is able to play a PCL Raw item, which is one instruction from a PCL raw file.
 */
public interface PCLRawItem {

	/**
	 * Applies the item to the passed handler for output, using the passed context object (which allows to transfer
	 * state over multiple calls).
	 */
	void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException;

	/**
	 * Context object to manage some state between calls to {@link PCLRawItem#run(PCLRawHandler, PCLRawItemContext)}.
	 */
	final class PCLRawItemContext {
		/**
		 * Maps the state IDs issued during recording to the states obtained while playing. A
		 * repeated ID overwrites the earlier entry.
		 */
		private final Map<Integer, Map<String, Object>> mRecordedStates = new LinkedHashMap<>();
	}

	/**
	 * Represents a PJL-Command.
	 */
	final class PJLCommand implements PCLRawItem {
		public String mCommand;
		public String mWords;
		public String mCommandModifier;
		public String mModifierValue;
		public Map<String, String> mOptions;

		public PJLCommand(String command, String words, String commandModifier, String modifierValue, Map<String, String> options) {
			mCommand = command;
			mWords = words;
			mCommandModifier = commandModifier;
			mModifierValue = modifierValue;
			mOptions = options;
		}

		@Override
		public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
			handler.pjlCommand(mCommand, mWords, mCommandModifier, mModifierValue, mOptions);
		}
	}

	/**
	 * Represents a PCL-Command.
	 */
	final class PCLCommand implements PCLRawItem {
		public String mGroup;
		public String mValue;
		public char mTermination;
		public byte[] mData;

		public PCLCommand(String group, String value, char termination, byte[] data) {
			mGroup = group;
			mValue = value;
			mTermination = termination;
			mData = data;
		}

		@Override
		public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
			handler.pclCommand(mGroup, mValue, mTermination, mData);
		}
	}

	/**
	 * Represents PCL Raw text.
	 */
	final class PCLRawText implements PCLRawItem {
		public byte[] mData;

		public PCLRawText(byte[] data) {
			mData = data;
		}

		@Override
		public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
			handler.pclRawText(mData);
		}
	}

	/**
	 * Represents a HP-GL/2-Command in PCL Raw.
	 */
	final class HPGLCommand implements PCLRawItem {
		public String mMnemonic;
		public List<byte[]> mParameters;

		public HPGLCommand(String mnemonic, List<byte[]> parameters) {
			mMnemonic = mnemonic;
			mParameters = parameters;
		}

		@Override
		public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
			handler.hpglCommand(mMnemonic, mParameters);
		}
	}

	/**
	 * Represents a raw bytes sequence in the PCL Raw input.
	 */
	final class RawBytes implements PCLRawItem {
		public byte[] mData;

		public RawBytes(byte[] data) {
			mData = data;
		}

		@Override
		public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
			handler.rawBytes(mData);
		}
	}

	/**
	 * Represents a simple command in PCL Raw that has no parameters, like the Universal Exit Language command or an
	 * artificial command that is appended at the end of the input to mark the EOF.
	 */
	enum NonParametric implements PCLRawItem {
		UNIVERSAL_EXIT_LANGUAGE {
			@Override
			public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
				handler.universalExitLanguage();
			}
		}, EOF {
			@Override
			public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
				handler.eof();
			}
		};
	}

	/**
	 * Replays a recorded getState(): the handler's current state is stored under the recorded ID
	 * for a later SetState.
	 */
	final class GetState implements PCLRawItem {
		public PCLStateful.PCLStateType mStateType;
		public int mStateID;

		public GetState(PCLStateful.PCLStateType stateType, int stateID) {
			mStateType = stateType;
			mStateID = stateID;
		}

		@Override
		public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
			// A handler that keeps no state records nothing. SetState then also returns early, so
			// the pair stays consistent.
			if (!(handler instanceof PCLStateful pclStateful)) {
				// Handler is not capable of getting state.
				return;
			}

			// Get state, and store it under the recorded ID:
			Map<String, Object> state = pclStateful.getState(mStateType);
			context.mRecordedStates.put(mStateID, state);
		}
	}

	/**
	 * Replays a recorded setState() with the state that GetState stored under the same ID during
	 * this play.
	 */
	final class SetState implements PCLRawItem {
		public int mStateID;

		public SetState(int stateID) {
			mStateID = stateID;
		}

		@Override
		public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
			if (!(handler instanceof PCLStateful)) {
				// Handler is not capable of setting state.
				return;
			}

			Map<String, Object> state = context.mRecordedStates.get(mStateID);
			// The state must have been stored earlier in the same play, since each play uses a
			// fresh context.
			if (state == null) {
				throw new IllegalStateException("PCL Raw sequence corrupted: Missing getState() before setState().");
			}

			PCLStateful pclStateful = (PCLStateful) handler;
			pclStateful.setState(state);
		}
	}

}
