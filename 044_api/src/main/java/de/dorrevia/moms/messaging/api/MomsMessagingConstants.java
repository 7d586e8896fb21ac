/*
 * Property key names for messaging. Three keys are built from this class's simple name, so
 * renaming the class changes their values.
 */
package de.dorrevia.moms.messaging.api;

public class MomsMessagingConstants
{
    /**
     * Evaluates to MomsMessagingConstants_PROCESS_INFO.
     */
    public static final String MESSAGE_PROPS_PROCESS_INFO = MomsMessagingConstants.class.getSimpleName() + "_PROCESS_INFO";

    public static final String MESSAGE_PROPS_ALLOW_START_ON_NODE =
            MomsMessagingConstants.class.getSimpleName() + "_ALLOW_START_ON_NODE";

    /**
     * The suffix repeats MESSAGE_PROPS, giving
     * MomsMessagingConstants_MESSAGE_PROPS_REDELIVERY_COUNT.
     */
    public static final String MESSAGE_PROPS_REDELIVERY_COUNT =
            MomsMessagingConstants.class.getSimpleName() + "_MESSAGE_PROPS_REDELIVERY_COUNT";

    public static final String MESSAGE_SELECTOR_PROPERTY_NAME = "MSGSLPN";
}
