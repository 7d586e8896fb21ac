/*
 * Wraps any throwable in a checked exception whose message passes through the formatter message
 * service.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;

@SuppressWarnings("javadoc")
public class FormatterThrowableException extends Exception {
    public FormatterThrowableException(Throwable e) {
        super(e);
    }

    @Override
    public String getMessage() {
        // With the cause constructor, the detail message is the cause's toString(), or null for a
        // null cause; that text is formatted into the localized formatter message.
        return FormatterMessagesService.Instance.get().formatterException(super.getMessage());
    }
}
