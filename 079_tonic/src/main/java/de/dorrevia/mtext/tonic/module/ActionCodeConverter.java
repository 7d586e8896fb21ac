/*
 * Turns a stored action-code string back into an ActionCode, using the type prefix found by
 * getValueType to pick the enum. A missing or foreign type throws, but an unknown constant name is
 * logged and mapped to INVALID_ACTION.
 */
package de.dorrevia.mtext.tonic.module;

import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

public class ActionCodeConverter extends AbstractCodeConverter {

    private static final Logger LOGGER = StaticLoggerFactory.getLogger(ActionCodeConverter.class);

    @Override
    public ActionCode deconvert(String convertedValue) throws SerializationException {
        String type = getValueType(convertedValue);
        // Without a type the string cannot be routed to any enum, so this is a hard failure rather
        // than the INVALID_ACTION fallback.
        if (type == null) {
            throw new SerializationException("No action code defined on action");
        }
        switch (type) {
            case "ActionCode":
                try {
                    // The name is everything after the type plus one separator character. For
                    // example, with type ActionCode (10 characters) followed by a separator and
                    // UNDO, substring(11) yields UNDO.
                    return ActionCode.valueOf(convertedValue.substring(type.length() + 1));
                } catch (Exception e) {
                    // map unknown action codes to INVALID_ACTION
                    LOGGER.error("action code \"" + convertedValue +  "\" has wrong configuration");
                    return ActionCode.INVALID_ACTION;
                }
            default:
                // A type such as DialogCode is rejected here even if its name would be valid.
                throw new SerializationException("Unknown action code type: " + convertedValue);
        }
    }

}
