/*
 * Wraps an AbstractPart as a structure tree node: it builds the node's styled label from the
 * part's for-each, visible-if and marker settings, exposes the share-user-input property and
 * decides which children the part accepts. Visibility is tracked in two ways. A forced value is
 * kept in mForceVisible and mirrored into the root object. When nothing is forced, the node asks
 * whether any part instance from the part's instance index is visible. findRelatedPartObjects
 * walks the parent's child list around this node to find the matching if/else or switch/case
 * neighbours; for a switch else it first checks the forced and instance visibility of the other
 * cases.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarker;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import java.util.ArrayList;
import java.util.List;

import de.dorrevia.mtext.util.StringUtilities;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.TextStyle;

public abstract class AbstractPartObject<E extends AbstractPart> extends AbstractPartExpressionsObject<E>
        implements UIContributionAwareObject {

    /**
     * Enumerator for all supported part types (structure tree specific)
     */
    public enum PartObjectType {
        /** ForEach part */
        FOREACH,
        /** If part */
        IF,
        /** Else part */
        ELSE,
        /** Block part */
        BLOCK,
        /** ForEach marker part */
        FOREACH_MARKER,
        /** Visible if marker part */
        VISIBLE_IF_MARKER,
        /** Part selector part */
        PART_SELECTOR,
        /** Switch part */
        SWITCH,
        /** Case part */
        CASE,
        /** Switch else part */
        SWITCH_ELSE
    }

    /**
     * Key looked up in the JFace color registry each time a name style is applied, so the colour
     * follows whatever is registered under it at paint time.
     */
    protected static final String PART_NAME_COLOR = "PartObject.NameColor";
    /**
     * Null means no forced visibility; TRUE or FALSE overrides the instance-based visibility. It
     * is only changed through setForceVisible, which also keeps the root object in step.
     */
    private Boolean mForceVisible;

    public AbstractPartObject(E element, AbstractObject parent, ContentDesigner editor) {
        super(element, parent, editor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.AbstractPartPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public void applyPropertyValue(Object id, Object value) {
        // A null value is stored as false; any other value is cast to Boolean. The setter's return
        // value is handed to changePropertyValue instead of the element being changed directly.
        if (PropertyDescriptors.SHARE_USER_INPUT_PROPERTY.equals(id)) {
            changePropertyValue(((AbstractPart) getElement())
                    .setShareUserInput(value == null ? false : (Boolean) value));
        } else {
            super.applyPropertyValue(id, value);
        }
    }

    @Override
    public Object getPropertyValue(Object propertyId) {
        if (PropertyDescriptors.SHARE_USER_INPUT_PROPERTY.equals(propertyId)) {
            return ((AbstractPart) getElement()).isShareUserInput();
        }
        return super.getPropertyValue(propertyId);
    }

    /**
     * Prepares label for this kind of object based on provided label and type of
     * part object
     */
    protected StyledString prepareLabel(boolean expanded, StyledString result, boolean indent) {
        String visibleIf = mElement.getVisibleIf();
        ForEach forEach = mElement.getForEach();
        ForEachMarker forEachMarker = (mElement).getForEachMarker();
        VisibleIfMarker visibleIfMarker = (mElement).getVisibleIfMarker();
        // The editor's type map can classify the element even when the matching attribute is
        // missing or empty; in that case the section is still drawn with the Undefined message, so
        // corrupt markup stays visible in the tree. It is null when the map has no entry.
        PartObjectType supposedPartType = getEditor().getPartElementTypes().get(mElement);
        // Sections are appended in a fixed order: for-each marker, for-each, visible-if,
        // visible-if marker. For example, a part with for-each script items and visibleIf a > 1
        // gets the ForEach text with "items", a single space, then the VisibleIf text with "a >
        // 1".
        if ((forEachMarker != null && !Utils.isEmpty(forEachMarker.getNameRef()) //
                || PartObjectType.FOREACH_MARKER.equals(supposedPartType))) {
            // A space is added only when earlier text exists, so segments are separated by exactly
            // one space and the label never starts with one.
            if (result.length() > 0) {
                result.append(" ");
            }
            String forEachMarkerStr = "";
            if (forEachMarker == null || Utils.isEmpty(forEachMarker.getNameRef())) {
                // corrupt markup (some ref attribute missing)
                forEachMarkerStr = Messages.getString("AbstractPartObject.Undefined");
            } else {
                forEachMarkerStr = forEachMarker.getNameRef();
            }
            result.append(Messages.getString("AbstractPartObject.ForEachMarker") + " \"" + forEachMarkerStr + "\"", //
                    getNameStyle());
        }
        if ((forEach != null && !Utils.isEmpty(forEach.getScript())) || PartObjectType.FOREACH.equals(supposedPartType)) {
            String forEachStr = "";
            if (result.length() > 0) {
                result.append(" ");
            }
            if (forEach == null || Utils.isEmpty(forEach.getScript())) {
                // corrupt markup (script expression missing)
                forEachStr = Messages.getString("AbstractPartObject.Undefined");
            } else {
                forEachStr = forEach.getScript();
            }
            result.append(Messages.getString("AbstractPartObject.ForEach") + " \"" + forEachStr + "\"", getNameStyle());
        }
        if (!Utils.isEmpty(visibleIf) || PartObjectType.IF.equals(supposedPartType)) {
            if (result.length() > 0) {
                result.append(" ");
            }
            if (Utils.isEmpty(visibleIf)) {
                visibleIf = Messages.getString("AbstractPartObject.Undefined");
            }
            // A trimmed, case-insensitive "else" is shown as the Else text alone, without its
            // script, because such a part is the else branch of a preceding if.
            if (visibleIf.trim().equalsIgnoreCase("else")) {
                result.append(Messages.getString("AbstractPartObject.Else"), getNameStyle());
            } else {
                result.append(Messages.getString("AbstractPartObject.VisibleIf") + " \"" + visibleIf + "\"", getNameStyle());
            }
        }

        if ((visibleIfMarker != null && !Utils.isEmpty(visibleIfMarker.getScript())) //
                || PartObjectType.VISIBLE_IF_MARKER.equals(supposedPartType)) {
            if (result.length() > 0) {
                result.append(" ");
            }
            String visibleIfMarkerStr = "";
            if (visibleIfMarker == null || Utils.isEmpty(visibleIfMarker.getScript())) {
                visibleIfMarkerStr = Messages.getString("AbstractPartObject.Undefined");
            } else {
                visibleIfMarkerStr = visibleIfMarker.getScript();
            }
            String visibleIfMarkerName = "";
            // The marker's name reference is added in quotes only when a marker object exists; if
            // the editor merely classifies the element as a marker, only the Undefined script text
            // appears.
            if (visibleIfMarker != null) {
                visibleIfMarkerName = " \"" + visibleIfMarker.getNameRef() + "\"";
            }
            result.append(Messages.getString("AbstractPartObject.VisibleIfMarker") + visibleIfMarkerName + " \"" + visibleIfMarkerStr
                    + "\"", //
                    getNameStyle());
        }

        // Falls back to the inherited label only when no part-specific section was written; the
        // result passed in is discarded in that case.
        if (result.length() == 0) {
            result = super.getLabel(expanded, indent);
        }

        // Indentation needs both the caller's indent flag and a visible instance on the parent
        // (hasParentVisibleInstance); otherwise the label stays flush.
        if (indent && hasParentVisibleInstance()) {
            indentLabel(result);
        }

        return result;
    }

    /**
     * Method indents provided label
     */
    protected void indentLabel(StyledString result) {
        // Each pass inserts a space at offsets 0 to 3; since all inserted characters are spaces,
        // the label ends up with exactly four leading spaces.
        for (int i = 0; i < 4; i++) {
            result.insert(' ', i);
        }
    }

    /**
     * A new Styler is returned on each call; colour and font are read from the JFace registries
     * when the style is applied, not when the Styler is created.
     */
    @Override
    protected StyledString.Styler getNameStyle() {
        // color to display name of part object
        return new StyledString.Styler() {

            @Override
            public void applyStyles(TextStyle textStyle) {
                textStyle.foreground = JFaceResources.getColorRegistry().get(PART_NAME_COLOR);
                textStyle.font = JFaceResources.getFontRegistry().get("AbstractObject.Font");
            }
        };
    }

    @Override
    public StyledString getLabel(boolean expanded, boolean indent) {
        // Starts from an empty string, so prepareLabel uses the inherited label whenever the part
        // has none of the four sections.
        StyledString result = new StyledString();
        result = prepareLabel(expanded, result, indent);
        return result;
    }

    /**
     * Returns only the forced value, or null when nothing is forced; whether instances are
     * actually visible is answered by hasVisibleInstance.
     */
    public Boolean isVisible() {
        return mForceVisible;
    }

    /**
     * Sets visibility attribute for this part object. The visibility can be
     * <b>Boolean.TRUE</b>: Each part instance of this object is visible
     * <b>Boolean.FALSE</b>: Each part instance is not visible
     * <b>null</b>: Visibility based on part instance visibility
     * 
     * @param forceVisible
     */
    public void setForceVisible(Boolean forceVisible) {
        // The field is always updated; the root is told only when it exists. Null removes the
        // part's forced entry there, and TRUE or FALSE records it.
        this.mForceVisible = forceVisible;

        // root object may be null
        RootObject root = getRoot();
        if (root != null) {
            if (forceVisible == null) {
                root.removeForcedVisible((AbstractPart) mElement);
            } else {
                root.setForcedVisible((AbstractPart) mElement, forceVisible);
            }
        }
    }

    /**
     * Provides the part objects related to this part object for the given type
     * 
     * @param type
     * @param visibility
     * @return related part objects
     */
    public List<AbstractPartObject> findRelatedPartObjects(PartObjectType type, Boolean visibility) {
        // Returns null for a null type, when no match is found, when a sibling that is not a part
        // is reached, and for any type other than IF, ELSE, CASE and SWITCH_ELSE. A list is
        // returned when a match is found, but it holds the match only if it sits directly next to
        // this node; otherwise it is empty.
        List<AbstractPartObject> relatedObjects = new ArrayList<AbstractPartObject>();

        if (type == null) {
            return null;
        }

        boolean backToStart = true;
        int index = getParent().getChildren().indexOf(this);
        int size = getParent().getChildren().size();

        switch (type) {
        case IF:
        case ELSE:
            // IF searches backwards from this node and ELSE forwards; both start at this node
            // itself. Example: for children [A(visibleIf x>1), B(else)], IF from B skips B, finds
            // A at distance 1 and returns [A]. ELSE from A skips A and returns [B]. IF called on
            // an if part matches itself at distance 0 and returns an empty list.
            if (PartObjectType.ELSE.equals(type)) {
                backToStart = false;
            }
            for (int i = index; backToStart ? i >= 0 : i < size; i = backToStart ? i - 1 : i + 1) {
                AbstractObject child = (AbstractObject) getParent().getChildren().get(i);
                // Siblings whose visibleIf is empty are neither an if nor an else and are skipped.
                // A non-part sibling ends the search with null.
                if (!(child.getElement() instanceof AbstractPart)) {
                    return null;
                }
                AbstractPart element = (AbstractPart) child.getElement();
                if (backToStart && !StringUtilities.isEmpty(element.getVisibleIf()) && !"else".equalsIgnoreCase(element.getVisibleIf())) {
                    int relatedIndex = getParent().getChildren().indexOf(child);
                    if (Math.abs(index - relatedIndex) == 1) {
                        relatedObjects.add((AbstractPartObject) child);
                    }
                    // Part found
                    return relatedObjects;
                } else if (!backToStart && !StringUtilities.isEmpty(element.getVisibleIf())
                        && "else".equalsIgnoreCase(element.getVisibleIf())) {
                    int relatedIndex = getParent().getChildren().indexOf(child);
                    if (Math.abs(index - relatedIndex) == 1) {
                        relatedObjects.add((AbstractPartObject) child);
                    }
                    // Part found
                    return relatedObjects;
                }
            }
            break;
        case CASE:
            // Walks back from this node. A switch part that is not directly before this node does
            // not stop the loop, so the search runs on until the start and returns null. Example:
            // for [S(switch), C], CASE from C returns every case of S from
            // StructureTreeUtils.getSwitchCases, provided that list is not empty.
            for (int i = index; i >= 0; i--) {
                AbstractObject child = (AbstractObject) getParent().getChildren().get(i);
                if (!(child.getElement() instanceof Part)) {
                    return null;
                }
                Part element = (Part) child.getElement();
                if (element.getSwitch() != null && !StringUtilities.isEmpty(element.getSwitch().getScript())) {
                    int relatedIndex = getParent().getChildren().indexOf(child);
                    if (Math.abs(index - relatedIndex) == 1) {
                        PartObject partSwitchObject = (PartObject) child;
                        List<PartObject> switchCases = StructureTreeUtils.getSwitchCases(partSwitchObject);
                        // switch found
                        if (Utils.isNotEmpty(switchCases)) {
                            relatedObjects.addAll(switchCases);
                            return relatedObjects;
                        }
                    }
                }
            }
            break;
        case SWITCH_ELSE:
            // This node must be a PartObject here, because the cast is unconditional.
            PartObject partSwitch = StructureTreeUtils.getPartSwitchObject((PartObject) this);
            if (partSwitch != null) {
                List<PartObject> switchCases = StructureTreeUtils.getSwitchCases(partSwitch);

                // switch found
                if (Utils.isNotEmpty(switchCases)) {
                    for (AbstractPartObject switchCaseObject : switchCases) {
                        // ignore switch else as visible instance check is not
                        // relevant here
                        if (switchCaseObject != this) {
                            // A case forced to FALSE counts as hidden without checking its
                            // instances; an unforced case falls back to its instances. Any visible
                            // case other than this node makes the switch else irrelevant and
                            // yields null.
                            Boolean partForcedVisibility = switchCaseObject.isVisible();
                            if (partForcedVisibility != null) {
                                if (Boolean.TRUE.equals(partForcedVisibility)) {
                                    // visibility was forced on
                                    return null;
                                }
                            } else {
                                if (switchCaseObject.hasVisibleInstance()) {
                                    // visibility was not forced but is based
                                    // on instances: at least one instance is
                                    // visible
                                    return null;
                                }
                            }
                        }
                    }
                    // From here the search runs forward from the switch's own position in its
                    // parent, so index and size now describe the switch's siblings rather than
                    // this node's.
                    index = partSwitch.getParent().getChildren().indexOf(partSwitch);
                    size = partSwitch.getParent().getChildren().size();
                    for (int i = index; i < size; i++) {
                        AbstractObject child = (AbstractObject) partSwitch.getParent().getChildren().get(i);
                        if (!(child.getElement() instanceof Part)) {
                            return null;
                        }
                        Part element = (Part) child.getElement();
                        Script caseScript = element.getCase();
                        // The first child with a non-empty case script ends the search. It is
                        // added only when its index in this node's parent lies at distance 1 from
                        // the switch's index; otherwise an empty list is returned.
                        if (caseScript != null && !StringUtilities.isEmpty(caseScript.getScript())) {
                            int relatedIndex = getParent().getChildren().indexOf(child);
                            if (Math.abs(index - relatedIndex) == 1) {
                                relatedObjects.add((AbstractPartObject) child);
                            }
                            // Part found
                            return relatedObjects;
                        }
                    }
                }
            }
            break;
        default:
            break;
        }

        return null;
    }

    /**
     * Only self, non-Element children and the direct parent are rejected here. Every other
     * decision is left to the wrapped part's own canAcceptChild rule for the child's element.
     */
    @Override
    public boolean canAcceptChild(AbstractObject child) {
        // check if someone tries to add this object to itself
        // OR if object to be added is not an Element
        // OR the object to be added is the parent of this object
        if ((this.equals(child)) || !(child.getElement() instanceof Element)) {
            return false;
        }

        AbstractObject parent = getParent();
        if (parent != null && parent.equals(child)) {
            return false;
        }

        Element childElement = (Element) child.getElement();
        boolean result = ((AbstractPart) getElement()).canAcceptChild(childElement);
        return result;
    }

    @Override
    public boolean hasVisibleInstance() {
        // A missing instance index or an empty instance list means no visible instance.
        PartInstanceIndex partInstanceIndex = ((AbstractPart) getElement()).getPartInstanceIndex();
        if (partInstanceIndex != null) {
            List<AbstractPartInstance> partInstanceList = partInstanceIndex
                    .getPartInstanceList((AbstractPart) this.getElement());
            if (!partInstanceList.isEmpty()) {
                boolean visible = true;
                boolean selectedInSelector = true;
                Element parent = ((AbstractPart) getElement()).getParent();
                // Under a part selector, an instance must also be selected there. Both checks
                // must be met by the same instance.
                if (parent != null && parent instanceof PartSelector) {
                    // Under a PartSelector, a single instance must be both visible and selected.
                    // One visible instance and a different selected instance do not count.
                    selectedInSelector = partInstanceList.stream().anyMatch(p -> p.isVisible() && p.isSelectedInSelector(true));
                }
                // The plain visible check decides alone when the parent is not a PartSelector;
                // under a selector it is already implied by the combined check above.
                visible = partInstanceList.stream().anyMatch(p -> p.isVisible());
                if (visible && selectedInSelector) {
                    // at least one instance is visible at this part object
                    return true;
                }
            }
        }
        return false;
    }
}
