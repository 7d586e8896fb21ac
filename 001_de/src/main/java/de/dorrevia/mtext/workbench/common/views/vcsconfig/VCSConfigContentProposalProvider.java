package de.dorrevia.mtext.workbench.common.views.vcsconfig;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver.UserVariableWithHint;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeySequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener2;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.IControlContentAdapter;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

/**
 * Custom content proposal support for VCS configuration with variables.
 * <p/>
 * The proposals are filtered by the variable fragment in front of the cursor, which may follow literal text, and
 * the selected proposal replaces exactly this fragment. While the popup is open, letters additionally act as
 * autoactivation characters.
 */
public class VCSConfigContentProposalProvider {
    /**
     * Stores if the popup is opened or closed.
     */
    private boolean mPopupOpen = false;

    /**
     * The index position where to start from if text of a content proposal is inserted into the edited text.
     */
    private int mEditingBeginIndex;

    /**
     * The index position where to end to if text of a content proposal is inserted into the edited text.
     */
    private int mEditingEndIndex;

    /**
     * The edited text control.
     */
    private Text mText;

    /**
     * The used variable resolver to get the available variables.
     */
    private VCSConfigVariableResolver mResolver;

    /**
     * Creates the content proposal support for the given text control.
     */
    public VCSConfigContentProposalProvider(final Text text, final VCSConfigVariableResolver resolver) {
        mText = text;
        mResolver = resolver;

        IContentProposalProvider proposalProvider = getProposalProvider();
        // Typing '$' or '{' opens the popup without the key stroke.
        enableContentProposal(proposalProvider, "${".toCharArray());
    }

    /**
     * Returns filtered/sorted list of available variables for the current string selection/cursor position.
     *
     * @return the proposal provider
     */
    public IContentProposalProvider getProposalProvider() {
        // The variables are read once, when this method is called, and wrapped as "${name}" so
        // proposals match the inserted syntax.
        Set<UserVariableWithHint> set = mResolver.getVariables();
        // "foo" -> "${foo}"
        List<UserVariableWithHint> proposalsEscaped = set.stream().map(
                prop -> new UserVariableWithHint("${" + prop.getValue() + "}", prop.getHint()))
                .collect(Collectors.toList());
        return (contents, position) -> {
            // These fields are written as a side effect of computing proposals; the acceptance
            // listener later replaces exactly [begin, end) with the chosen proposal.
            mEditingEndIndex = position;
            String tmpSubstring = contents.substring(0, mEditingEndIndex);

            // The fragment starts after the last space or '}', or at the last '$' or '{',
            // whichever is latest. For "path/${us" with the cursor at 9 this gives 6, the '{'.
            mEditingBeginIndex = Math.max(
                    Math.max(
                            Math.max(0, tmpSubstring.lastIndexOf(' ') + 1),
                            tmpSubstring.lastIndexOf('$')
                    ),
                    Math.max(tmpSubstring.lastIndexOf('{'), tmpSubstring.lastIndexOf('}') + 1)
            );
            // A '{' directly after a '$' is widened to include the '$', so "path/${us" starts at
            // 5. The length check keeps charAt in range when the fragment is empty.
            if (mEditingBeginIndex > 0 && mEditingBeginIndex < tmpSubstring.length() &&
                    tmpSubstring.charAt(mEditingBeginIndex) == '{' &&
                    tmpSubstring.charAt(mEditingBeginIndex - 1) == '$'
            ) {
                // include the '$' in front of '{'
                mEditingBeginIndex--;
            }
            // the filter text without variable markers
            String inner = tmpSubstring.substring(mEditingBeginIndex)
                    .replace("$", "")
                    .replace("{", "")
                    .replace("}", "")
                    .toLowerCase();

            List<UserVariableWithHint> validProposals = new ArrayList<>();
            for (UserVariableWithHint prop : proposalsEscaped) {
                // Matching is case-insensitive and finds the filter text anywhere in the name.
                if (prop.getValue().toLowerCase().contains(inner)) {
                    validProposals.add(prop);
                }
            }

            // Ties are ordered by the plain String order of the escaped names.
            Collections.sort(validProposals, (prop1, prop2) -> {
                // proposals starting with the filter text come first
                if (prop1.getValue().startsWith("${" + inner)
                        && !prop2.getValue().startsWith("${" + inner)) {
                    return -1;
                }
                if (!prop1.getValue().startsWith("${" + inner)
                        && prop2.getValue().startsWith("${" + inner)) {
                    return 1;
                }
                return prop1.getValue().compareTo(prop2.getValue());
            });

            String hint = Messages.format("Value preview for user '{0}': ",
                    mResolver.getUserName());
            // prepare proposal list
            return validProposals.stream().map(p -> {
                String resolved = mResolver.evaluateString(p.getValue());
                // A blank resolved value is shown as a placeholder text instead of an empty
                // preview.
                resolved = resolved.isBlank() ? "Value is not set" : resolved;
                return new ContentProposal(p.getValue(), // content
                        String.format("%s (%s)", p.getValue(), p.getHint()), // label
                        hint + resolved // description
                );
            }).toArray(IContentProposal[]::new);
        };
    }

    /**
     * Enables content proposal on the text with the specified autoactivation characters and content proposal provider.
     *
     * @param contentProposalProvider The content proposal provider
     * @param autoActivationCharacters The autoactivation characters
     */
    private void enableContentProposal(final IContentProposalProvider contentProposalProvider,
            final char[] autoActivationCharacters) {
        KeyStroke keyStroke = null;
        try {
            // Ctrl+Space is the fallback when the workbench has no content assist binding. If it
            // cannot be parsed and no binding exists, no proposal support is installed.
            keyStroke = KeyStroke.getInstance("CTRL+SPACE");
        } catch (ParseException e) {
            CommonPlugin.logError(VCSConfigTextCellEditorWithContentProposal.class, e.getLocalizedMessage(), e);
        }
        IBindingService bindingService = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
        TriggerSequence[] activeBindings = bindingService
                .getActiveBindingsFor("org.eclipse.ui.edit.text.contentAssist.proposals");
        // Only the first key stroke of the first active binding is used.
        if (activeBindings != null && activeBindings.length != 0) {
            TriggerSequence triggerSequence = activeBindings[0];
            if (triggerSequence instanceof KeySequence) {
                KeySequence keySequence = (KeySequence) triggerSequence;
                KeyStroke[] keyStrokes = keySequence.getKeyStrokes();
                if (keyStrokes.length != 0) {
                    keyStroke = keyStrokes[0];
                }
            }
        }
        if (keyStroke == null) {
            return;
        }

        final ContentProposalAdapter contentProposalAdapter = new ContentProposalAdapter(mText,
                new TextContentAdapter(),
                contentProposalProvider, keyStroke, autoActivationCharacters);
        // The adapter inserts nothing itself; the listener below does the replacement using the
        // range computed by the provider.
        contentProposalAdapter
                .setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_IGNORE);
        // Insert the accepted proposal manually, replacing the edited range
        contentProposalAdapter.addContentProposalListener(proposal -> {
            IControlContentAdapter controlContentAdapter = contentProposalAdapter
                    .getControlContentAdapter();
            String currentText = controlContentAdapter.getControlContents(mText);
            // For "path/${us" with begin 5, end 9 and proposal "${user}", the result is
            // "path/${user}" with the cursor at 5 + 7 = 12.
            String finalText = currentText.substring(0, mEditingBeginIndex) + proposal.getContent();
            // Skips the tail when the text has become shorter than the remembered end index.
            if (currentText.length() >= mEditingEndIndex) {
                finalText = finalText + currentText.substring(mEditingEndIndex);
            }
            controlContentAdapter.setControlContents(mText, finalText,
                    mEditingBeginIndex + proposal.getContent().length());
        });
        contentProposalAdapter.addContentProposalListener(new IContentProposalListener2() {
            @Override
            public void proposalPopupClosed(ContentProposalAdapter adapter) {
                mPopupOpen = false;
                // Returns to the narrow trigger set so ordinary typing does not open the popup.
                contentProposalAdapter.setAutoActivationCharacters("${".toCharArray());
            }

            @Override
            public void proposalPopupOpened(ContentProposalAdapter adapter) {
                mPopupOpen = true;
                // While the popup is open, letters and braces also re-trigger it, so the list
                // keeps filtering as the name is typed.
                contentProposalAdapter.setAutoActivationCharacters(
                        "${}abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray());
            }
        });
    }

    /**
     * Returns true if the popup is open.
     *
     * @return popup open
     */
    public boolean getPopupOpen() {
        return mPopupOpen;
    }
}
