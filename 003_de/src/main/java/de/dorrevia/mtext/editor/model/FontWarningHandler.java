/*
 * Compares a requested font with the font that was actually instantiated and reports a format
 * exception when the font name or the style bits differ. checkFont throws what
 * getFontWarningException builds, and getFontWarningException returns null when there is nothing
 * new to report. The handler keeps the set of requested name and style pairs already reported, so
 * each pair yields an exception at most once for the life of one handler instance.
 */
package de.dorrevia.mtext.editor.model;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

public class FontWarningHandler {

    /**
     * Key for the warned set; equals and hashCode both use the name and the style int, so two
     * requests with the same name and style count as one entry.
     */
    private static class WarnedFontKey {
        private final String mFontName;

        private final int mFontStyle;

        public WarnedFontKey(String fontName, int fontStyle) {
            mFontName = fontName;
            mFontStyle = fontStyle;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mFontName == null) ? 0 : mFontName.hashCode());
            result = prime * result + mFontStyle;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            WarnedFontKey other = (WarnedFontKey) obj;
            if (mFontName == null) {
                if (other.mFontName != null)
                    return false;
            } else if (!mFontName.equals(other.mFontName))
                return false;
            if (mFontStyle != other.mFontStyle)
                return false;
            return true;
        }
    }

    /**
     * Filled by add in getFontWarningException and never cleared, so a repeated mismatch stays
     * silent.
     */
    private final Set<WarnedFontKey> mWarnedFonts = new HashSet<WarnedFontKey>();

    public void checkFont(FontInformation requiredFont, FontData instantiatedFont, final String currentLine)
            throws MTextFormatException {

        MTextFormatException exception = getFontWarningException(requiredFont, instantiatedFont, currentLine);
        if (exception != null) {
            throw exception;
        }
    }

    public MTextFormatException getFontWarningException(FontInformation requiredFont, FontData instantiatedFont,
            final String currentLine) {

        FontInformation instantiatedFontInfo = instantiatedFont.getFontInformation();
        // Only the name and the whole style int are compared; family, MText name, size and colors
        // are not checked.
        if (!instantiatedFontInfo.getFontName().equals(requiredFont.getFontName())
                || (instantiatedFontInfo.getStyle() != requiredFont.getStyle())) {

            // Do only warn once per requested font
            if (mWarnedFonts.add(new WarnedFontKey(requiredFont.getFontName(), requiredFont.getStyle()))) {
                // toString(false) leaves out the point size, so the messages name only the font
                // and its styles.
                String requiredFontStr = requiredFont.toString(false);
                String instantiatedFontStr = instantiatedFontInfo.toString(false);
                Object[] arguments = new Object[] { requiredFontStr, instantiatedFontStr };
                String localizedMessage = Localizator.formatMessage("FONT_NOT_FOUND", arguments);
                String message = MessageFormat.format("Font \"{0}\" not configured, using font \"{1}\" instead",
                        requiredFontStr, instantiatedFontStr);

                // The command text goes only into the plain message, not into the localized one.
                if (currentLine != null) {
                    message += " in command \"" + currentLine + "\"";
                }

                return new MTextFormatException(MTextFormattingErrorType.FONT_NOT_FOUND, message, localizedMessage);
            }
        }

        // Reached when the fonts match or when this name and style were already reported.
        return null;
    }
}
