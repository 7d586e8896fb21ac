/*
 * Declares the localized messages of the data layer. Methods with parameters insert their
 * arguments into the text, and Instance.get looks up the registered implementation in the
 * ServiceRegistry on each call.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

public interface DataMessagesService {
    
    abstract String cyclicReference(String arg00);

    abstract String illegalValidationErrorCall();

    abstract String missingParameter(String arg00, String arg01);

    /**
     * A single-argument variant beside the two-argument nodeIsNotChild2; each has its own message.
     */
    abstract String nodeIsNotChild1(String arg00);

    abstract String nodeIsNotChild2(String arg00, String arg01);

    abstract String scriptExecutionTooLong(String arg00);

    abstract String undefinedExpression(String arg00, String arg01);

    abstract String undefinedParameter(String arg00, String arg01);

    static public class Instance {
        static public DataMessagesService get() {
            return ServiceRegistry.getInstance().getService(DataMessagesService.class);
        }
    }
}
