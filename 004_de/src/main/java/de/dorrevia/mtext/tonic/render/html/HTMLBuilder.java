package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvent;
import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.dom.style.InlineFieldStyle;
import de.dorrevia.mtext.tonic.dom.style.InlinePushButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineRadioButtonStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Function;

/**
 * Interface for building HTML. This interface hides the actual HTML-building
 * implementation.
 *
 * <p>The builder acts as factory for HTML tags and on the other hand it keeps a notion
 * of a "current" tag. New elements are created inside this current tag.</p>
 */
public interface HTMLBuilder
{
    /**
     * Tags have attributes. The attributes could e.g. be queried using {@link Tag#getAttributes()}.
     */
    public interface TagAttribute
    {
        String getName();

        String getValue();

        String getAsString();
    }

    /**
     * HTML-Tag representation to abstract from a concrete implementation.
     */
    public interface Tag
    {
        String getName();

        boolean hasTextContent();

        String getAttributeValue(String name);

        List<TagAttribute> getAttributes();

        String getAsString(boolean pretty);

        Tag getChild(String id);

        List<Tag> getChildren(String className);

        int getSubNodeCount();

        String getText();

        String getPlainText();

        String getOpeningTag();

        String getClosingTag();

        String getAttributesMarkup();

        List<Tag> select(String selector);

        List<Tag> select(List<Tag> tags, String selector);

        List<Tag> select(Object object);

        Tag getParent();

        Tag getPreviousSibling();

        Tag getNextSibling();

        boolean isBlockTag();

        TagAttribute getAttribute(String attrForm);

        String getOwnText();
    }

    /**
     * Type of an input field.
     */
    enum InputType
    {
        text, // Text input field
        password, // Password input field
        checkbox, // Checkbox
        date, // Date input field
        time, // Time input field
        /**
         * Overrides attr() because the HTML type for a combined date and time field is
         * "datetime-local", not the constant's name.
         */
        datetime
                { // Date/Time input field
                    @Override
                    String attr()
                    {
                        return "datetime-local";
                    }
                },
        number, // Numerical input
        submit, // Submit button
        button, // Normal button
        radio, // Radio button
        select; // Combobox

        /**
         * Gives the value for the type attribute. By default this is the constant's name in lower
         * case, so the constant names must match the HTML type names.
         */
        String attr()
        {
            return name().toLowerCase();
        }
    }

    /**
     * Combined data object holding additional properties of form input elements.
     */
    class InputProperties
    {
        private final Integer mMinLength;
        private final Integer mMaxLength;
        private final Boolean mReadOnly;
        private final Boolean mRequired;
        private final HTMLEvents mEvents;

        /**
         * The style must be non-null. The lengths are passed through unchanged, and writeTo later
         * drops any that are null, zero or negative.
         */
        public static InputProperties forInlineFieldStyle(Integer minLength, Integer maxLength, InlineFieldStyle style)
        {
            return new InputProperties(minLength, maxLength, style.isReadOnly(), style.isRequired(),
                    style.getHTMLEvents());
        }

        /**
         * Radio buttons have no length limits, so both lengths are null and no minlength or
         * maxlength attribute is ever written for them.
         */
        public static InputProperties forRadioButtonStyle(InlineRadioButtonStyle style)
        {
            return new InputProperties(null, null, style.isReadOnly(), style.isRequired(), style.getHTMLEvents());
        }

        /**
         * Push buttons have no length limits either, so both lengths are null.
         */
        public static InputProperties forPushButtonStyle(InlinePushButtonStyle style)
        {
            return new InputProperties(null, null, style.isReadOnly(), style.isRequired(), style.getHTMLEvents());
        }

        /**
         * Every argument may be null. A null value means the matching attribute is left out.
         */
        public InputProperties(Integer minLength, Integer maxLength, Boolean readOnly, Boolean required,
                HTMLEvents events)
        {
            mMinLength = minLength;
            mMaxLength = maxLength;
            mReadOnly = readOnly;
            mRequired = required;
            mEvents = events;
        }

        /**
         * Appends attributes to current through target in a fixed order: minlength, maxlength,
         * readonly or disabled, required, then one attribute per event. Nothing is written for
         * unset properties.
         */
        public void writeTo(HTMLBuilder target, Tag current, InputType type)
        {
            // A limit of zero or less counts as no limit. For example, minLength 0 writes nothing,
            // while maxLength 20 writes maxlength="20".
            if (mMinLength != null && mMinLength > 0)
            {
                target.appendAttribute(current, "minlength", Integer.toString(mMinLength));
            }
            if (mMaxLength != null && mMaxLength > 0)
            {
                target.appendAttribute(current, "maxlength", Integer.toString(mMaxLength));
            }
            if (mReadOnly == Boolean.TRUE)
            {
                String attribute = "disabled";
                // Only text-like types are switched to "readonly". Checkbox, submit, button, radio
                // and select keep "disabled". All listed cases fall through to the single
                // assignment, so no break is needed.
                switch (type)
                {
                    case text:
                    case password:
                    case date:
                    case time:
                    case datetime:
                    case number:
                        attribute = "readonly";
                }
                // The attribute is written with the value "true" rather than as a bare attribute.
                target.appendAttribute(current, attribute, "true");
            }
            // Only Boolean.TRUE writes the attribute. Null or false writes nothing.
            if (mRequired == Boolean.TRUE)
            {
                target.appendAttribute(current, "required", "true");
            }
            if (mEvents != null)
            {
                // Each remaining event becomes one attribute: the event name is the attribute name
                // and its script is the value.
                for (HTMLEvent e : mEvents.getValues())
                {
                    // On-click submit events are not written as attributes here.
                    if (!e.isOnClickSubmitEvent())
                    {
                        target.appendAttribute(current, e.getName(), e.getScript());
                    }
                }
            }
        }
    }

    /** Writes out inline CSS styles to model that yet need to be included into HTML markup. */
    void produceInlineStyles(String styles) throws IOException;

    /** Creates HTML tag and makes it the current tag. */
    Tag html() throws IOException;

    /** Creates title tag and makes it the current tag. */
    Tag title(String name) throws IOException;

    /** Closes any currently open element group (mostly closes an HTML tag). */
    void close() throws IOException;

    /** Creates body tag and makes it the current tag. */
    Tag body(String class_, String style) throws IOException;

    /** Creates div tag and makes it the current tag. */
    Tag div(String class_, String style, String id) throws IOException;

    /** Creates main tag and makes it the current tag. */
    Tag main(String class_, String id, String style) throws IOException;

    /** Creates noscript tag (with necessary tag content) and makes it the current tag. */
    Tag noscript(String style) throws IOException;

    /** Creates section tag and makes it the current tag. */
    Tag section(String class_, String style, String id) throws IOException;

    /** Creates article tag and makes it the current tag. */
    Tag article(String class_, String style, String id) throws IOException;

    /** Appends text, to current element. */
    Tag text(String text) throws IOException;

    /** Creates data tag and makes it the current tag. */
    Tag data(String class_, String style, String id) throws IOException;

    /** Navigates current tag to its parent node. */
    Tag parent() throws IOException;

    /** Sets the given tag to be the current tag (typically a parent of the current tag). */
    Tag parent(Tag tag) throws IOException;

    /** Creates paragraph tag and makes it the current tag. */
    Tag par(String class_, String style, String id, RoleType role) throws IOException;

    /** Creates list item tag and makes it the current tag. */
    Tag li(String class_, String style, String id) throws IOException;

    /** Creates unordered list tag and makes it the current tag. */
    Tag ul(String class_, String id, String name) throws IOException;

    /** Creates ordered list tag and makes it the current tag. */
    Tag ol(String class_, String style, String id, int from) throws IOException;

    /** Creates span tag and makes it the current tag. */
    Tag span(String class_, String style, String id, String label, RoleType role) throws IOException;

    /** Creates table tag and makes it the current tag. */
    Tag table(String class_, String style, String id) throws IOException;

    /** Creates column tag and makes it the current tag. */
    Tag col(String class_, String style, String id) throws IOException;

    /** Creates table row tag and makes it the current tag. */
    Tag row(String class_, String style, String id) throws IOException;

    /** Creates table cell tag and makes it the current tag. */
    Tag cell(String[] headerCells, int colSpan, int rowSpan, String class_, String style, String id) throws IOException;

    /** Creates table head tag and makes it the current tag. */
    Tag thead(String class_, String style, String id) throws IOException;

    /** Creates table foot tag and makes it the current tag. */
    Tag tfoot(String class_, String style, String id) throws IOException;

    /** Creates table body tag and makes it the current tag. */
    Tag tbody(String class_, String style, String id) throws IOException;

    /** Creates header anchor tag and makes it the current tag. */
    Tag a(String name) throws IOException;

    /** Creates header style tag and makes it the current tag. */
    Tag style(String type) throws IOException;

    /**
     * Give modifyFunction a chance to modify one hierarchically higher 'style' element's content.
     * If no such tag is available the function should create it.
     * @param level how far up the hierarchy to go to modify/create the style tag content.
     * @param modifyFunction function for modifying the style tag content.
     */
    Tag modifyStyle(int level, Function<String,String> modifyFunction) throws IOException;

    /** Creates input tag and makes it the current tag. */
    Tag input(String class_, String style, String id, InputType type, Object value, String min, String max,
              String step, InputProperties inputProperties) throws IOException;

    /** Creates textarea tag and makes it the current tag. */
    Tag textarea(String id, String class_, String style, String data, String name, String text, InputProperties props)
            throws IOException;

    /** Creates select tag and makes it the current tag. */
    Tag select(String class_, String style, String id, String name, String[] options, String[] values, String selected,
               String text, InputProperties props) throws IOException;

    /** Appends the given attribute with the given value to the given tag. */
    void appendAttribute(Tag tag, String attr, String value);

    /** Appends the given text to the given tag. */
    void appendText(Tag tag, String text);

    /** Appends the given character data (CDATA) to the given tag. */
    void appendCDATA(Tag tag, String code);

    /** Returns an output stream where image data can be written to. */
    OutputStream imageData(String code, String name, String type, String style, String id) throws IOException;

    /** Appends image ref to body */
    void imageRef(String code, String name, String type, String style, String id) throws IOException;

    /** Returns the currently actively built tag. */
    Tag getCurrent();

    /** Returns the document root. */
    Tag getRoot();

    /**
     * Returns the head tag. If there's no head tag, its creation will automatically be done
     * including creation of the header title tag.
     */
    Tag headTag(String title) throws IOException;

    /** Sets the current tag to the given one. */
    void setCurrent(Tag tag);

    /** Creates {@code <form>} tag and makes it the current tag.*/
    Tag form(HTMLForm form) throws IOException;
}
