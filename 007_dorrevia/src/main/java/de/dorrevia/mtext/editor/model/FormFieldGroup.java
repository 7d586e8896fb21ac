/*
 * Holds form components and named radio groups placed at a fixed position, and writes them as an
 * iform formFieldGroup element through SAX. An instance is built either from explicit coordinates
 * and anchors or from a property map, and in the map case the further layout values (wrap, breaks,
 * keeps, spacing) are read from the map on each getter call. Width and height are not stored but
 * computed from the components' offsets and sizes. There is no method to add a component, so
 * callers add to the list returned by getFormFieldComponents, while radio groups go through
 * addRadioGroup.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.format.extensions.iforms.components.RadioGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlgraphics.util.QName;
import org.apache.xmlgraphics.util.XMLizable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A container for form field components and radio groups,
 * positioned by its x and y coordinates.
 */
public class FormFieldGroup implements XMLizable {
    /** the position of the container */
    private final int mX;
    private final int mY;

    /** true, when the horizontal anchor is relative */
    private final boolean mAnchorXRelative;

    /**
     * May be null when the property map has no ANCHORY entry.
     */
    private final Anchor.Vertical mVerticalAnchor;

    /** true, when the form field is interactive in the output format (for example PDF) */
    private final boolean mInteractiveInOutputFormat;

    /**
     * Raw map keyed by FormFieldProperty. It is empty after the coordinate constructor, so every
     * layout getter then returns null.
     */
    private Map mMoreProps;

    /**
     * Only stored and returned; nothing in this class reads it.
     */
    private String mPtr;

    private List<FormComponent> mFormFieldComponents = null;
    /**
     * Created on the first addRadioGroup and keyed by group name.
     */
    private Map<String, RadioGroup> mRadioGroups = null;

    /**
     * Set only through setRegionPosition and 0 until then; it is kept separate from mX and mY.
     */
    private int mRegionPositionX;
    private int mRegionPositionY;

    public FormFieldGroup(int x, int y, boolean anchorXRelative, Anchor.Vertical verticalAnchor,
            boolean interactiveInOutputFormat) {
        mX = x;
        mY = y;

        mFormFieldComponents = new ArrayList<FormComponent>();

        mAnchorXRelative = anchorXRelative;
        mVerticalAnchor = verticalAnchor;
        mInteractiveInOutputFormat = interactiveInOutputFormat;

        mMoreProps = Collections.emptyMap();
    }

    public FormFieldGroup(Map<FormFieldProperty, Object> properties) {
        // A missing X gives 0; a present value must be an Integer, or the cast throws
        // ClassCastException.
        mX = properties.get(FormFieldProperty.X) != null ? ((Integer) properties
                .get(FormFieldProperty.X)).intValue() : 0;
        mY = properties.get(FormFieldProperty.Y) != null ? ((Integer) properties
                .get(FormFieldProperty.Y)).intValue() : 0;

        mFormFieldComponents = new ArrayList<FormComponent>();

        Object anchorX = properties.get(FormFieldProperty.ANCHORX);
        // Any ANCHORX value other than RELATIVE, including a missing one, means not relative.
        mAnchorXRelative = Anchor.Horizontal.RELATIVE.equals(anchorX);

        mVerticalAnchor = (Anchor.Vertical) properties.get(FormFieldProperty.ANCHORY);

        Object interactiveInOutputFormat = properties.get(FormFieldProperty.INTERACTIVEINOUTPUTFORMAT);
        // A missing value means interactive. A present value counts only if it equals
        // Boolean.TRUE, so Boolean.FALSE or the string "true" both give false.
        mInteractiveInOutputFormat = interactiveInOutputFormat == null
                || Boolean.TRUE.equals(interactiveInOutputFormat);

        // The map is kept by reference, not copied. The layout getters below read from it; the
        // coordinate constructor sets an empty map instead.
        mMoreProps = properties;
    }

    public List<FormComponent> getFormFieldComponents() {
        return mFormFieldComponents;
    }

    /**
     * Rightmost extent of the components, with each x truncated to int before the width is added.
     * For example, components at x=10 with width 50 and at x=40 with width 30 give max(60, 70) =
     * 70. With no components the result is 0.
     */
    public int getWidth() {
        int maxWidth = 0;

        for (FormComponent component : mFormFieldComponents) {
            int tmpWidth = (int) component.getX() + component.getSize().width;
            if (tmpWidth > maxWidth) {
                maxWidth = tmpWidth;
            }
        }

        return maxWidth;
    }

    /**
     * Computed like getWidth, from y plus height.
     */
    public int getHeight() {
        int maxHeight = 0;

        for (FormComponent component : mFormFieldComponents) {
            int tmpHeight = (int) component.getY() + component.getSize().height;
            if (tmpHeight > maxHeight) {
                maxHeight = tmpHeight;
            }
        }

        return maxHeight;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }

    /**
     * This getter and the ones below return null when the key is absent; a value of another type
     * throws ClassCastException.
     */
    public ImageProperty.Wrap getWrap() {
        return (ImageProperty.Wrap) mMoreProps.get(FormFieldProperty.WRAP);
    }

    public Integer getBottom() {
        return (Integer) mMoreProps.get(FormFieldProperty.BOTTOM);
    }

    public BreakType getBreakBefore() {
        return (BreakType) mMoreProps.get(FormFieldProperty.BREAKBEFORE);
    }

    public BreakType getBreakAfter() {
        return (BreakType) mMoreProps.get(FormFieldProperty.BREAKAFTER);
    }

    public Boolean getBindNext() {
        return (Boolean) mMoreProps.get(FormFieldProperty.KEEPWITHNEXT);
    }

    public Boolean getBindPrevious() {
        return (Boolean) mMoreProps.get(FormFieldProperty.KEEPWITHPREVIOUS);
    }

    public Integer getMinimumSpace() {
        return (Integer) mMoreProps.get(FormFieldProperty.MINSPACE);
    }

    public Integer getPrevWidows() {
        return (Integer) mMoreProps.get(FormFieldProperty.PREVWIDOWS);
    }

    public SpaceResolution getSpaceBeforeResolution() {
        return (SpaceResolution) mMoreProps.get(FormFieldProperty.SPACEBEFORERESOLUTION);
    }

    public SpaceResolution getSpaceAfterResolution() {
        return (SpaceResolution) mMoreProps.get(FormFieldProperty.SPACEAFTERRESOLUTION);
    }

    public boolean isInteractiveInOutputFormat() {
        return this.mInteractiveInOutputFormat;
    }

    public boolean isAnchorXRelative() {
        return mAnchorXRelative;
    }

    public Anchor.Vertical getVerticalAnchor() {
        return mVerticalAnchor;
    }

    public void toSAX(ContentHandler handler) throws SAXException {
        // The prefix is mapped before the element starts and unmapped after it ends, keeping the
        // SAX calls properly paired.
        handler.startPrefixMapping("iform", "urn:de:dorrevia:iforms");

        AttributesImpl attributes = new AttributesImpl();
        FormComponent.addAttribute(attributes, "x", "" + getX());
        FormComponent.addAttribute(attributes, "y", "" + getY());
        // Written as a boolean attribute; the coordinates above are turned into strings by
        // concatenation.
        FormComponent.addAttribute(attributes, "interactiveInOutputFormat",
                isInteractiveInOutputFormat());

        // iform container
        QName q = new QName("urn:de:dorrevia:iforms", "iform", "formFieldGroup");
        handler.startElement(q.getNamespaceURI(), q.getLocalName(), q.getQName(), attributes);

        if (mRadioGroups != null) {
            // Radio groups are written before the components, in HashMap iteration order, which is
            // unspecified.
            for (RadioGroup rg : mRadioGroups.values()) {
                rg.toSAX(handler);
            }
        }

        for (FormComponent component : getFormFieldComponents()) {
            component.toSAX(handler);
        }

        // iform container
        handler.endElement(q.getNamespaceURI(), q.getLocalName(), q.getQName());
        handler.endPrefixMapping("iform");
    }

    public void addRadioGroup(RadioGroup group) {
        if (mRadioGroups == null) {
            mRadioGroups = new HashMap<String, RadioGroup>();
        }

        // A group with the same name replaces the one already stored.
        mRadioGroups.put(group.getName(), group);
    }

    public RadioGroup getRadioGroup(String id) {
        return mRadioGroups == null ? null : mRadioGroups.get(id);
    }

    public Iterable<RadioGroup> getRadioGroups() {
        // Returns an empty list when no group was ever added; otherwise it returns the map's live
        // values view.
        return mRadioGroups == null ? Collections.<RadioGroup>emptyList() : mRadioGroups.values();
    }

    public String getPtr() {
        return mPtr;
    }

    public void setPtr(String ptr) {
        this.mPtr = ptr;
    }

    public void setRegionPosition(int x, int y) {
        mRegionPositionX = x;
        mRegionPositionY = y;
    }

    public int getRegionPositionX() {
        return mRegionPositionX;
    }

    public int getRegionPositionY() {
        return mRegionPositionY;
    }
}
