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

/**
 * Handles PCL and HPGL commands and state saving/restoring related to the "merge control".
 * <p>
 * Supports the {@link PCLCommandName#LOGICAL_OPERATION} PCL command and the "MC" HPGL command.
 */
public final class PCLMergeControlManager implements PCLPartialStateManager {
    
    public static final String KEY_LOGICAL_OPERATION_ID = "logicalOperationID";
    
    /**
     * These inner handlers are non-static, so they act on this manager's state. Their private
     * constructors mean these two fields are the only instances.
     */
    public final PartialRawHandlerPCL mPartialRawHandlerPCL = new PartialRawHandlerPCL();
    public final PartialRawHandlerHPGL mPartialRawHandlerHPGL = new PartialRawHandlerHPGL();
    
    private PCLBoxPainter mPainter;
    
    /**
     * The active logical operation.
     * <p>
     * This identifies the current logical operation that specifies how colors are merged.
     */
    private PCLLogicalOperation mLogicalOperation = PCLLogicalOperations.DEFAULT_LOGICAL_OPERATION;
  
    public PCLMergeControlManager() {
    }
    
    /**
     * Returns a new map holding only the logical operation id. Any state type other than the two
     * below is rejected with IllegalArgumentException.
     */
    @Override
    public Map<String, Object> getState(PCLStateful.PCLStateType stateType) {
        // Only these state types are supported
        if (stateType == PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT
                || stateType == PCLStateful.PCLStateType.DEBUG_ENVIRONMENT) {
            final Map<String, Object> state = new LinkedHashMap<String, Object>();
            state.put(KEY_LOGICAL_OPERATION_ID, mLogicalOperation.mId);
            return state;
        } else {
            throw new IllegalArgumentException("Not implemented yet.");
        }
    }
    
    /**
     * Restores the state that was saved by {@link #getState(PCLStateful.PCLStateType)}.
     * 
     * @param state the state data
     */
    @Override
    public void setState(Map<String, Object> state)  throws IOException {
        // Try to extract the value - if it's not available, leave unchanged
        if (state.containsKey(KEY_LOGICAL_OPERATION_ID)) {
            // A missing key leaves the operation unchanged. A present value must be an Integer,
            // and it goes through setLogicalOperation so the painter is updated too.
            setLogicalOperation((Integer)state.get(KEY_LOGICAL_OPERATION_ID));
        }
    }
    
    /**
     * Initialising is the same as resetting to the default operation, including updating any
     * painter already set.
     */
    public void init() {
        reset();
    }
    
    public void setPainter(PCLBoxPainter painter) {
        this.mPainter = painter;
        
        // The painter is handed the current operation on every non-null set because
        // setLogicalOperation notifies the painter only when the id changes. A painter attached
        // after the last change would otherwise never receive it.
        if (this.mPainter != null) {
            // TODO: doesn't seem to be correct to initialized the logical operation here - what if
            // it has already been initialized from the state?
            // However the overall design doesn't make it easy to decide here
            mPainter.setLogicalOperation(mLogicalOperation);
        }
    }
    
    /**
     * Return the active logical operation as a compiled logical operation ready for use.
     * 
     * @return the active logical operation as a compiled logical operation ready for use.
     */
    public PCLLogicalOperation getLogicalOperation() {
        return mLogicalOperation;
    }
    
    /**
     * Resets this manager.
     */
    public void reset() {
        // Use the default logical operation: invoke setLogicalOperation to make sure that everything that
        // relies on the logical operation being applied is updated (e.g. the Painter)
        setLogicalOperation(252);
    }
    
    /**
     * Sets the logical operation to the one specified by <i>logicalOperationId</i>.
     * <p>
     * This is typically invoked after the client has sent a {@link PCLCommandName#LOGICAL_OPERATION}
     * command.
     * <p>
     * If the specified logical operation actually changed, the new logical operation is passed on
     * to the painter, if one is set.
     * 
     * @param logicalOperationId the logical operation
     */
    public void setLogicalOperation(int logicalOperationId) {
        // Don't do anything if nothing has really changed
        if (logicalOperationId != mLogicalOperation.mId) {
            // The operation is looked up again and pushed to the painter only on an actual id
            // change. Repeating the current id does nothing and notifies no one.
            mLogicalOperation = PCLLogicalOperations.getCompiledLogicalOperation(logicalOperationId);
            if (mPainter != null) {
                mPainter.setLogicalOperation(mLogicalOperation);
            }
        }
    }
        
    /**
     * Handles PCL commands that are relevant to the merge control.
     */
    public final class PartialRawHandlerPCL {
    
        private PartialRawHandlerPCL() {
        }
    
        public void pclCommand(PCLCommandName command, String valueStr, byte[] stringData) throws IOException {
            switch (command) {
                case LOGICAL_OPERATION:
                    handleLogicalOperation(valueStr);
                    break;
                default:
                    // ignore unsupported command
            }
        }
    
        private void handleLogicalOperation(String valueStr) throws IOException {
            int value = PCLValues.parseInt(valueStr);
            setLogicalOperation(value);
        }
    }
    
    /**
     * Handles HPGL commands that are relevant to the merge control.
     */
    public final class PartialRawHandlerHPGL {
    
        private PartialRawHandlerHPGL() {
        }
    
        public void hpglCommand(String commandName, List<byte[]> values) throws IOException {
            switch (commandName) {
    
                case "MC":
                    handleMergeControl(values);
                    break;
                default:
                    // ignore unsupported command
            }
        }

        /**
         * Handles the "set merge control" command.
         * 
         * @param values the command parameters
         * @throws PCLException if the parameters are invalid
         */
        private void handleMergeControl(List<byte[]> values) throws PCLException {
            // There must be at least one argument,  this selects a mode
            if (values.isEmpty()) {
                throw new PCLDataException("MC: mode parameter missing");
            }
            
            int value = HPGLParameters.parseInt(values.get(0));
            // Only modes 0 and 1 are accepted, and anything else is rejected before the opcode is
            // read.
            if (value < 0 || value > 1) {
                throw new PCLDataException("MC: mode parameter out of range: " + value);
            }
            
            // The opcode parameter is optional - if it's missing use the default for the mode
            final int logicalOperationId;
            // An explicit opcode overrides the mode's default whatever the mode is. For example,
            // "MC1,204" selects 204, while "MC1" alone selects 168.
            if (values.size() > 1) {
                logicalOperationId = HPGLParameters.parseInt(values.get(1));
                // Opcodes are limited to 0..255, the range of a single unsigned byte.
                if (logicalOperationId < 0 || logicalOperationId > 255) {
                    throw new PCLDataException("MC: opcode parameter out of range: " + logicalOperationId);
                }
            } else {
                if (value == 0) {
                    // Default for mode 0 (the same as the reset default)
                    logicalOperationId = 252;
                } else {
                    // Default for mode 1
                    logicalOperationId = 168;
                }
            }
            
            // Goes through the outer manager's setLogicalOperation, so painter notification
            // follows the same rule as the PCL command.
            PCLMergeControlManager.this.setLogicalOperation(logicalOperationId);
        }
    }
}
