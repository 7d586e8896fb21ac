/*
 * A set of overrides for a dialog's message, title, icon and status, plus per-action
 * modifications, keyed by a dialog code. The values live in the inherited property store, under
 * the private code, message and status keys and under DialogUI's TITLE and ICON keys. The
 * Attribute annotations expose the getters to the serializer, which converts message and status
 * with LocalizableConverter. Instances are filled only through the nested Builder, which writes
 * into the instance it is building. Consumers read plain strings through the Language overloads.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.annotations.MultiConverter;

import java.util.ArrayList;
import java.util.List;

public class DialogModification extends AbstractUIModification {
    private static final UIElement.Property<Enum> DIALOG_CODE = new UIElement.Property<Enum>("code");
    private static final UIElement.Property<Localizable> MESSAGE = new UIElement.Property<Localizable>("message");
    private static final UIElement.Property<Localizable> STATUS = new UIElement.Property<Localizable>("status");

    /**
     * Filled only by Builder.addActionModification; iteration follows insertion order.
     */
    private final List<ActionModification> mActionModifications = new ArrayList<ActionModification>();

    @Attribute(name = "code")
    public Enum getDialogCode() {
        return get(DIALOG_CODE);
    }

    @Attribute
    @MultiConverter(LocalizableConverter.class)

    public Localizable getMessage() {
        return get(MESSAGE);
    }

    /**
     * Resolves the localizable message for one language. It returns null when no message was set,
     * so callers can skip the override.
     */
    public String getMessage(Language language) {
        Localizable message = getMessage();
        return message == null ? null : message.getValue(language);
    }

    @Attribute
    public String getTitle() {
        return get(DialogUI.TITLE);
    }

    @Attribute
    public String getIcon() {
        return get(DialogUI.ICON);
    }

    @Attribute
    @MultiConverter(LocalizableConverter.class)

    public Localizable getStatus() {
        return get(STATUS);
    }

    public String getStatus(Language language) {
        Localizable status = getStatus();
        return status == null ? null : status.getValue(language);
    }

    public Iterable<ActionModification> getActionModifications() {
        return mActionModifications;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends AbstractUIModification.Builder<DialogModification> {

        @Override
        protected DialogModification createInstance() {
            return new DialogModification();
        }

        public void setDialogCode(Enum code) {
            getBuiltInstance().put(DIALOG_CODE, code);
        }

        public void setMessage(Localizable message) {
            getBuiltInstance().put(MESSAGE, message);
        }

        /**
         * Uses the same key as DialogUI.TITLE, so getTitle reads back the value written here.
         */
        public void setTitle(String title) {
            getBuiltInstance().put(DialogUI.TITLE, title);
        }

        public void setIcon(String icon) {
            getBuiltInstance().put(DialogUI.ICON, icon);
        }

        public void setStatus(Localizable status) {
            getBuiltInstance().put(STATUS, status);
        }

        public void addActionModification(ActionModification modification) {
            getBuiltInstance().mActionModifications.add(modification);
        }
    }
}
