/*
 * Draws the form fields of inline-field views onto the canvas and then redraws selected fields
 * over them. The constructor maps the view transform onto a Java2D renderer device bound to the
 * provider's graphics. For each visible field, the field factory builds a form component from the
 * view, the shared radio-group map and the view's language, and the renderer for that component
 * type draws it on the device. Radio-group external objects met during traversal are recorded in
 * that map for later createField calls. When a container ends, its selected fields are repainted
 * if they are visible and not transparent.
 */
package de.dorrevia.mtext.tonic.swt.viewpainter;

import de.dorrevia.mtext.editor.device.java2d.RendererGraphics2DDevice;
import de.dorrevia.mtext.editor.model.FormFieldGroup;
import de.dorrevia.mtext.format.extensions.iforms.components.Button;
import de.dorrevia.mtext.format.extensions.iforms.components.Checkbox;
import de.dorrevia.mtext.format.extensions.iforms.components.Combobox;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.FormSignature;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedButton;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedCheckbox;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedCombobox;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedRadioButton;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedSignature;
import de.dorrevia.mtext.format.extensions.iforms.components.renderer.RenderedTextfield;
import de.dorrevia.mtext.format.font.FOPFontManager;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.pdf.PDFRadioGroup;
import de.dorrevia.mtext.tonic.dom.pdf.propgroup.PDFRadioGroupPropertiesGroupProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFRadioGroupProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RadioButtonShape;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.format.intermediate.InlineFieldFactory;
import de.dorrevia.mtext.tonic.swt.SingleSelection;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ContainerView;
import de.dorrevia.mtext.tonic.view.ExternalObjectView;
import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.RegionView;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.image.FontInfoContainer;
import org.apache.fop.render.intermediate.IFException;

/**
 * Zeichnet Inline-Felder (Checkboxen, Radiobuttons, Textfelder usw.) als Formularkomponenten.
 */
public class PaintInlineVisitor extends AbstractPaintViewVisitor {
    /**
     * Kept for the visitor's lifetime because getCurrentForm reads the form-group map this factory
     * holds after createField has run.
     */
    private final InlineFieldFactory mFieldFactory = new InlineFieldFactory(false);
    private final RendererGraphics2DDevice mDevice;
    /**
     * Same map instance the caller passes in; visitExternalObjectStart adds to it, so entries
     * outlive this visitor when the caller reuses the map.
     */
    private HashMap<String, InlineFieldFactory.RadioGroupOptions> mRadioGroups;
    private final FOPFontManager mFontManager;

    /**
     * Selections grouped by container, built once in the constructor and read in
     * visitContainerEnd.
     */
    private final Map<ContainerView, List<SingleSelection>> mSelection;

    public PaintInlineVisitor(AffineTransform transform, Rectangle clipRect, int contentWidthMpt,
            List<SingleSelection> selection, GraphicProvider gcProvider,
            FontInfo fontInfo, HashMap<String, InlineFieldFactory.RadioGroupOptions> radioGroups) {
        super(transform, clipRect, contentWidthMpt, gcProvider);

        mSelection = buildSelectionMap(selection);

        // The device takes the scale plus an unscaled translation: a translate of 150 px at scale
        // 1.5 becomes 100, rounded to the nearest int.
        final int translateX =
                (int) Math.round(transform.getTranslateX() / transform.getScaleX());
        final int translateY =
                (int) Math.round(transform.getTranslateY() / transform.getScaleY());
        mDevice = new RendererGraphics2DDevice(transform.getScaleX(), transform.getScaleY(),
                translateX, translateY);
        // The device draws onto the provider's Graphics2D, resolves fonts through the FOP font
        // info and always anti-aliases.
        mDevice.setGraphics(gcProvider.getG2D());
        mDevice.setFontInfoContainer(new FontInfoContainer(fontInfo, null, null));
        mDevice.setForceAntiAliasing(true);

        mFontManager = new FOPFontManager(fontInfo);

        mRadioGroups = radioGroups;
    }

    public ViewVisitorResult visitInlineFieldStart(InlineFieldView element, Map userData) {
        // Nicht sichtbare Positionen nicht zeichnen
        if (isClippedOut(element)) {
            // Clipped fields skip the factory and the renderers but still return the superclass
            // result, so traversal goes on.
            return super.visitInlineFieldStart(element, userData);
        }

        // Position des Inhaltes relativ zum übergeordneten Bereich
        final Point parentPosition = Point.valueOf(getCurrentOffsetX(), getCurrentOffsetY());

        // Feld erzeugen
        FormComponent c;
        // If the factory throws IFException, the visitor returns CONTINUE directly and skips the
        // superclass call made on the other paths.
        try {
            c = mFieldFactory.createField(parentPosition, element, mRadioGroups,
                    element.getProperty(HyphenationSpellcheckingProperties.LANGUAGE), null, false);
        } catch (IFException e) {
            // Feld kann nicht erzeugt werden, es wird nicht gezeichnet
            return ViewVisitorResult.CONTINUE;
        }

        // Form = "Container" für die einzelnen Komponenten ermitteln
        FormFieldGroup form = getCurrentForm();

        // Dispatch on the concrete component type. Each renderer is placed at the component's
        // coordinates truncated to int and draws on the shared device. Only radio buttons receive
        // the form group, and a component of any other type is not drawn.
        if (c instanceof Checkbox) {
            new RenderedCheckbox((Checkbox) c, mFontManager, (int) c.getX(), (int) c.getY(),
                    false, false).draw(mDevice);
        } else if (c instanceof RadioButton) {
            new RenderedRadioButton(form, (RadioButton) c, mFontManager,
                    (int) c.getX(), (int) c.getY(), false, false).draw(mDevice);
        } else if (c instanceof Textfield) {
            new RenderedTextfield((Textfield) c, mFontManager, (int) c.getX(), (int) c.getY(), false, false).draw(mDevice);
        } else if (c instanceof Combobox) {
            new RenderedCombobox((Combobox) c, mFontManager, (int) c.getX(), (int) c.getY(), false, false, false).draw(mDevice);
        } else if (c instanceof Button) {
            new RenderedButton((Button) c, mFontManager, (int) c.getX(), (int) c.getY(), false, false).draw(mDevice);
        } else if (c instanceof FormSignature) {
            new RenderedSignature((FormSignature) c, mFontManager,
                    (int) c.getX(), (int) c.getY(), false, false).draw(mDevice);
        }

        return super.visitInlineFieldStart(element, userData);
    }

    /**
     * Returns the first value of the factory's form-group map in HashMap iteration order. The map
     * must hold at least one group, otherwise next() throws NoSuchElementException.
     */
    FormFieldGroup getCurrentForm() {
        final HashMap<Rotation, FormFieldGroup> formMap = mFieldFactory.getFormFieldGroupMap();
        return formMap.values().iterator().next();
    }

    @Override
    public ViewVisitorResult visitExternalObjectStart(ExternalObjectView element, Map userData) {
        // Only radio-group external objects are recorded; all others pass straight to the
        // superclass.
        if (PDFRadioGroup.class.equals(element.getExternalObjectClass())) {
            String name = element.getProperty(PDFRadioGroupPropertiesGroupProperties.NAME);
            Localizable description = element.getProperty(
                    PDFRadioGroupPropertiesGroupProperties.DESCRIPTION);
            RadioButtonShape shape = element.getProperty(PDFRadioGroupProperties.SHAPE);
            RadioButtonShape interactiveShape = element.getProperty(PDFRadioGroupProperties.INTERACTIVE_SHAPE);

            // Name, description and both shapes, static and interactive, are read from the view's
            // properties and bundled into one options object.
            InlineFieldFactory.RadioGroupOptions rg = new InlineFieldFactory.RadioGroupOptions(name, description, shape, interactiveShape);

            // Keyed by group name, so a later group with the same name replaces the earlier
            // options.
            mRadioGroups.put(name, rg);
        }
        return super.visitExternalObjectStart(element, userData);
    }

    @Override
    public ViewVisitorResult visitContainerEnd(ContainerView element,
            ViewVisitorResult currentResult) {
        // Runs when the container ends, after its children have been drawn, so the selection marks
        // land on top of the fields. The region argument is null, and the list is this container's
        // entry in the selection map.
        paintSelection((RegionView) null, mSelection.get(element));
        return super.visitContainerEnd(element, currentResult);
    }

    /**
     * Zeichnet alle selektierten, sichtbaren und nicht transparenten Inline-Felder nach.
     */
    protected void paintSelection(RegionView region, List<SingleSelection> selection) {
        // An empty selection list means nothing to repaint.
        if (Utils.isEmpty(selection))
            return;

        for (SingleSelection singleSelection : selection) {
            final ParentedView view = singleSelection.getView();
            // Views that are not inline fields, and clipped fields, are skipped.
            if (view instanceof InlineFieldView && !isClippedOut(view)) {
                final Boolean transparent = view.getProperty(PDFFieldProperties.TRANSPARENT);
                // Fields whose TRANSPARENT property is unset or false are repainted; only an
                // explicit true skips them.
                if (!Boolean.TRUE.equals(transparent)) {
                    // position in Seitenkoordinaten
                    final Point viewPosition = singleSelection.getAbsoluteViewPosition();
                    // A null absolute position skips the entry. The drawn coordinates come from
                    // getSingleSelectionX/Y rather than from this point.
                    if (viewPosition != null) {
                        int x = getSingleSelectionX(singleSelection);
                        int y = getSingleSelectionY(singleSelection);
                        paintSingleSelection(x, y, singleSelection, false);
                    }
                }
            }
        }
    }
}
