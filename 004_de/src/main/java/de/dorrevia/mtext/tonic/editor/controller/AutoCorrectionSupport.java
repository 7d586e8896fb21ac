package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;

/**
 * Provides AutoCorrection for different languages.
 */
public class AutoCorrectionSupport
{
    /**
     * A null provider makes every method a no-op that returns null.
     */
    private final AutoCorrectionConfigProvider mConfigProvider;

    /**
     * Initializes a new instance of this class.
     * 
     * @param configProvider Provides necessary configuration data for auto correction. May be
     *            <code>null</code> then the own methods return also <code>null</code>.
     */
    public AutoCorrectionSupport(AutoCorrectionConfigProvider configProvider)
    {
        mConfigProvider = configProvider;
    }

    /**
     * This method can be called at start of editing to create the configurations for the languages
     * used to reduce waiting time at first autocorrection.
     * 
     * @param language The {@link Language} for which the configuration will be created.
     */
    public void preload(Language language)
    {
        if (mConfigProvider != null)
        {
            // The returned config is discarded; the call is made only for its effect on the
            // provider.
            mConfigProvider.getConfig(language);
        }
    }

    /**
     * Can be used to correct text through autocorrection.
     * 
     * @param caretPosition The {@link TreePosition} of the current caret position which is necessary for
     *            retaining the caret position after text change.
     * @param dom The {@link Document} instance the text should be corrected for.
     * @param currentInstance The current part instance.
     * @param language The language which determines the autocorrection rules to be used. If
     *            <code>null</code>, the language at current caret position is used.
     * @param beforeSplitPar Specifies if the paragraph is split at the current caret position.
     *            Then a space is inserted at the caret for the lookup and removed from the
     *            replacement again.
     * @return the text operation if text needs to be corrected
     */
    public Operation provideAutoCorrection(TreePosition caretPosition, Document dom,
            AbstractPartInstance currentInstance, Language language, boolean beforeSplitPar)
    {
        if (mConfigProvider == null)
        {
            return null;
        }
        // Only carets that resolve to a Span are corrected.
        Element element = caretPosition.resolve(dom);
        if (element instanceof Span)
        {
            Span span = (Span)element;
            if (language == null)
            {
                language = span.getStyle().getLanguage();
            }
            AutoCorrectionConfig config = mConfigProvider.getConfig(language);
            if (config != null)
            {
                // The lookup sees only this one item's text, so keys never match across item
                // boundaries.
                Span.CharPosition charPosition = span.getCharPosition(caretPosition.getOffset(), true,
                        currentInstance, null);
                SpanItem spanItem = (SpanItem)span.getItems().get(charPosition.getItemIndex());
                if (spanItem.isTextItem())
                {
                    String text = spanItem.resolveText(currentInstance, language);
                    int charOffset = charPosition.getItemOffset();
                    if (beforeSplitPar)
                    {
                        // The inserted space serves as the separator that starts a lookup.
                        // Example: "teh" with offset 3 becomes "teh " with offset 4.
                        if (charOffset >= text.length())
                        {
                            text = text + " ";
                        } else
                        {
                            text = text.substring(0, charOffset) + " "
                                    + text.substring(charOffset);
                        }
                        charOffset++;
                    }
                    SpanItemTextSupplier charSupplier = new SpanItemTextSupplier(charOffset,
                            text);
                    AutoCorrectionConfig.LookupResult replacement = config.lookup(charSupplier);
                    if (replacement != null)
                    {
                        int replaceLength = replacement.getReplaceLength();
                        String replacementText = replacement.getReplacement();
                        if (beforeSplitPar)
                        {
                            // Removes the inserted space from both the length and the text.
                            // Example: (4, "the ") becomes (3, "the").
                            replaceLength--;
                            replacementText = replacementText.substring(0,
                                    replacementText.length() - 1);
                        }
                        // Example: caret offset 10 and length 3 give start 7. The end position
                        // puts the caret after the new text.
                        int start = caretPosition.getOffset() - replaceLength;
                        TreePosition endPosition = new TreePosition(span, start
                                + replacementText.length());
                        // Delete and insert are grouped so they apply together. If either fails,
                        // null is returned and the partly built operation is dropped.
                        ComplexOperation result = new ComplexOperation(false, caretPosition,
                                endPosition);
                        try
                        {
                            result.addOperation(span.deleteText(start, replaceLength, true,
                                    currentInstance, UserRolesContext.getUserRolesFromContext()));
                            result.addOperation(span.modifyText(start, replacementText,
                                    currentInstance, UserRolesContext.getUserRolesFromContext(),
                                    null));
                        } catch (OperationFailedException e)
                        {
                            return null;
                        }
                        return result;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads one string backward from the given offset and returns null once offset 0 is reached.
     */
    private static class SpanItemTextSupplier implements AutoCorrectionConfig.CharacterSupplier
    {
        private int mSpanItemPosition;
        private String mCurrentText;

        public SpanItemTextSupplier(int spanItemPosition, String currentText)
        {
            mSpanItemPosition = spanItemPosition;
            this.mCurrentText = currentText;
        }

        @Override
        public Character get()
        {
            if (mSpanItemPosition > 0)
            {
                mSpanItemPosition -= 1;
                return this.mCurrentText.charAt(mSpanItemPosition);
            }
            return null;
        }

        @Override
        public void unget(int count)
        {
            // Only moves the position forward again; count must not exceed the characters already
            // read.
            mSpanItemPosition += count;
        }
    }
}
