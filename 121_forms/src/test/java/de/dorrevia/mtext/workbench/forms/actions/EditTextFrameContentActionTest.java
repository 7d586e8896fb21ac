/*
 * Runs EditTextFrameContentAction against a designer made of JDK dynamic proxies and checks the
 * name of the editor input it opens. A one-frame model is parsed, placed on a page and turned into
 * designer objects, and an edit part for the frame becomes the action's selection. The proxies
 * answer only the calls the action path needs: the editor's input and site, the site's page, the
 * input's IFile adapter and the file's name. Every other call returns null. The page proxy
 * captures what openEditor receives.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerPageInfo;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.ModelFactory;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.parts.TextFrameEditorPart;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartSite;
import org.junit.jupiter.api.Test;

/**
 * Edit text frame content on the forms page: the frame opens in the plain model editor under the
 * name of the model file of the forms designer's input, also as the designer answers no
 * IEditorInput adapter.
 */
class EditTextFrameContentActionTest {

    @Test
    void theFrameOpensUnderTheNameOfTheDesignersModelFile() throws Exception {
        // Headless AWT keeps any AWT use away from a display, so this test needs no X server.
        System.setProperty("java.awt.headless", "true");
        // The plug-in's static PLUGIN field is filled by reflection, because no platform runtime
        // starts the plug-in here.
        Field plugin = FormsEditorPlugin.class.getDeclaredField("PLUGIN");
        plugin.setAccessible(true);
        plugin.set(null, new FormsEditorPlugin());
        SourceCode source = new SourceCode();
        source.read(new StringReader(".DSC Form\n.TEXTFRAME Left=1cm Top=1cm AnchorX=ABSOLUTE AnchorY=ABSOLUTE Width=AUTO id=textframe1\n"
            + ".PAR Style=default\nHello\n.TEXTFRAME END\n"));
        MTextDocumentSyntax syntax = new MTextSyntaxTreeFactory().buildSyntaxTree(DocumentName.fromResourceName("Models/Form"), source);
        FormsDesignerPageInfo page = new FormsDesignerPageInfo(null, new Rectangle(0, 0, 11906, 16838), 0, syntax, 0, null);
        // Child 1 of the syntax tree is the TEXTFRAME element following the .DSC line; only that
        // element is placed on the page.
        page.addElement(syntax.getChild(1));
        DesignerObjectRoot root = new DesignerObjectRoot(page);
        new ModelFactory().createModel(root);
        // ModelFactory made the frame's designer object the root's only child; the edit part wraps
        // it.
        TextFrameEditorPart frame = new TextFrameEditorPart((SimpleObject) root.getChild(0));

        ClassLoader loader = getClass().getClassLoader();
        // The file proxy answers only getName, with "Form.mtxm"; every other call gives null.
        IFile model = (IFile) Proxy.newProxyInstance(loader, new Class<?>[] { IFile.class },
            (proxy, method, args) -> "getName".equals(method.getName()) ? "Form.mtxm" : null);
        // The forms input yields the file only when adapted to IFile.
        IEditorInput formsInput = (IEditorInput) Proxy.newProxyInstance(loader, new Class<?>[] { IEditorInput.class },
            (proxy, method, args) -> "getAdapter".equals(method.getName()) && args[0] == IFile.class ? model : null);
        // A one-element array lets the lambda below record the opened input.
        IEditorInput[] opened = new IEditorInput[1];
        IWorkbenchPage workbenchPage = (IWorkbenchPage) Proxy.newProxyInstance(loader, new Class<?>[] { IWorkbenchPage.class },
            (proxy, method, args) -> {
                if ("openEditor".equals(method.getName())) {
                    opened[0] = (IEditorInput) args[0];
                }
                return null;
            });
        IWorkbenchPartSite site = (IWorkbenchPartSite) Proxy.newProxyInstance(loader, new Class<?>[] { IWorkbenchPartSite.class },
            (proxy, method, args) -> "getPage".equals(method.getName()) ? workbenchPage : null);
        IEditorPart designer = (IEditorPart) Proxy.newProxyInstance(loader, new Class<?>[] { IEditorPart.class },
            (proxy, method, args) -> switch (method.getName()) {
                case "getEditorInput" -> formsInput;
                case "getSite" -> site;
                default -> null;
            });

        // An instance initialiser in an anonymous subclass sets the selection before run, so no
        // selection provider is needed.
        new EditTextFrameContentAction(designer) {
            {
                setSelection(new StructuredSelection(frame));
            }
        }.run();

        // The opened input's name is the model file's name followed by " - Text frame editor".
        assertEquals("Form.mtxm - Text frame editor", opened[0].getName());
    }
}
