package de.dorrevia.mtext.pclbox.raw.recorder;

import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Implementation of a {@link PCLRawHandler} that records its incoming calls into a consumer.
 * <p>
 * This acts like a decorator, which forwards its methods as {@link PCLRawItem}s to the consumer.
 * </p>
 */
public final class PCLRawRecorder implements PCLRawHandler, PCLStateful {

	private static final String KEY_STATE_ID = "stateID";

	private final Consumer<? super PCLRawItem> mConsumer;

	/**
	 * Collects items into a list. After getResult(), any further accept() throws
	 * IllegalStateException.
	 */
	public static class ListCollector implements Consumer<PCLRawItem> {
		private List<PCLRawItem> mItems = new ArrayList<>();
		private boolean mIsFinished = false;

		@Override
		public void accept(PCLRawItem rawItem) {
			assertNotFinished();
			mItems.add(rawItem);
		}

		private void assertNotFinished() {
			if (mIsFinished) {
				throw new IllegalStateException("Illegal use of PCLRawRecorder: Already finished recording.");
			}
		}

		public PCLRawSequence getResult() {
			mIsFinished = true;
			// The sequence shares this list rather than copying it, and repeated calls return
			// sequences over the same items.
			return new PCLRawSequence(mItems);
		}
	}

	/**
	 * The counter to keep track on the next available state ID.
	 */
	private int nextStateID = 0;

	/**
	 * @param consumer The consumer that will be called each time some data is written to the output.
	 */
	public PCLRawRecorder(Consumer<? super PCLRawItem> consumer) {
		mConsumer = consumer;
	}

	@Override
	public Map<String, Object> getState(PCLStateType stateType) {
		// The state is recorded as an ID, and a fake-state with just the ID is returned:
		int stateID = nextStateID++;
		mConsumer.accept(new PCLRawItem.GetState(stateType, stateID));
		// The returned map is immutable and holds only the ID. The real state exists only once the
		// sequence is played.
		return Collections.singletonMap(KEY_STATE_ID, stateID);
	}

	@Override
	public void setState(Map<String, Object> state) throws IOException {
		// The ID is read as an Integer. Any other value type there fails with ClassCastException
		// before the checks.
		Integer stateID = (Integer) state.get(KEY_STATE_ID);
		// Accepted only with exactly one entry and an ID this recorder has already issued, i.e. 0
		// to nextStateID - 1.
		if (state.size() != 1
				|| stateID == null || stateID < 0 || stateID >= nextStateID) {
			// Only states returned by getState() of this recorder are accepted:
			throw new IllegalArgumentException("Illegal state passed to PCLRawRecorder.setState().");
		}

		mConsumer.accept(new PCLRawItem.SetState(stateID));
	}

	@Override
	public void pjlCommand(String command, String words, String commandModifier, String modifierValue, Map<String, String> options) throws IOException {
		mConsumer.accept(new PCLRawItem.PJLCommand(command, words, commandModifier, modifierValue, options));
	}

	@Override
	public void pclCommand(String group, String value, char termination, byte[] data) throws IOException {
		mConsumer.accept(new PCLRawItem.PCLCommand(group, value, termination, data));
	}

	@Override
	public void pclRawText(byte[] data) throws IOException {
		mConsumer.accept(new PCLRawItem.PCLRawText(data));
	}

	@Override
	public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
		mConsumer.accept(new PCLRawItem.HPGLCommand(mnemonic, parameters));
	}

	@Override
	public void rawBytes(byte[] data) throws IOException {
		mConsumer.accept(new PCLRawItem.RawBytes(data));
	}

	@Override
	public void universalExitLanguage() throws IOException {
		mConsumer.accept(PCLRawItem.NonParametric.UNIVERSAL_EXIT_LANGUAGE);
	}

	@Override
	public void eof() throws IOException {
		mConsumer.accept(PCLRawItem.NonParametric.EOF);
	}

}
