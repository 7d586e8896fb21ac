package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * A model preview internationalization text which can be connected to a matching {@link InternationalLabel}.
 * The default value of the {@link InternationalLabel} is set to a concatenation of all dialog text and hint lines
 * appended using the {@link #append(ISyntaxElement)} method.
 */
public class ModelPreviewI18NText {

    /**
     * Null until setLabel is called, and append does nothing while it is null.
     */
    private InternationalLabel mLabel;


    /**
     * Appends the line of the {@link ISyntaxElement} to the default value of the {@link InternationalLabel}.
     * If the atomic element's data could not be extracted, nothing will be appended.
     * @param line the line to append
     */
    public void append(ISyntaxElement line) {
        if (mLabel != null) {
            // Only text lines and hint lines contribute; any other element type is ignored.
            if (line instanceof AtomTextLineSyntax) {
                appendValue(((AtomTextLineSyntax) line).getLineText());
            } else if (line instanceof AtomDscTextHintSyntax) {
                appendValue(((AtomDscTextHintSyntax) line).getDescription());
            }
        }
    }

    /**
     * Appends the value to the default value of the {@link InternationalLabel}.
     * A \r\n will be appended automatically before the text was appended.
     * @param value the value to append
     */
    private void appendValue(String value) {
        // Each value is preceded by CRLF after the current default value. For example, "A" plus
        // appending "B" gives "A\r\nB".
        mLabel.setDefaultValue(mLabel.getDefaultValue() + "\r\n" + value);
    }

    /**
     * @return the {@link InternationalLabel} linked to this {@link ModelPreviewI18NText}.
     */
    public InternationalLabel getLabel() {
        return mLabel;
    }

    /**
     * Sets the {@link InternationalLabel} to modify its default value.
     * @param label the {@link InternationalLabel}
     */
    public void setLabel(InternationalLabel label) {
        this.mLabel = label;
    }

}
