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

/**
 * Filters text before it is inserted, according to the configured check type. Wherever no checker
 * can be built (no active font, font missing, code page not loaded yet), input passes through
 * unchecked.
 */
public class TextInsertionChecker implements Controller.ISettingsConsumer {
    private final FontMetricsManager mFontMetrics;
    private TextInsertionCheck mCheckType = TextInsertionCheck.NONE;
    private CodepageChecker mAllowedCharacters;
    private Font mActiveFont;

    public TextInsertionChecker(FontMetricsManager fontMetrics) {
        this.mFontMetrics = fontMetrics;
    }

    /**
     * Returns null both for an unprintable character and for an undecided one. In the undecided
     * case, pendingCallback runs after loading finishes.
     */
    private Character validateCharInput(Character input, CharChecker checker, Consumer<String> invalidValueCallback, Runnable pendingCallback) {
        int res = checker.hasChar(input);
        if (res == 0) {
            invalidValueCallback.accept(EditorMessagesService.Instance.get().unprintableCharacter(input.toString()));
            return null;
        } else if (res == -1) {
            runWhenFontMetricsLoaded(pendingCallback);
            return null;
        }
        return input;
    }

    /**
     * Each call registers its own listener. It fires pendingCallback only once the font service
     * has no requests left, then unregisters itself.
     */
    private void runWhenFontMetricsLoaded(Runnable pendingCallback) {
        FontService fontService = this.mFontMetrics.getFontService();
        fontService.addFontServiceListener(new FontServiceListener() {
            @Override
            public void fontMetricLoaded(FontMetricsKey fk, FontMetrics metric) {
                // Execute code when all pending messages have been eventually received
                if (!fontService.hasPendingRequests()) {
                    pendingCallback.run();
                    fontService.removeFontServiceListener(this);
                }
            }

            @Override
            public void availableFontMetricsLoaded(Set<FontMetricsKey> metrics) {
            }
        });
    }

    public void setActiveFont(Font activeFont) {
        this.mActiveFont = activeFont;
    }

    /**
     * Validates text characters of the passed input. If input is a charater, it is returned when
     * valid, null if invalid. If it is a string, all non-printable characters are removed.
     * The method invalidValueCallback is then called with an appropriate message.
     * If the font is available at the time this method is called,
     * the passed pendingCallback is not invoked.
     *
     * @param input the input to check
     * @param invalidValueCallback callback called with error message if invalid characters where found
     * @param pendingCallback    callback called with pending message if font metrics needed to be
     *                           loaded completely. This callback should start revalidation of the input.
     * @return the corrected input, null if input is invalid. If null is returned, the caller
     * should stop processing.
     */
    public Object validateInput(Object input, Consumer<String> invalidValueCallback, Runnable pendingCallback) {
        // With NONE, nothing is checked or reported.
        if (input == null || mCheckType == TextInsertionCheck.NONE) {
            return input;
        }

        CharChecker checker = null;
        if (mCheckType == TextInsertionCheck.AUTO) {
            if (mActiveFont == null) {
                return input;
            }
            try {
                checker = new FontMetricsChecker(mFontMetrics, mActiveFont);
            } catch (MissingFontException ex) {
                return input;
            }
        } else if (mCheckType == TextInsertionCheck.CODEPAGE) {
            // The code page characters arrive asynchronously in setOptions, so this can still be
            // null and the input then passes unchecked.
            checker = mAllowedCharacters;
        }
        if (checker == null) {
            return input;
        }

        if (input instanceof String) {
            String result = validateStringInput((String) input, checker, invalidValueCallback, this::formatMissingStringMessage);
            if (result == null) {
                runWhenFontMetricsLoaded(pendingCallback);
            }
            return result;
        } else if (input instanceof Character) {
            return validateCharInput((Character) input, checker, invalidValueCallback, pendingCallback);
        } else if (input instanceof List) {
            // Lists are corrected in place, and the same list instance is returned.
            return validateList((List) input, checker, invalidValueCallback, pendingCallback);
        } else if (input instanceof Element) {
            // The caller gets back the singleton list, not the Element itself.
            return validateList(Collections.singletonList(input), checker, invalidValueCallback, pendingCallback);
        }
        return input;
    }

    /**
     * Checks the text of all spans in a list of elements. In AUTO mode each span with its own
     * font is checked against that font. The checked corrected content is returned.
     *
     * @param invalidValueCallback callback called with error message if invalid characters where found
     */
    private Object validateList(List input, CharChecker checker, Consumer<String> invalidValueCallback, Runnable pendingCallback) {
        // Collects missing characters across all spans without duplicates, so only one message is
        // reported.
        StringBuilder missing = new StringBuilder();
        boolean pending = false;
        ListSpanVisitor spanList = new ListSpanVisitor();
        for (Object o : input) {
            if (o instanceof Element) {
                // Spans collected before a visitor exception are still checked.
                try {
                    ((Element) o).accept(spanList, null);
                } catch (DOMVisitorException e) {
                    // ignore
                }
            }
        }
        for (Span span : spanList.getSpans()) {
            CharChecker spanChecker = checker;
            // In AUTO mode a span with its own style is checked against that font. If that font is
            // missing, the span falls back to the active font's checker. CODEPAGE checks every
            // span with the same checker.
            if (mCheckType == TextInsertionCheck.AUTO && span._getStyleValue() != null) {
                Font font = Font.createFont(span._getStyleValue());
                try {
                    spanChecker = new FontMetricsChecker(mFontMetrics, font);
                } catch (MissingFontException e) {
                    // ignore, use default checker
                }
            }
            // A pending span is left unchanged and the remaining spans are still checked. The
            // first pending span registers the one pendingCallback for the whole list.
            if (!validateSpan(span, spanChecker, missing) && !pending) {
                pending = true;
                runWhenFontMetricsLoaded(pendingCallback);
            }
        }
        if (missing.length() > 0) {
            invalidValueCallback.accept(formatMissingStringMessage(missing.toString()));
        }
        return input;
    }

    /**
     * Returns all spans in the Element tree.
     */
    private static class ListSpanVisitor extends DOMVisitorAdapter {
        private final java.util.List<Span> mSpanList = new ArrayList<>();

        public ListSpanVisitor() {
            super(false, new PartInstancePath());
        }

        public java.util.List<Span> getSpans() {
            return mSpanList;
        }

        @Override
        public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {
            mSpanList.add(element);
            return DOMVisitorResult.CONTINUE;
        }

        @Override
        protected DOMVisitorResult partRefStart(DOMVisitor visitor, PartRef element, Map userData) throws DOMVisitorException {
            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    /**
     * Checks all readable characters for strings of a span and corrects them if necessary.
     *
     * @return false if the check is pending, true otherwise
     */
    private boolean validateSpan(SpanItemParent input, CharChecker checker, StringBuilder missing) {
        // Texts already corrected stay corrected when a later text turns out pending and the walk
        // stops.
        for (SpanItem si : input.getItems()) {
            if (si instanceof Text) {
                String original = si.resolveText(null, null);
                // Because formatMessage is the identity, this receives the raw missing characters
                // and merges them without duplicates.
                Consumer<String> missingCallback = s -> {
                    for (int i = 0; i < s.length(); i++) {
                        if (missing.indexOf(Character.toString(s.charAt(i))) < 0) {
                            missing.append(s.charAt(i));
                        }
                    }
                };
                String modified = validateStringInput(original, checker, missingCallback, s -> s);
                if (modified == null) {
                    return false;
                }
                // Replaces the text only when something was removed.
                if (!original.equals(modified)) {
                    ((Text) si).replace(0, original.length(), modified);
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
     * Tab and newline are accepted regardless of font or code page.
     */
    private static boolean isAllowedControlChar(char c) {
        if (c == '\t' || c == '\n') {
            return true;
        }
        return false;
    }

    private static class FontMetricsChecker implements CharChecker {
        private final FontMetrics mMetrics;

        public FontMetricsChecker(FontMetricsManager fontManager, Font activeFont) throws MissingFontException {
            this.mMetrics = fontManager.getFontMetrics(activeFont);
        }

        @Override
        public int hasChar(char c) {
            if (TextInsertionChecker.isAllowedControlChar(c)) {
                return 1;
            }
            return mMetrics.hasChar(c);
        }
    }

    private static class CodepageChecker implements CharChecker {
        private final char[] mAllowedCharacters;

        public CodepageChecker(char[] allowedCharacters) {
            this.mAllowedCharacters = allowedCharacters;
        }

        @Override
        public int hasChar(char c) {
            if (TextInsertionChecker.isAllowedControlChar(c)) {
                return 1;
            }
            // binarySearch needs the array sorted ascending. A result of 0 or more means the
            // character was found.
            return Arrays.binarySearch(mAllowedCharacters, c) > -1 ? 1 : 0;
        }
    }

    /**
     * hasChar returns 1 if the character is available, 0 if not and -1 if this is not yet known.
     */
    private interface CharChecker {
        int hasChar(char c);
    }

    /**
     * Validates a string and calls missingCallback if any unprintable characters were found.
     * The method missingCallback receives one or more characters which may not be printed. All
     * non-printable characters are removed and the string is corrected.
     * If not all characters could be checked, null is returned, and the caller waits for the
     * font metrics through runWhenFontMetricsLoaded.
     *
     * @param input           The string to check.
     * @param checker         checks characters
     * @param missingCallback callback will receive one or more characters that may not be printed
     * @param formatMessage   formats the missing characters
     * @return the string with removed characters or null if not all font
     * metrics were loaded the time of checking
     */
    private String validateStringInput(String input, CharChecker checker, Consumer<String> missingCallback, Function<String, String> formatMessage) {
        // Built only on the first removal, so fully valid input is returned as the same string.
        StringBuilder corrected = null;
        StringBuilder missing = null;
        boolean pending = false;
        int removed = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);

            int res = checker.hasChar(c);
            if (res == 0) {
                if (corrected == null) {
                    corrected = new StringBuilder(input);
                }
                // remove the character instead of replacing it by a space
                corrected.delete(i - removed, i - removed + 1);
                removed++;
                // Control characters are removed without being reported
                if (c > 32) {
                    if (missing == null) {
                        missing = new StringBuilder();
                    }
                    if (missing.indexOf(Character.toString(c)) < 0) {
                        missing.append(c);
                    }
                }
            } else if (res == -1) {
                // The loop keeps going, but on a pending result all corrections and missing
                // characters are discarded.
                pending = true;
            }
        }
        if (pending) {
            return null;
        }
        // Reported once per string, after all characters have been checked.
        if (missing != null) {
            missingCallback.accept(formatMessage.apply(missing.toString()));
        }
        if (corrected != null) {
            return corrected.toString();
        }
        return input;
    }

    private String formatMissingStringMessage(String missing) {
        EditorMessagesService messages = EditorMessagesService.Instance.get();
        // A single character gets the singular message.
        return missing.length() == 1 ? messages.unprintableCharacter(missing) : messages.unprintableCharactersRemoved(missing);
    }

    @Override
    public void setSettings(Settings settings) {
        // Null settings, options or type leave the current mode unchanged.
        if (settings != null) {
            TextInsertionCheckOption options = settings.getValidateTextInsertion();
            setOptions(options);
        }
    }

    public void setOptions(TextInsertionCheckOption options) {
        if (options != null) {
            TextInsertionCheck type = options.getType();
            if (type != null) {
                // The mode switches immediately, while the code page set arrives later. Until then
                // the previous code page checker, or none, is used.
                this.mCheckType = type;
                if (type == TextInsertionCheck.CODEPAGE) {
                    String codePage = options.getCodepage();
                    if (codePage == null) {
                        // Cp1252 is used when the options name no code page.
                        codePage = "Cp1252";
                    }
                    mFontMetrics.getFontService().getCodePageCharacters(codePage, value -> {
                        // A null result keeps the previous checker.
                        if (value != null) {
                            this.mAllowedCharacters = new CodepageChecker(value.toCharArray());
                        }
                    });
                }
            }
        }
    }

    @Override
    public void scrollTo(ViewTreePosition viewTreePosition, boolean showCaret) {
    }
}
