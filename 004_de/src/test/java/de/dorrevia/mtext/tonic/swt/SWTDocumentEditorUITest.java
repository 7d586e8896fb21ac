/*
 * Builds a DocumentEditorUI with a do-nothing action handler and texts from the SWT editor bundle;
 * both tests share it through instance fields. One test loads the default layout from the
 * classpath and collects, for each property group of the TEXT area, its title together with the
 * code and role of its first action. The other registers Insert actions for a page break and three
 * characters and reads the titles that SWTActionAdapter builds for them.
 */
package de.dorrevia.mtext.tonic.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.tonic.dom.serialize.ReaderUtil;
import de.dorrevia.mtext.tonic.editor.DocumentEditorUI;
import de.dorrevia.mtext.tonic.module.AbstractAction;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ActionHandler;
import de.dorrevia.mtext.tonic.module.Shortcut;
import de.dorrevia.mtext.tonic.swt.action.SWTActionAdapter;
import de.dorrevia.mtext.tonic.ui.common.DialogUIProvider;
import de.dorrevia.mtext.tonic.ui.common.I18N;
import de.dorrevia.mtext.tonic.ui.common.PropertyArea;
import de.dorrevia.mtext.tonic.ui.common.PropertyAreaCategory;
import de.dorrevia.mtext.tonic.ui.common.PropertyGroup;
import de.dorrevia.mtext.tonic.ui.common.UI;
import de.dorrevia.mtext.tonic.ui.common.UIActionManager;
import de.dorrevia.mtext.tonic.ui.common.UIElementContainer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The editor's UI as SWTDocumentEditorUI builds it: its default layout from the classpath and its
 * texts from the editor's bundle.
 */
class SWTDocumentEditorUITest {

    /**
     * Both methods are empty: the tests only read titles and structure, and no action is
     * performed.
     */
    private final ActionHandler<ActionCode> mHandler = new ActionHandler<ActionCode>() {
        public void performAction(Action<ActionCode> action) { }
        public void setActionShortcut(ActionCode code, Object parameter, Shortcut shortcut) { }
    };
    /**
     * The same I18N feeds the UI and its dialog provider, and it is passed again on each
     * registerAction.
     */
    private final I18N mI18n = new I18N(SWTLocalizedStrings.get(SWTLocalizedStrings.Bundle.DOCUMENT_EDITOR_UI), null);
    private final DocumentEditorUI mUI = new DocumentEditorUI(new UIActionManager(), mHandler, null, mI18n,
        new DialogUIProvider(new UIActionManager(), mHandler, mI18n));

    /** The Properties view's Text tab: a titled paragraph style list and a titled character style list. */
    @Test
    void theTextAreaHoldsTitledParagraphAndCharacterStyleLists() throws Exception {
        mUI.init(ReaderUtil.readResource(getClass().getResourceAsStream("/de/dorrevia/mtext/tonic/editor/default.editor.layout.xml"),
            UI.class, null));
        List<String> groups = new ArrayList<>();
        for (PropertyArea area : mUI.getPropertyPages()) {
            if (area.getCategory() == PropertyAreaCategory.TEXT) {
                for (PropertyGroup group : area) {
                    // This takes the first action three levels down in each group; the layout must
                    // nest at least that deep, or get(0) throws.
                    Action action = group.getChildren().get(0).getChildren().get(0).getChildren().get(0);
                    groups.add(group.getProperty(UIElementContainer.TITLE) + ": " + action.getCode() + " " + action.getRole());
                }
            }
        }
        assertEquals(List.of("Paragraph Style: CHANGE_PAR_STYLE " + AbstractAction.Role.LIST,
            "Character Style: CHANGE_SPAN_STYLE " + AbstractAction.Role.LIST), groups);
    }

    /** The content designer's Insert menu entries for a page break and three characters, built as it builds them. */
    @Test
    void theInsertEntriesForAPageBreakAndCharactersReadInWords() {
        List<String> titles = new ArrayList<>();
        for (Object parameter : new Object[] { null, "\n", "\u00A0", "\u00AD" }) {
            // A null parameter selects INSERT_PAGE_BREAK. The other parameters are the characters
            // to insert: line feed, no-break space and soft hyphen.
            Action action = new Action(mHandler, parameter == null ? ActionCode.INSERT_PAGE_BREAK : ActionCode.INSERT_CHARACTER);
            // The parameter is set before registerAction, because the expected title differs per
            // inserted character.
            action.setProperty(Action.PARAMETER, parameter, false);
            mUI.registerAction(action, mI18n);
            // The title is read from the SWT action that the adapter creates, which is the text a
            // menu entry would show.
            titles.add(new SWTActionAdapter(action).getSWTAction().getText());
        }
        assertEquals(List.of("Page Break", "Line Break", "Non-Breaking Space", "Soft Hyphen"), titles);
    }
}
