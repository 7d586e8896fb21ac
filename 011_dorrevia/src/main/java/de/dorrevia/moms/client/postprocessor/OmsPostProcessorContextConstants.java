package de.dorrevia.moms.client.postprocessor;

/**
 * Holds parameter constants that are set as extension context user data parameters in Tonic.
 * Those parameters are then translated into OMS properties when uploading the document.
 */
public interface OmsPostProcessorContextConstants
{
    @Deprecated
	final String SPLIT_SYNC = "SPLIT_SYNC";
    /**
     * This property marks the sent document to be confidential.
     */
    final String CONFIDENTIAL = "CONFIDENTIAL";
    /**
     * Read as a String in the post processor. When present, it replaces the abort-after-error
     * targets of the job configuration.
     */
    final String ISTACK_TARGET_ABORT_AFTER_ERROR = "ISTACK_TARGET_ABORT_AFTER_ERROR";
    /**
     * Read as a String. When present, it replaces the target order of the job configuration.
     */
    final String ISTACK_TARGET_ORDER = "ISTACK_TARGET_ORDER";
    /**
     * Key used to set the throwExceptionOnInstantStackError of the InstantStackStartParameters.
     */
    final String ISTACK_THROW_EXCEPTION = "ISTACK_THROW_EXCEPTION";
}
