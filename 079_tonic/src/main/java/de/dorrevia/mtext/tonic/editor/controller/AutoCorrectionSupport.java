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
 * Class that contains the code to support auto-corrections.
 */
public class AutoCorrectionSupport
{
    /** Provider for auto correction configurations. */
    private final AutoCorrectionConfigProvider mConfigProvider;

    /**
     * Creates the object with the given provider.
     * 
     * @param configProvider the config provider
     */
    public AutoCorrectionSupport(AutoCorrectionConfigProvider configProvider)
    {
        mConfigProvider = configProvider;
    }

    /**
     * Preloads the auto corrections for the given language.
     * 
     * @param language the language to preload auto corrections for
     */
    public void preload(Language language)
    {
        // The result is discarded. The call only lets the provider prepare the config before the
        // first lookup.
        if (mConfigProvider != null)
        {
            mConfigProvider.getConfig(language);
        }
    }

    /**
     * Provides an auto correction based on the given caret position and the resolved document. If
     * the user just typed the end of a word and an auto correction rule is found that replaces the
     * word, the operation performing it is returned.
     * 
     * @param caretPosition the caret position
     * @param dom the resolved variable document
     * @param currentInstance the current context part or {@code null} if no variable replacement is required
     * @param language the language to use (determined from the span style if {@code null})
     * @param beforeSplitPar {@code true} if the paragraph would be split after the char position,
     *            {@code false} if no paragraph split is supposed (the separator has already been typed)
     * @return the operation to generate the correction or {@code null} if no correction is supported
     */
    public Operation provideAutoCorrection(TreePosition caretPosition, Document dom,
            AbstractPartInstance currentInstance, Language language, boolean beforeSplitPar)
    {
        if (mConfigProvider == null)
        {
            return null;
        }
        Element element = caretPosition.resolve(dom);
        if (element instanceof Span)
        {
            Span span = (Span)element;
            if (language == null)
            {
                // Without an explicit language, the span's own style decides which rules apply.
                language = span.getStyle().getLanguage();
            }
            AutoCorrectionConfig config = mConfigProvider.getConfig(language);

            if (config != null)
            {
                Span.CharPosition charPosition = ((Span)element).getCharPosition(caretPosition.getOffset(),
                        true, currentInstance, null);

                // Only text items are corrected. For any other item no operation is returned.
                SpanItem spanItem = span.getItems().get(charPosition.getItemIndex());

                if (spanItem.isTextItem())
                {
                    String text = spanItem.resolveText(currentInstance, language);
                    int charOffset = charPosition.getItemOffset();
                    // A space stands in for the paragraph split, so that the word before the caret
                    // ends at a separator.
                    if (beforeSplitPar)
                    {
                        // insert a space as separator in place of the paragraph split
                        if (charOffset >= text.length())
                        {
                            text = text + " ";
                        }
                        else
                        {
                            text = text.substring(0, charOffset) + " " + text.substring(charOffset);
                        }
                        // The added space becomes the first character the supplier returns.
                        charOffset++;
                    }
                    SpanItemTextSupplier charSupplier = new SpanItemTextSupplier(charOffset, text);

                    AutoCorrectionConfig.LookupResult replacement = config.lookup(charSupplier);

                    if (replacement != null)
                    {
                        int replaceLength = replacement.getReplaceLength();
                        String replacementText = replacement.getReplacement();
                        // Removes the contribution of the added space. Example: "teh" at offset 3
                        // becomes "teh " at offset 4, and the lookup result 4/"the " becomes
                        // 3/"the".
                        if (beforeSplitPar)
                        {
                            replaceLength--;
                            replacementText = replacementText.substring(0, replacementText.length() - 1);
                        }

                        // The start is relative to the span, because the caret offset is a span
                        // offset and not an item offset.
                        int start = caretPosition.getOffset() - replaceLength;
                        // After the correction the caret ends behind the replacement text.
                        TreePosition endPosition = new TreePosition(span, start + replacementText.length());
                        // Delete and insert form one operation, so both apply together.
                        ComplexOperation result = new ComplexOperation(false, caretPosition, endPosition);
                        try
                        {
                            result.addOperation(span.deleteText(start, replaceLength, true, currentInstance,
                                    UserRolesContext.getUserRolesFromContext()));
                            result.addOperation(span.modifyText(start, replacementText, currentInstance,
                                    UserRolesContext.getUserRolesFromContext(), null));
                            return result;
                        }
                        catch (OperationFailedException e)
                        {
                            /* The text cannot be modified. Ignore autocorrection. */
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Character supplier of a span item in reverse order.
     */
    private static class SpanItemTextSupplier implements AutoCorrectionConfig.CharacterSupplier
    {
        /** The position in the span item now. */
        private int mSpanItemPosition;
        /** The text of the span item. */
        private String mCurrentText;

        /**
         * Creates a supplier for the span item text.
         * 
         * @param spanItemPosition the current position in the span item
         * @param currentText the text of the span item
         */
        public SpanItemTextSupplier(int spanItemPosition, String currentText)
        {
            mSpanItemPosition = spanItemPosition;
            mCurrentText = currentText;
        }

        @Override
        public Character get()
        {
            if (mSpanItemPosition > 0)
            {
                mSpanItemPosition--;
                return mCurrentText.charAt(mSpanItemPosition);
            }
            else
            {
                return null;
            }
        }

        @Override
        public void unget(int count)
        {
            // Moves the position forward again by the given count of characters already read.
            mSpanItemPosition += count;
        }
    }
}
