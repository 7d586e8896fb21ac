/*
 * Holds the current logical operation for PCL and HP-GL merge control and passes each change to an
 * attached painter. Two inner handlers read it from raw commands: the PCL logical-operation
 * command with its value, and the HP-GL "MC" mnemonic with a mode and an optional opcode. Both,
 * along with reset and setState, end in setLogicalOperation. That method only builds a new
 * compiled operation and notifies the painter when the ID actually changes. The state is exported
 * and restored as one integer under a single key.
 */
package de.dorrevia.mtext.pclbox.paint.mergecontrol;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.HPGLParameters;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PCLMergeControlManager implements PCLPartialStateManager {

	public final static String KEY_LOGICAL_OPERATION_ID = "logicalOperationID";
	
	/**
	 * Public handler instances that route raw commands into this manager's state. Their
	 * constructors are private, so only the manager creates them.
	 */
	public final PartialRawHandlerPCL mPartialRawHandlerPCL = new PartialRawHandlerPCL();
	public final PartialRawHandlerHPGL mPartialRawHandlerHPGL = new PartialRawHandlerHPGL();

	private PCLBoxPainter mPainter;
	/**
	 * Starts at the default operation so getState and setPainter always have a non-null operation
	 * to read.
	 */
	private PCLLogicalOperation mLogicalOperation = PCLLogicalOperations.DEFAULT_LOGICAL_OPERATION;
	
	@Override
	public Map<String, Object> getState(PCLStateful.PCLStateType stateType) {
		// Only the modified-print-environment and debug state types are supported; any other type
		// throws.
		if (stateType != PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT && stateType != PCLStateful.PCLStateType.DEBUG_ENVIRONMENT) {
			throw new IllegalArgumentException("Not implemented yet.");
		}
		
        final Map<String, Object> state = new LinkedHashMap<>();
        state.put(KEY_LOGICAL_OPERATION_ID, mLogicalOperation.mId);
        return state;
	}
	
	@Override
	public void setState(Map<String, Object> state) throws IOException {
		if (state.containsKey(KEY_LOGICAL_OPERATION_ID)) {
			// The stored value must be an Integer, as written by getState. A missing key leaves
			// the operation unchanged.
			setLogicalOperation((Integer)state.get(KEY_LOGICAL_OPERATION_ID));
		}
	}
	
	public void init() {
		reset();
	}
	
	/**
	 * Pushes the current operation immediately so a newly attached painter is in sync without
	 * waiting for the next change. Passing null detaches the painter.
	 */
	public void setPainter(PCLBoxPainter painter) {
		mPainter = painter;
		if (mPainter != null) {
			mPainter.setLogicalOperation(mLogicalOperation);
		}
	}

	public PCLLogicalOperation getLogicalOperation() {
		return mLogicalOperation;
	}

	public void reset() {
		// ID 0xFC == reset (1111 1100)
		setLogicalOperation(0x0FC);
	}
	
	/**
	 * An unchanged ID does nothing, so the painter is not notified again for a repeated value.
	 */
	public void setLogicalOperation(int id) {
		if (id != mLogicalOperation.mId) {
			mLogicalOperation = PCLLogicalOperations.getCompiledLogicalOperation(id);
			if (mPainter!=null) {
				mPainter.setLogicalOperation(mLogicalOperation);
			}
		}
	}

	public final class PartialRawHandlerPCL {

		private PartialRawHandlerPCL() {
			// only created by the enclosing manager
		}

		public void pclCommand(PCLCommandName command, String value, byte[] data) throws IOException {
			switch (command) {
				// Only the logical-operation command is handled; every other PCL command is
				// ignored here.
				case LOGICAL_OPERATION:
					handleLogicalOperation(value);
					break;
				default:
					break;
			}
		}

		private void handleLogicalOperation(String value) throws IOException {
			// The value string is parsed as an integer and used directly as the operation ID.
			setLogicalOperation(PCLValues.parseInt(value));
		}
	}

	public final class PartialRawHandlerHPGL {

		private PartialRawHandlerHPGL() {
			// only created by the enclosing manager
		}
		
		public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
			switch (mnemonic) {
				// Only "MC" is handled; every other HP-GL mnemonic is ignored here.
				case "MC":
					handleMergeControl(parameters);
					break;
				default:
					break;
			}
		}
		
		private void handleMergeControl(List<byte[]> parameters) throws PCLException {
			// The mode parameter is required; an MC with no parameters throws before any state
			// changes.
			if (parameters.isEmpty()) {
				throw new PCLDataException("MC: mode parameter missing");
			}

			final int mode = HPGLParameters.parseInt(parameters.get(0));
			// Only modes 0 and 1 are accepted.
			if (mode < 0 || mode > 1) {
				throw new PCLDataException("MC: mode parameter out of range: " + mode);
			}

			int opcode;
			// An explicit second parameter overrides the mode default and must fit in 8 bits, 0 to
			// 255.
			if (parameters.size() > 1) { // 8 bit opcode
				opcode = HPGLParameters.parseInt(parameters.get(1));
				if (opcode < 0 || opcode > 255) {
					throw new PCLDataException("MC: opcode parameter out of range: " + opcode);
				}
			} else {
				// Without an opcode, mode 0 selects 0xFC (the same ID reset uses) and mode 1
				// selects 0xA8.
				opcode = (mode == 0) ? 0x0fc : 0x0a8;
			}
			
			setLogicalOperation(opcode);
		}
		
 	}
}
