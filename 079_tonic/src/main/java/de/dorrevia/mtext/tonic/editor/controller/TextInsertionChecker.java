/*
 * Filters text about to be inserted into the editor by removing characters that the target font or
 * code page cannot show, and reports them through a callback. validateInput chooses a CharChecker
 * from the current check type: a FontMetricsChecker for the active font or a span's font, or a
 * CodepageChecker built from code-page characters that the font service delivers. It then handles
 * strings and single characters directly, and handles lists and elements by collecting their spans
 * with ListSpanVisitor and editing their Text items in place. A checker answer of -1 means font
 * metrics are still loading, so the input is reported as undecided and the caller's pending
 * callback is queued through a font service listener. The check type starts as NONE and lets
 * everything through until setSettings or setOptions sets one.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.i18n.EditorMessagesService;
import de.dorrevia.mtext.tonic.resource.font.FontMetrics;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsKey;
import de.dorrevia.mtext.tonic.resource.font.FontMetricsManager;
import de.dorrevia.mtext.tonic.resource.font.FontService;
import de.dorrevia.mtext.tonic.resource.font.FontServiceListener;
import de.dorrevia.mtext.tonic.ui.common.Settings;
import de.dorrevia.mtext.tonic.ui.common.TextInsertionCheck;
import de.dorrevia.mtext.tonic.ui.common.TextInsertionCheckOption;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public class TextInsertionChecker implements Controller.ISettingsConsumer {
    private final FontMetricsManager mFontMetrics;

    /**
     * Stays NONE until setOptions receives a non-null type, so validateInput returns every input
     * unchanged before then.
     */
    private TextInsertionCheck mCheckType = TextInsertionCheck.NONE;
    /**
     * Filled by the code-page callback in setOptions; while it is null, CODEPAGE mode passes input
     * through unchanged.
     */
    private CodepageChecker mAllowedCharacters;
    /**
     * Only consulted in AUTO mode; while it is null, validateInput returns input unchanged, even
     * lists whose spans carry their own fonts.
     */
    private Font mActiveFont;

    /**
     * @param fontMetrics the font metrics manager used for the checks
     */
    public TextInsertionChecker(FontMetricsManager fontMetrics) {
        mFontMetrics = fontMetrics;
    }

    /**
     * Validates a single character input.
     *
     * @param input the character to check
     * @param invalidValueCallback callback on invalid value
     * @param pendingCallback callback if value is not yet checked
     * @return the input, or <code>null</code> if it is invalid or pending
     */
    private Character validateCharInput(Character input, CharChecker checker, Consumer<String> invalidValueCallback, Runnable pendingCallback) {
        int res = checker.hasChar(input);
        // A definitely missing character is reported with the single-character message, and the
        // insertion is dropped by returning null.
        if (res == 0) {
            invalidValueCallback.accept(EditorMessagesService.Instance.get().unprintableCharacter(input.toString()));
            return null;
        }

        // The answer is not known yet, so the caller gets null and pendingCallback is queued to
        // run once font metrics have loaded, letting it retry.
        if (res == -1) {
            runWhenFontMetricsLoaded(pendingCallback);
            return null;
        }
        return input;
    }

    /**
     * Each call adds a fresh listener. The listener waits for the first metric load after which
     * the service has no pending requests, runs the callback once and unregisters itself. Loads
     * that leave other requests outstanding do nothing.
     */
    private void runWhenFontMetricsLoaded(Runnable pendingCallback) {
        // use a listener instead of polling, so that we don't have to implement some kind
        // of polling interval
        FontService fontService = mFontMetrics.getFontService();
        fontService.addFontServiceListener(new FontServiceListener() {
            @Override
            public void fontMetricLoaded(FontMetricsKey fk, FontMetrics metric) {
                if (!fontService.hasPendingRequests()) {
                    pendingCallback.run();
                    fontService.removeFontServiceListener(this);
                }
            }

            @Override
            public void availableFontMetricsLoaded(Set<FontMetricsKey> metrics) {
                // not relevant in our case
            }
        });
    }

    public void setActiveFont(Font activeFont) {
        mActiveFont = activeFont;
    }

    /**
     * Validates input.
     *
     * @param input the value to insert
     * @param invalidValueCallback callback on invalid value
     * @param pendingCallback callback if value is not yet checked
     * @return modified input value
     */
    public Object validateInput(Object input, Consumer<String> invalidValueCallback, Runnable pendingCallback) {
        if (input == null || mCheckType == TextInsertionCheck.NONE) {
            return input;
        }

        CharChecker checker = null;
        // AUTO without an active font leaves checker null, so the input passes unchanged.
        if (mCheckType == TextInsertionCheck.AUTO && mActiveFont != null) {
            try {
                checker = new FontMetricsChecker(mFontMetrics, mActiveFont);
            } catch (MissingFontException e) {
                // When there are no metrics for the active font, insertion is not blocked.
                return input;
            }
        } else if (mCheckType == TextInsertionCheck.CODEPAGE) {
            // This may still be null if the code-page characters have not arrived yet.
            checker = mAllowedCharacters;
        }

        if (checker == null) {
            return input;
        }

        if (input instanceof String) {
            // For plain strings the formatted message goes straight to invalidValueCallback; for
            // example, "aXb" with X missing returns "ab".
            String result = validateStringInput((String) input, checker, invalidValueCallback, this::formatMissingStringMessage);
            // Null here only means pending, never that everything was removed: a fully rejected
            // string yields an empty string.
            if (result == null) {
                runWhenFontMetricsLoaded(pendingCallback);
            }
            return result;

        } else if (input instanceof Character) {
            return validateCharInput((Character) input, checker, invalidValueCallback, pendingCallback);

        } else if (input instanceof List) {
            // Lists are edited in place and the same list object is returned; entries that are not
            // an Element are not examined.
            return validateList((List) input, checker, invalidValueCallback, pendingCallback);

        } else if (input instanceof Element) {
            return validateList(Collections.singletonList(input), checker, invalidValueCallback, pendingCallback);
        }

        // Other input types are not checked.
        return input;
    }

    private Object validateList(List input, CharChecker checker, Consumer<String> invalidValueCallback, Runnable pendingCallback) {
        // Collects the missing characters over all spans, each one once, so a single message
        // covers the whole list.
        StringBuilder missing = new StringBuilder();
        boolean pending = false;
        ListSpanVisitor spanList = new ListSpanVisitor();

        for (Object o : input) {
            if (o instanceof Element) {
                // Visitor failures are swallowed; spans collected before the failure are still
                // checked.
                try {
                    ((Element)o).accept(spanList, null);
                } catch (DOMVisitorException ex) {
                    // ignored
                }
            }
        }

        // now validate the text of the spans
        for (Span span : spanList.getSpans()) {
            CharChecker spanChecker = checker;
            // In AUTO mode each styled span is checked against its own font; if that font's
            // metrics are missing, the active-font checker stays in use.
            if (mCheckType == TextInsertionCheck.AUTO && span._getStyleValue() != null) {
                Font font = Font.createFont(span._getStyleValue());

                // create a font metrics checker for the single span and ignore missing fonts
                try {
                    spanChecker = new FontMetricsChecker(mFontMetrics, font);
                } catch (MissingFontException ex) {
                    // ignore, no exception to throw here
                }
            }

            // A false result (pending) still lets the later spans be checked, and the list is
            // still returned. The first pending span registers the one pending callback.
            if (!validateSpan(span, spanChecker, missing) && !pending) {
                pending = true;
                runWhenFontMetricsLoaded(pendingCallback);
            }
        }

        if (missing.length() > 0) {
            // The identity formatter in validateSpan leaves raw characters in the builder, so the
            // message is formatted once for the whole list here.
            invalidValueCallback.accept(formatMissingStringMessage(missing.toString()));
        }
        return input;
    }

    /**
     * Gathers, in visiting order, every Span reached from the visited elements, but none inside
     * part references, because partRefStart skips their children.
     */
    private static class ListSpanVisitor extends DOMVisitorAdapter {
        private final List<Span> mSpanList = new ArrayList<>();

        public ListSpanVisitor() {
            super(false, new PartInstancePath());
        }

        public List<Span> getSpans() {
            return mSpanList;
        }

        @Override
        public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
            mSpanList.add(element);
            return DOMVisitorResult.CONTINUE;
        }

        @Override
        protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData) throws DOMVisitorException {
            // ignore parts
            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    private interface CharChecker {
        /**
         * Checks for a char. If <code>1</code> is returned, then the char exists, if
         * <code>0</code> is returned, then the char definitely does not exist and if <code>-1</code>
         * is returned, then the true answer is pending until all font metrics have been loaded.
         *
         * @param ch the char to check
         * @return <code>1</code> if char exists, <code>0</code> otherwise and <code>-1</code> if pending
         */
        int hasChar(char ch);
    }

    /**
     * Walks the items of a span, recursing into nested item parents. It strips unsupported
     * characters from each Text by replacing its whole content and appends the missing characters
     * to the shared builder. It returns false as soon as one Text is pending, so later items stay
     * unchecked while Text items already corrected stay changed.
     */
    private boolean validateSpan(SpanItemParent input, CharChecker checker, StringBuilder missing) {
        for (SpanItem si : input.getItems()) {
            if (si instanceof Text) {
                String original = si.resolveText(null, null);
                String modified = validateStringInput(
                        original,
                        checker,
                        s -> {
                            for(int i = 0; i < s.length(); i++) {
                                // A character already listed is not appended again, whichever span
                                // it came from.
                                if (missing.indexOf(Character.toString(s.charAt(i))) < 0) {
                                    missing.append(s.charAt(i));
                                }
                            }
                        },
                        s -> s
                );

                // A pending Text stops this span and every enclosing call at once.
                if (modified == null) {
                    return false;

                } else if (!original.equals(modified)) {
                    ((Text)si).replace(0, original.length(), modified);
                }

            } else if (si instanceof SpanItemParent) {
                if (!validateSpan((SpanItemParent) si, checker, missing)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Tab and newline are accepted by both checkers, whatever the font or code page contains.
     */
    private static boolean isAllowedControlChar(char c) {
        return c == '\t' || c == '\n';
    }

    /**
     * Answers from a font's metrics. Construction fails with MissingFontException when the manager
     * has no metrics for the font, and callers treat that as "do not check".
     */
    private static class FontMetricsChecker implements CharChecker {
        private final FontMetrics mMetrics;

        public FontMetricsChecker(FontMetricsManager fontManager, Font activeFont) throws MissingFontException {
            mMetrics = fontManager.getFontMetrics(activeFont);
        }

        @Override
        public int hasChar(char c) {
            if (isAllowedControlChar(c)) {
                return 1;
            }

            // Passes on the metrics' own 1/0/-1 answer, including -1 while the metrics are
            // loading.
            return mMetrics.hasChar(c);
        }
    }

    private static class CodepageChecker implements CharChecker {
        private final char[] mAllowedCharacters;

        public CodepageChecker(char[] allowedCharacters) {
            mAllowedCharacters = allowedCharacters;
        }

        @Override
        public int hasChar(char c) {
            if (isAllowedControlChar(c)) {
                return 1;
            }

            // binarySearch returns a non-negative index only when the character is found, and
            // gives dependable answers only for an ascending array. For example, with
            // {'A','B','C'}, 'B' gives index 1 and so 1, while 'D' gives -4 and so 0.
            return Arrays.binarySearch(mAllowedCharacters, c) > -1 ? 1 : 0;
        }
    }

    /**
     * Scans every character even after a pending answer, but a pending result discards the
     * corrections and the missing list, returning null without calling missingCallback.
     */
    private String validateStringInput(String input, CharChecker checker, Consumer<String> missingCallback, Function<String, String> formatMessage) {
        // Allocated only at the first rejected character, so an input with nothing to remove is
        // returned as the same String object.
        StringBuilder corrected = null;
        StringBuilder missing = null;
        boolean pending = false;
        int removed = 0;

        for(int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            int res = checker.hasChar(c);
            if (res == 0) {
                if (corrected == null) {
                    corrected = new StringBuilder(input);
                }
                // Earlier deletions shift later characters left by removed places. For "aXbY" with
                // X and Y rejected, X is deleted at index 1, giving "abY", then Y at 3 - 1 = 2,
                // giving "ab".
                corrected.delete(i - removed, i - removed + 1);
                ++removed;

                // control characters are not considered as missing glyphs
                if (c > ' ') {
                    // The test above also excludes the space character, so a rejected space is
                    // removed silently, like a control character.
                    if (missing == null) {
                        missing = new StringBuilder();
                    }

                    if (missing.indexOf(Character.toString(c)) < 0) {
                        missing.append(c);
                    }
                }
            } else if (res == -1) {
                pending = true;
            }
        }

        // if there are pending font loads, we try again later
        if (pending) {
            // Null means undecided; the caller registers its pendingCallback and retries once it
            // runs.
            return null;
        }

        if (missing != null) {
            missingCallback.accept(formatMessage.apply(missing.toString()));
        }

        if (corrected != null) {
            return corrected.toString();
        } else {
            return input;
        }
    }

    /**
     * Chooses the singular message for exactly one character and the plural one otherwise; for
     * example, "X" gets the singular message and "XY" the plural.
     */
    private String formatMissingStringMessage(String missing) {
        EditorMessagesService messages = EditorMessagesService.Instance.get();
        return missing.length() == 1 ? messages.unprintableCharacter(missing) : messages.unprintableCharactersRemoved(missing);
    }

    @Override
    public void setSettings(Settings settings) {
        // Null settings leave the current mode and checker untouched.
        if (settings != null) {
            TextInsertionCheckOption options = settings.getValidateTextInsertion();
            setOptions(options);
        }
    }

    public void setOptions(TextInsertionCheckOption options) {
        if (options != null) {
            TextInsertionCheck type = options.getType();
            if (type != null) {
                // A null options object or a null type keeps the previous mode.
                mCheckType = type;
                if (type == TextInsertionCheck.CODEPAGE) {
                    String codePage = options.getCodepage();
                    // Falls back to a default code page when the options name none.
                    if (codePage == null) {
                        codePage = "Cp1252";
                    }

                    // The characters arrive through a callback. Until it runs, and whenever it
                    // delivers null, the previous code-page checker stays in place. Switching to
                    // another mode later keeps the checker, but it goes unused.
                    mFontMetrics.getFontService().getCodePageCharacters(codePage, value -> {
                        if (value != null) {
                            mAllowedCharacters = new CodepageChecker(value.toCharArray());
                        }
                    });
                }
            }
        }
    }

    /**
     * Scroll requests need no action in this checker.
     */
    @Override
    public void scrollTo(ViewTreePosition viewTreePosition, boolean showCaret) {

    }
}
