package de.dorrevia.mtext.workbench.forms.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.SourceCode;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.forms.XvfbDisplay;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerPageInfo;
import de.dorrevia.mtext.workbench.forms.model.DefaultFormsPropertiesModel;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.EllipseObject;
import de.dorrevia.mtext.workbench.forms.model.ModelFactory;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.SimpleFactory;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.Workbench;
import org.junit.jupiter.api.Test;

/**
 * One click with the ellipse tool on the form's page (a create request without a size) makes
 * an ellipse of CreateCommand's default size, 2 cm, which the graphic line keeps. The page's scale
 * reads the resolution of the workbench's display, so SWT runs on the Xvfb display that the
 * surefire configuration names; skipped where Xvfb is missing.
 */
class DesignerXYLayoutPolicyTest {

    @Test
    void aClickMakesAShapeOfTheDefaultSize() throws Exception {
        Display swt = XvfbDisplay.open();
        try {
            Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            Workbench workbench = (Workbench) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(Workbench.class);
            set(Workbench.class, null, "instance", workbench);
            set(Workbench.class, workbench, "display", swt);
            // the defaults of the plug-in's preferences, as a new workspace has them
            Constructor<DefaultFormsPropertiesModel> defaults = DefaultFormsPropertiesModel.class.getDeclaredConstructor();
            defaults.setAccessible(true);
            set(DefaultFormsPropertiesModel.class, null, "mModel", defaults.newInstance());

            SourceCode source = new SourceCode();
            source.read(new StringReader(".DSC Form\n"));
            MTextDocumentSyntax syntax = new MTextSyntaxTreeFactory()
                .buildSyntaxTree(DocumentName.fromResourceName("Models/Form"), source);
            DesignerObjectRoot root = new DesignerObjectRoot(
                new FormsDesignerPageInfo(null, new Rectangle(0, 0, 11906, 16838), 0, syntax, 0, null));
            new ModelFactory().createModel(root);
            // the page part as the viewer holds it: the form's root on a figure laid out by XYLayout
            Figure page = new Figure();
            page.setLayoutManager(new XYLayout());
            GraphicalEditPart part = (GraphicalEditPart) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { GraphicalEditPart.class }, (proxy, method, args) -> switch (method.getName()) {
                    case "getModel" -> root;
                    case "getFigure", "getContentPane" -> page;
                    default -> null;
                });
            DesignerXYLayoutPolicy policy = new DesignerXYLayoutPolicy();
            policy.setHost(part);
            // the ellipse tool's request on a click at 1 inch, 1 inch (page units are 1000 times finer than pixels)
            CreateRequest click = new CreateRequest();
            click.setFactory(new SimpleFactory(EllipseObject.class));
            int inch = swt.getDPI().x * 1000;
            click.setLocation(new Point(inch, inch));

            new CommandStack().execute(policy.getCommand(click));

            // the centre 1 cm right of and below its corner at 2.54 cm, both radii 1 cm (MGraf units of 0.01 mm)
            assertEquals(".GRF .ELL 3538/3538 998/998", source.get(source.size() - 2).getText());
        } finally {
            set(Workbench.class, null, "instance", null);
            set(DefaultFormsPropertiesModel.class, null, "mModel", null);
            swt.dispose();
        }
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
