/*
 * Plugs the content designer editor into the generic SWT document editor UI by overriding its
 * editor factory method.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.editor.controller.AbstractClipboardManager;
import de.dorrevia.mtext.tonic.resource.hyphenation.HyphenationLoaderService;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.swt.Editor;
import de.dorrevia.mtext.tonic.swt.FocusDispatchStrategy;
import de.dorrevia.mtext.tonic.swt.SWTDocumentEditorUI;
import de.dorrevia.mtext.tonic.ui.common.UIActionManager;

import org.eclipse.swt.widgets.Composite;

/**
 * Creates MTWB specific editor ui.
 */
public class ContentDesignerEditorUI extends SWTDocumentEditorUI {

    protected Editor createEditor(
            Composite shell,
            IResourceProvider resourceProvider,
            UIActionManager actionManager,
            ResourceLoader resourceLoader,
            HyphenationLoaderService hyphenationService,
            FocusDispatchStrategy focusDispatcher, AbstractClipboardManager clipboardManager) {
        // The constructor expects the resource provider after the hyphenation service, so the
        // arguments are passed in a different order than this method receives them.
        return new ContentDesignerEditor(
                shell,
                actionManager,
                resourceLoader,
                hyphenationService,
                resourceProvider,
                focusDispatcher,
                clipboardManager);
    }
}
