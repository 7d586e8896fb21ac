package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;

/**
 * Represents a value for a text property with line breaks.
 * 
 */
public class AutoCompleteTextPropertyValue {
    private String mText;
    private ISyntaxElement mElement;
    private IFile mEditedFile;

    /**
     * Creates the value object for a text.
     * 
     * @param text
     *            the text
     * @param element
     *            the syntax element, which is edited
     * @param editedFile
     *            the edited file
     */
    public AutoCompleteTextPropertyValue(final String text, final ISyntaxElement element,
            final IFile editedFile) {
        mText = text;
        mElement = element;
        mEditedFile = editedFile;
    }

    /**
     * Creates the value object for a text defined through a list of lines.
     * 
     * @param values
     *            the lines of the text
     * @param element
     *            the syntax element, which is edited
     * @param editedFile
     *            the edited file
     */
    public AutoCompleteTextPropertyValue(final String[] values, final ISyntaxElement element,
            final IFile editedFile) {
        // The lines are joined with the system line separator and no trailing separator is added.
        // A null array gives an empty text.
        final StringBuilder text = new StringBuilder();

        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    text.append(Constants.getSystemLineSeparator());
                }

                text.append(values[i]);
            }
        }

        mText = text.toString();
        mElement = element;
        mEditedFile = editedFile;
    }

    /**
     * Returns the text.
     * 
     * @return the text
     */
    public String getText() {
        return mText;
    }

    /**
     * Returns the text as an array of lines.
     * 
     * @return the lines
     */
    public String[] getLines() {
        final ArrayList<String> result = new ArrayList<>();

        int start = 0;
        // Only the first character of the separator is searched for. With "\r\n" the split happens
        // at '\r', and the skip loop below removes the '\n'.
        final char newLine = Constants.getSystemLineSeparator().charAt(0);

        // mText must not be null here.
        while (start < mText.length()) {
            final int next = mText.indexOf(newLine, start);
            final String line;

            if (next >= start) {
                line = mText.substring(start, next);
            } else {
                line = mText.substring(start);
            }

            // Empty lines are dropped. For example "a\n\nb" gives ["a", "b"], so joining the
            // result does not always rebuild the original text.
            if (line.length() > 0) {
                result.add(line);
            }

            // After the text is split, the scan position moves to the separator. The loop then
            // skips every following '\r' and '\n', so runs of mixed line breaks count as one.
            start = next >= start ? next : mText.length();

            for (; start < mText.length(); start++) {
                final char c = mText.charAt(start);

                if (c != '\r' && c != '\n') {
                    break;
                }
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * Sets the text of the property value.
     * 
     * @param text
     *            the new text
     */
    public void setText(final String text) {
        mText = text;
    }

    /**
     * Returns the syntax element, which is being edited.
     * 
     * @return the syntax element
     */
    public ISyntaxElement getElement() {
        return mElement;
    }

    /**
     * Returns the file which is being edited.
     * 
     * @return the edited file
     */
    public IFile getEditedFile() {
        return mEditedFile;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return cropPropertyText(mText);
    }

    /**
     * Crops a given text before the first new line and adds " ..." after the string.
     * 
     * @param result
     *            the input text
     * @return the cropped text if the input text contains at least one new line character, or the
     *         input text in other cases
     */
    public static String cropPropertyText(String result) {
        // The first '\r' takes priority over any '\n'. For example "a\nb\rc" becomes "a\nb ...",
        // while "ab\ncd" becomes "ab ...".
        int cr = result.indexOf("\r"); //$NON-NLS-1$
        if (cr < 0) {
            cr = result.indexOf("\n"); //$NON-NLS-1$
        }
        if (cr > -1) {
            result = result.substring(0, cr) + " ..."; //$NON-NLS-1$
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // A new instance is built through the constructor instead of super.clone(). The file and
        // element references are shared with the copy.
        return new AutoCompleteTextPropertyValue(getText(), getElement(), getEditedFile());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal values always have equal hash codes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mEditedFile == null) ? 0 : mEditedFile.hashCode());
        result = prime * result + ((mElement == null) ? 0 : mElement.hashCode());
        result = prime * result + ((mText == null) ? 0 : mText.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact classes are compared, so an instance is never equal to an instance of a
        // subclass.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AutoCompleteTextPropertyValue other = (AutoCompleteTextPropertyValue) obj;
        if (mEditedFile == null) {
            if (other.mEditedFile != null) {
                return false;
            }
        } else if (!mEditedFile.equals(other.mEditedFile)) {
            return false;
        }
        if (mElement == null) {
            if (other.mElement != null) {
                return false;
            }
        } else if (!mElement.equals(other.mElement)) {
            return false;
        }
        if (mText == null) {
            if (other.mText != null) {
                return false;
            }
        } else if (!mText.equals(other.mText)) {
            return false;
        }
        return true;
    }
}
