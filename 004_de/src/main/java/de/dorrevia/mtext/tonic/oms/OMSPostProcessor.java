package de.dorrevia.mtext.tonic.oms;

/**
 * Post processor that can request the OMS input descriptor and the control job
 * object.
 */
public interface OMSPostProcessor {

    /**
     * Interface fields are implicitly public static final. This one holds the string that
     * createResourceTimestamp returns.
     */
    Object RESOURCE_TIMESTAMP = createResourceTimestamp();

    public static final String DEFAULT_OMS_POST_PROCESSOR_CLASS_NAME = "de.dorrevia.moms.client.postprocessor.OmsPostProcessor";
    public static final String CONTROL_JOB_OBJECT = "ControlJobO";
    public static final String OMS_INPUT_DESCRIPTOR = "OMSInputDescriptor";

    boolean needOMSInputDescriptor();

    boolean needControlJob();

    /**
     * Private interface methods need Java 9 or later.
     */
    private static Object createResourceTimestamp() {
        return "ResourceTimestamp";
    }

}
