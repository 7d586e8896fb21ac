/*
 * Holds recorded PCL, PJL and HP-GL events as items that can be replayed against a PCLRawHandler.
 * Each item keeps the arguments it was built with, and its run method passes them to the matching
 * handler method. GetState and SetState work as a pair through a shared PCLRawItemContext:
 * GetState saves a snapshot of the handler's state under an integer ID, and SetState later
 * restores the snapshot stored under that ID. The GetState item for an ID must therefore run
 * before the SetState item for that ID, using the same context. Both items do nothing when the
 * handler does not implement PCLStateful.
 */
package de.dorrevia.mtext.pclbox.raw.recorder;

import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface PCLRawItem {

	/**
	 * Replays this item on the handler; the same context must be passed to every item of one
	 * replay so that snapshots saved by GetState are visible to SetState.
	 */
	void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException;


	/**
	 * Items without arguments, so each one is a single shared enum constant.
	 */
	public enum NonParametric implements PCLRawItem {
		UNIVERSAL_EXIT_LANGUAGE {
			@Override
			public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
				handler.universalExitLanguage();
			}
		},
		EOF {
			@Override
			public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
				handler.eof();
			}
		};
	}

	public static final class PJLCommand implements PCLRawItem {
		public String mCommand;
		public String mWords;
		public String mCommandModifier;
		public String mModifierValue;
		public Map<String,String> mOptions;


		public PJLCommand(String command, String words, String commandModifier, String modifierValue, Map<String, String> options) {
			mCommand = command;
			mWords = words;
			mCommandModifier = commandModifier;
			mModifierValue = modifierValue;
			mOptions = options;
		}

		@Override
		public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
			// Passes the stored references unchanged; the constructor keeps the caller's options
			// map itself, so changes to that map show up on replay.
			handler.pjlCommand(mCommand, mWords, mCommandModifier, mModifierValue, mOptions);

		}
	}

	public static final class PCLCommand implements PCLRawItem {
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

	public static final class PCLRawText implements PCLRawItem {
		public byte[] mData;


		public PCLRawText(byte[] data) {
			mData = data;
		}

		@Override
		public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
			handler.pclRawText(mData);
		}
	}

	public static final class HPGLCommand implements PCLRawItem {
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

	public static final class RawBytes implements PCLRawItem {
		public byte[] mData;


		public RawBytes(byte[] data) {
			mData = data;
		}

		@Override
		public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
			handler.rawBytes(mData);
		}
	}

	public static final class GetState implements PCLRawItem {
		public PCLStateful.PCLStateType mStateType;
		public int mStateID;


		public GetState(PCLStateful.PCLStateType stateType, int stateID) {
			mStateType = stateType;
			mStateID = stateID;
		}

		@Override
		public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
			// Handlers without state support skip the item, so one recording can be replayed on
			// both kinds of handler.
			if (!(handler instanceof PCLStateful pclStateful)) {
				return;
			}

			Map<String,Object> state = pclStateful.getState(mStateType);
			// A second GetState with the same ID replaces the earlier snapshot.
			context.mRecordedStates.put(mStateID, state);
		}
	}

	public static final class SetState implements PCLRawItem {
		public int mStateID;


		public SetState(int stateID) {
			mStateID = stateID;
		}

		@Override
		public void run(PCLRawHandler handler, PCLRawItemContext context) throws IOException {
			// On a handler that is not stateful this returns before the lookup, so a missing
			// snapshot is only detected on stateful handlers.
			if (!(handler instanceof PCLStateful)) {
				return;
			}

			Map<String,Object> state = context.mRecordedStates.get(mStateID);
			// A null here means no GetState with this ID has run in this context, or getState
			// returned null; either way there is nothing to restore.
			if (state == null) {
				throw new IllegalStateException("PCL Raw sequence corrupted: Missing getState() before setState().");
			}

			PCLStateful pclStateful = (PCLStateful) handler;
			pclStateful.setState(state);
		}
	}



	/**
	 * Per-replay storage for snapshots; the enclosing type can read the private map, which is how
	 * GetState and SetState reach it.
	 */
	public static final class PCLRawItemContext {
		/**
		 * Maps snapshot ID to state snapshot; insertion order is kept.
		 */
		private final Map<Integer, Map<String,Object>> mRecordedStates = new LinkedHashMap<>();
	}
}
