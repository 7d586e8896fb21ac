/*
 * Drives FormsDesignerGraphicalEditor.setInput without a running workbench and checks what reaches
 * its graphical viewer. Reflection fills the Workbench singleton with an instance allocated
 * without its constructor, gives it the Xvfb display, and sets the plug-in singleton. It also
 * injects the root edit part, edit part factory and guideline handler into the editor. A proxy
 * viewer records the argument of setContents, and a proxy input adapts to the prepared page. The
 * test expects a DesignerObjectRoot holding exactly one TextFrameObject.
 */
package de.dorrevia.mtext.workbench.forms.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.XvfbDisplay;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.TextFrameObject;
import de.dorrevia.mtext.workbench.forms.parts.DesignerEditPartFactory;
import de.dorrevia.mtext.workbench.forms.parts.DesignerRuler;
import de.dorrevia.mtext.workbench.forms.parts.DesignerRulerProvider;
import de.dorrevia.mtext.workbench.forms.parts.PatternHelper;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.eclipse.gef.GraphicalViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.internal.Workbench;
import org.junit.jupiter.api.Test;

/**
 * A page that the content manager filled with a model's text frame is handed to the viewer
 * with the frame's designer object, as the model designer sets the page as the forms designer's
 * input. The designer reads the screen resolution from the workbench's display, so SWT runs on
 * the Xvfb display that the surefire configuration names; skipped where Xvfb is missing.
 */
class FormsDesignerGraphicalEditorTest {

    @Test
    void theTextFrameOfThePageIsShown() throws Exception {
        // A JUnit assumption inside open skips the test when DISPLAY or Xvfb is missing.
        Display swt = XvfbDisplay.open();
        try {
            // Unsafe.allocateInstance creates a Workbench without running any constructor, so none
            // of its startup happens. Only the fields set below are filled.
            Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            Workbench workbench = (Workbench) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(Workbench.class);
            set(Workbench.class, null, "instance", workbench);
            set(Workbench.class, workbench, "display", swt);
            set(FormsEditorPlugin.class, null, "PLUGIN", new FormsEditorPlugin());

            SourceCode source = new SourceCode();
            source.read(new StringReader(".DSC Form\n.TEXTFRAME Left=1cm Top=1cm AnchorX=ABSOLUTE AnchorY=ABSOLUTE Width=AUTO id=textframe1\n"
                + ".PAR Style=default\nHello\n.TEXTFRAME END\n"));
            MTextDocumentSyntax syntax = new MTextSyntaxTreeFactory().buildSyntaxTree(DocumentName.fromResourceName("Models/Form"), source);
            // as the content manager places the test document's text frame on its page
            FormsDesignerPageInfo page = new FormsDesignerPageInfo(null, new Rectangle(0, 0, 11906, 16838), 0, syntax, 0, null);
            // The page holds the text frame element before the editor sees it, as the content
            // manager would leave it.
            page.addElement(syntax.getChild(1));

            ClassLoader loader = getClass().getClassLoader();
            // One-element holder written by the viewer proxy's lambda.
            Object[] shown = new Object[1];
            GraphicalViewer viewer = (GraphicalViewer) Proxy.newProxyInstance(loader, new Class<?>[] { GraphicalViewer.class },
                (proxy, method, args) -> {
                    if ("setContents".equals(method.getName())) {
                        shown[0] = args[0];
                    }
                    return null;
                });
            // getAdapter(FormsDesignerPageInfo.class) returns the page; any other call returns
            // null.
            IEditorInput input = (IEditorInput) Proxy.newProxyInstance(loader, new Class<?>[] { IEditorInput.class },
                (proxy, method, args) -> "getAdapter".equals(method.getName()) && args[0] == FormsDesignerPageInfo.class ? page : null);
            // The instance initialiser attaches the proxy viewer before setInput runs.
            FormsDesignerGraphicalEditor editor = new FormsDesignerGraphicalEditor() {
                {
                    setGraphicalViewer(viewer);
                }
            };
            // what configureGraphicalViewer sets up on the viewer's control
            set(FormsDesignerGraphicalEditor.class, editor, "mRootEditPart", new PatternHelper.ScalableRoot());
            set(FormsDesignerGraphicalEditor.class, editor, "mEditPartFactory", new DesignerEditPartFactory(editor));
            set(FormsDesignerGraphicalEditor.class, editor, "mGuidelineHandler", new GuidelineHandler(
                new DesignerRulerProvider(editor, new DesignerRuler(true, 0)), new DesignerRulerProvider(editor, new DesignerRuler(false, 0))));

            // setInput adapts the input to the page and passes the resulting root to the viewer's
            // setContents, which the proxy captures.
            editor.setInput(input);

            DesignerObjectRoot root = (DesignerObjectRoot) shown[0];
            // One child because the page holds the single text frame.
            assertEquals(1, root.getChildCount());
            assertEquals(TextFrameObject.class, root.getChild(0).getClass());
        } finally {
            set(Workbench.class, null, "instance", null);
            // The display is disposed last, after the workbench singleton is cleared so it no
            // longer refers to it.
            swt.dispose();
        }
    }

    /**
     * Takes the declaring class explicitly because getDeclaredField sees only fields declared on
     * that exact class, and the editor here is an anonymous subclass. Pass a null target for
     * static fields.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
