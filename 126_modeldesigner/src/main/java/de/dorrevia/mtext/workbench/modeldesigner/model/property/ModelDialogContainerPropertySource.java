/*
 * Exposes a model dialog container's settings as editable Eclipse property-sheet entries. It reads
 * them from, and writes them to, the container's ModelDialogSyntax element, or to atoms on the
 * document root syntax while no such element exists. setupPropertyDescriptors registers one
 * descriptor per id under the basic, background and document-structure categories.
 * getPropertyValue turns each id into a combo index, string or object, and setPropertyValue
 * reverses that mapping. Only ids in NONDIALOG_PROPERTIES can be written without a dialog element;
 * any other id makes getModelDialogSyntax create one first. Each setPropertyValue call ends by
 * firing a PropertyChangeEvent on the model object.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.AbstractComboPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.AdvancedComboBoxLabelsProvider;
import de.dorrevia.mtext.workbench.common.property.AdvancedComboBoxPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.BooleanPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.FieldTypePropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.FileDialogPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IDocumentNameProvider;
import de.dorrevia.mtext.workbench.common.property.InfoIconPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.InfoShortcutPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.IntegerPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.ResourceBundleStringPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.property.SystemColorPropertyDescriptor;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscDpySyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscGuiHideSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscGuiModelInfoColorSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscGuiModelInfoIconSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscGuiModelInfoShortcutSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomDscSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomMTextSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomModelSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomNdlSyntax;
import de.dorrevia.mtext.workbench.common.syntax.AtomNgtSyntax;
import de.dorrevia.mtext.workbench.common.syntax.FieldTypeDefinition;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.modeldesigner.model.ModelDialogContainerObject;
import de.dorrevia.mtext.workbench.modeldesigner.model.event.PropertyChangeEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;

public class ModelDialogContainerPropertySource extends AbstractModelObjectPropertySource {
    /**
     * Property ids, used both as descriptor ids in setupPropertyDescriptors and as the keys
     * matched in getPropertyValue and setPropertyValue, so a change here must be made in all three
     * places.
     */
    protected static final String PROPERTY_DESCRIPTION = "description"; //$NON-NLS-1$
    protected static final String PROPERTY_MAX_VARIABLE = "maxvariable"; //$NON-NLS-1$
    protected static final String PROPERTY_PROCESS_CANCEL = "processCancel"; //$NON-NLS-1$
    protected static final String PROPERTY_DEFAULT_ORDER = "defaultorder"; //$NON-NLS-1$
    protected static final String PROPERTY_TAB_SEQUENCE = "tabsequence"; //$NON-NLS-1$
    protected static final String PROPERTY_GET = "get"; //$NON-NLS-1$
    protected static final String PROPERTY_DELETE = "delete"; //$NON-NLS-1$
    protected static final String PROPERTY_MESSAGE = "message"; //$NON-NLS-1$
    protected static final String PROPERTY_FOCUS_VARIABLE = "focusvariable"; //$NON-NLS-1$
    protected static final String PROPERTY_TITLE = "title"; //$NON-NLS-1$
    protected static final String PROPERTY_BACKGROUND_COLOR = "BACKGROUND_COLOR"; //$NON-NLS-1$
    protected static final String PROPERTY_BACKGROUND_IMAGE_POSITION = "BACKGROUND_IMAGE_POSITION"; //$NON-NLS-1$
    protected static final String PROPERTY_BACKGROUND_IMAGE_FILE_NAME = "IMAGE_FILE_NAME"; //$NON-NLS-1$
    
    /**
     * These five document-structure ids, together with get and delete, make up
     * NONDIALOG_PROPERTIES below, so they can be stored as root atoms without creating a dialog
     * element.
     */
    protected static final String PROPERTY_SHOW_IN_DOCUMENT_STRUCTURE = "SHOW_IN_DOCUMENT_STRUCTURE"; //$NON-NLS-1$
    protected static final String PROPERTY_MODEL_LINE_DESCRIPTION = "MODEL_LINE_DESCRIPTION"; //$NON-NLS-1$
    protected static final String PROPERTY_MODEL_INFO_COLOR = "MODEL_INFO_COLOR"; //$NON-NLS-1$
    protected static final String PROPERTY_MODEL_INFO_ICON = "MODEL_INFO_ICON"; //$NON-NLS-1$
    protected static final String PROPERTY_MODEL_INFO_SHORTCUT = "MODEL_INFO_SHORTCUT"; //$NON-NLS-1$
    
    /**
     * Category labels are looked up from Messages once, when the class is loaded, not per
     * instance.
     */
    static final String CATEGORY_BACKGROUND = Messages.getString("ModelDialogContainerPropertySource_CATEGORY_MODEL_BACKGROUND"); //$NON-NLS-1$
    static final String CATEGORY_DOCUMENT_STRUCTURE = Messages.getString("ModelDialogContainerPropertySource_CATEGORY_DOCUMENT_STRUCTURE"); //$NON-NLS-1$
    
    /**
     * The label order is the index contract for the image-position combo: 0 centered, 1 stretched,
     * 2 tiled, matching the mappings in getPropertyValue and setPropertyValue.
     */
    private String[] IMAGE_POSITION_LABELS = new String[] {
            mLocalizator.getString("IMAGE_POSITION_CENTERED"), //$NON-NLS-1$
            mLocalizator.getString("IMAGE_POSITION_STRETCHED"), //$NON-NLS-1$
            mLocalizator.getString("IMAGE_POSITION_TILED")}; //$NON-NLS-1$
    
    public ModelDialogContainerPropertySource(ModelDialogContainerObject item) {
        super(item);
    }
    
    /**
     * Help context shown for this property page.
     */
    protected String getHelpContextId(){
        return "ID_ModelDialogProperties"; //$NON-NLS-1$
    }
    
    /**
     * Each addPropertyDescriptor call passes an Object[] of id, category and descriptor. The
     * background-image-position entry is added only when an image file name is already set, so its
     * presence depends on the state at the time this runs.
     */
    void setupPropertyDescriptors() {
        // Resolves the document from the factory provider's root syntax on every call, so the name
        // follows whatever root is current rather than one captured at setup.
        IDocumentNameProvider documentNameProvider = new IDocumentNameProvider() {
            public DocumentName getDocumentName() {
                return getDocument().getDocumentName();
            }
            public MTextDocumentSyntax getDocument() {
                return ((MTextDocumentSyntax) mModelObject.getDialogFactoryProvider().getRootSyntax());
            }
        };
        
        // The description is stored on the document, reached through getDescriptionCaptionTarget,
        // not on the dialog element.
        addPropertyDescriptor(new Object[] {
                PROPERTY_DESCRIPTION,
                CATEGORY_BASIC,
                new ResourceBundleStringPropertyDescriptor(PROPERTY_DESCRIPTION,
                        mLocalizator.getString("DESCRIPTION"), //$NON-NLS-1$
                        documentNameProvider,
                        new ModelTranslationKeyProvider(documentNameProvider,
                                getDescriptionCaptionTarget(documentNameProvider), 
                                mModelObject.getDialogFactoryProvider().getResourceBundle()), true)});

        addPropertyDescriptor(new Object[] {
                PROPERTY_TITLE,
                CATEGORY_BASIC,
                new ResourceBundleStringPropertyDescriptor(PROPERTY_TITLE,
                        mLocalizator.getString("TITLE"), //$NON-NLS-1$
                        documentNameProvider,
                        new ModelTranslationKeyProvider(documentNameProvider, 
                                getTitleCaptionTarget(documentNameProvider), 
                                mModelObject.getDialogFactoryProvider().getResourceBundle()), true)});
        
        // The integer descriptor is built with the bounds 0 and 90; getPropertyValue supplies the
        // value as a decimal string.
        addPropertyDescriptor(new Object[] {
                PROPERTY_MAX_VARIABLE,
                CATEGORY_BASIC,
                new IntegerPropertyDescriptor(PROPERTY_MAX_VARIABLE,
                        mLocalizator.getString("MAX_VARIABLE"), 0, 90) }); //$NON-NLS-1$
                
        // Value is a three-way index: 0 unset, 1 true, 2 false, as produced by getPropertyValue
        // and consumed by setPropertyValue.
        addPropertyDescriptor(new Object[] {
                PROPERTY_PROCESS_CANCEL,
                CATEGORY_BASIC,
                new BooleanPropertyDescriptor(PROPERTY_PROCESS_CANCEL,
                        mLocalizator.getString("PROCESS_CANCEL"), true) }); //$NON-NLS-1$
        
       // Index 0 means default order is on; this is inverted compared with get and delete, where 1
       // means the flag is set.
       addPropertyDescriptor(new Object[] {
                PROPERTY_DEFAULT_ORDER,
                CATEGORY_BASIC,
                new BooleanPropertyDescriptor(PROPERTY_DEFAULT_ORDER,
                        mLocalizator.getString("DEFAULT_ORDER")) }); //$NON-NLS-1$

        // The value shown is a TabOrderCellPropertyValue built from the dialog.
        addPropertyDescriptor(new Object[] {
                PROPERTY_TAB_SEQUENCE,
                CATEGORY_BASIC,
                new TabOrderPropertyDescriptor(PROPERTY_TAB_SEQUENCE,
                        mLocalizator.getString("COMPONENT_ORDER")) }); //$NON-NLS-1$

        // Index 1 means resolving is prohibited; while delete is prohibited this entry is forced
        // to 1 and made read-only.
        addPropertyDescriptor(new Object[] {
                PROPERTY_GET,
                CATEGORY_BASIC,
                new BooleanPropertyDescriptor(PROPERTY_GET,
                        mLocalizator.getString("GET")) }); //$NON-NLS-1$

        addPropertyDescriptor(new Object[] {
                PROPERTY_DELETE,
                CATEGORY_BASIC,
                new BooleanPropertyDescriptor(PROPERTY_DELETE,
                        mLocalizator.getString("ALLOW_DELETE")) }); //$NON-NLS-1$

        // The message text goes through getMessageCaptionTarget, which creates the dialog element
        // on write.
        addPropertyDescriptor(new Object[] {
                PROPERTY_MESSAGE,
                CATEGORY_BASIC,
                new ResourceBundleStringPropertyDescriptor(PROPERTY_MESSAGE,
                        mLocalizator.getString("MESSAGE"), //$NON-NLS-1$
                        documentNameProvider,
                        new ModelTranslationKeyProvider(documentNameProvider, 
                                getMessageCaptionTarget(), 
                                mModelObject.getDialogFactoryProvider().getResourceBundle()), true)});
        
        // The combo value is an index into the dialog's used-variable list; -1 means no focus
        // variable.
        addPropertyDescriptor(new Object[] {
                PROPERTY_FOCUS_VARIABLE,
                CATEGORY_BASIC,
                new AdvancedComboBoxPropertyDescriptor(
                        PROPERTY_FOCUS_VARIABLE,
                        mLocalizator.getString("FOCUS_VARIALBE"), //$NON-NLS-1$
                        new AdvancedComboBoxLabelsProvider() {
                            // Names are produced in getUsedVariables order, so label i corresponds
                            // to getUsedVariables().get(i) used by setPropertyValue. With no model
                            // object or no dialog element the combo gets an empty label array.
                            public String[] getLabels() {
                                if(mModelObject != null) {
                                    ModelDialogSyntax dialog = (ModelDialogSyntax)mModelObject.getElement();
                                    if(dialog != null) {
                                        List<VariableName> usedVariables = dialog.getUsedVariables();
                                        String[] result = new String[usedVariables.size()]; 
                                        for(int i = 0; i < usedVariables.size(); i++) {
                                            result[i] = usedVariables.get(i).getName();
                                        }
                                        return result;
                                    }
                                }
                                return new String[0];
                            }
                        })});
        
        // isBackgroundImageSet goes through getPropertyValue, so this works even when no dialog
        // element exists yet.
        if (isBackgroundImageSet()) {
            addPropertyDescriptor(new Object[] {
                    PROPERTY_BACKGROUND_IMAGE_POSITION,
                    CATEGORY_BACKGROUND,
                    new ComboBoxPropertyDescriptor(
                            PROPERTY_BACKGROUND_IMAGE_POSITION,
                            mLocalizator.getString("BACKGROUND_IMAGE_POSITION"), IMAGE_POSITION_LABELS) }); //$NON-NLS-1$
        }
        // The field type id is the literal "fieldtype", with no constant, and must match the same
        // literal in both get and set.
        addPropertyDescriptor(new Object[] {
                "fieldtype", //$NON-NLS-1$
                CATEGORY_BASIC,
                new FieldTypePropertyDescriptor(
                        "fieldtype", //$NON-NLS-1$
                        mLocalizator.getString("FIELD_TYPE")) });
        
        addPropertyDescriptor(new Object[] {
                PROPERTY_BACKGROUND_COLOR,
                CATEGORY_BACKGROUND,
                new SystemColorPropertyDescriptor(
                        PROPERTY_BACKGROUND_COLOR, mLocalizator.getString("BACKGROUND_COLOR")) });
        // The file chooser is limited to image resources.
        addPropertyDescriptor(new Object[] {
                PROPERTY_BACKGROUND_IMAGE_FILE_NAME,
                CATEGORY_BACKGROUND,
                new FileDialogPropertyDescriptor(
                        PROPERTY_BACKGROUND_IMAGE_FILE_NAME, mLocalizator.getString("BACKGROUND_IMAGE_FILE_NAME"),
                        true, new WorkbenchResourceType[] {WorkbenchResourceType.IMAGE}, true) });
        
        // The value is an index where 0 means shown and 1 means hidden.
        addPropertyDescriptor(new Object[] {
                PROPERTY_SHOW_IN_DOCUMENT_STRUCTURE,
                CATEGORY_DOCUMENT_STRUCTURE,
                new BooleanPropertyDescriptor(
                        PROPERTY_SHOW_IN_DOCUMENT_STRUCTURE, mLocalizator.getString("SHOW_IN_DOCUMENT_STRUCTURE")) });
        // The caption target creates the dialog element on write, unlike the root-atom path in
        // setPropertyValue.
        addPropertyDescriptor(new Object[] {
                PROPERTY_MODEL_LINE_DESCRIPTION,
                CATEGORY_DOCUMENT_STRUCTURE,
                new ResourceBundleStringPropertyDescriptor(
                        PROPERTY_MODEL_LINE_DESCRIPTION,
                        mLocalizator.getString("MODEL_LINE_DESCRIPTION"), //$NON-NLS-1$
                        documentNameProvider,
                        new ModelTranslationKeyProvider(
                                documentNameProvider, 
                                getModelLineDescriptionCaptionTarget(),
                                mModelObject.getDialogFactoryProvider().getResourceBundle()), 
                                true)
                });
        addPropertyDescriptor(new Object[] {
                PROPERTY_MODEL_INFO_COLOR,
                CATEGORY_DOCUMENT_STRUCTURE,
                new SystemColorPropertyDescriptor(
                        PROPERTY_MODEL_INFO_COLOR, mLocalizator.getString("MODEL_INFO_COLOR"))
                        });
        addPropertyDescriptor(new Object[] {
                PROPERTY_MODEL_INFO_ICON,
                CATEGORY_DOCUMENT_STRUCTURE,
                new InfoIconPropertyDescriptor(
                        PROPERTY_MODEL_INFO_ICON, mLocalizator.getString("MODEL_INFO_ICON"))
                        });
        addPropertyDescriptor(new Object[] {
                PROPERTY_MODEL_INFO_SHORTCUT,
                CATEGORY_DOCUMENT_STRUCTURE,
                new InfoShortcutPropertyDescriptor(
                        PROPERTY_MODEL_INFO_SHORTCUT, mLocalizator.getString("MODEL_INFO_SHORTCUT"))
                        });
    }


    /**
     * Ids that setPropertyValue may store as atoms on the root syntax when no dialog element
     * exists. For any other id, getModelDialogSyntax(true) creates the element first. Description
     * and title are not listed, so setting them creates a dialog even though they are stored on
     * the document.
     */
    private static final HashSet<String> NONDIALOG_PROPERTIES = new HashSet<String>();
    static {
        NONDIALOG_PROPERTIES.add(PROPERTY_GET);
        NONDIALOG_PROPERTIES.add(PROPERTY_DELETE);
        NONDIALOG_PROPERTIES.add(PROPERTY_MODEL_LINE_DESCRIPTION);
        NONDIALOG_PROPERTIES.add(PROPERTY_MODEL_INFO_COLOR);
        NONDIALOG_PROPERTIES.add(PROPERTY_MODEL_INFO_ICON);
        NONDIALOG_PROPERTIES.add(PROPERTY_MODEL_INFO_SHORTCUT);
        NONDIALOG_PROPERTIES.add(PROPERTY_SHOW_IN_DOCUMENT_STRUCTURE);
    }
   
    /**
     * When the model object has no element, reads go to a temporary ModelDialogSyntax that is
     * never attached. Its parent is the root syntax and its property lookup searches root atoms,
     * so values written as root atoms still read back correctly.
     */
    public Object getPropertyValue(Object id) {
        ModelDialogSyntax dialog = (ModelDialogSyntax)mModelObject.getElement();
        if (dialog == null) {
            dialog = new ModelDialogSyntax() {
                public ISyntaxElement getParent() {
                    return mModelObject.getDialogFactoryProvider().getRootSyntax();
                }
                // Property lookups resolve to the first atom of exactly that class anywhere under
                // the root, via findAtom.
                protected ISyntaxElement findProperty(Class clazz) {
                    return findAtom(mModelObject.getDialogFactoryProvider().getRootSyntax(), clazz);
                }
            };
        }
        // The description returns an empty string when the dialog has no parent document.
        if (id.equals(PROPERTY_DESCRIPTION)) {
            MTextDocumentSyntax document = (MTextDocumentSyntax)dialog.getParent();
            return document == null ? "" : document.getDescription(); //$NON-NLS-1$
        }
        else if(PROPERTY_MAX_VARIABLE.equals(id)) {
            // The value is the numeric variable name as a decimal string, for example numeric name
            // 12 gives "12"; it is empty when no maximum is set.
            return dialog.getMaxVariable() != null ? Integer.valueOf(dialog.getMaxVariable().getNumericName()).toString() : ""; //$NON-NLS-1$
        }
        else if(PROPERTY_PROCESS_CANCEL.equals(id)) {
            // null maps to 0, true to 1, false to 2, the reverse of the switch in
            // setPropertyValue.
            Boolean processCancel = dialog.isProcessCancel();
            if(processCancel == null) {
                return 0;
            }
            return processCancel.booleanValue() ? 1 : 2;
        }
        else if(PROPERTY_DEFAULT_ORDER.equals(id)) {
            // true maps to 0 and false to 1.
            return dialog.isDefaultOrder() ? 0 : 1;
        }
        else if(PROPERTY_TAB_SEQUENCE.equals(id)) {
            return new TabOrderCellPropertyValue(dialog);
        }
        else if(PROPERTY_GET.equals(id)) {
            // Whenever delete is prohibited this returns 1, whatever the resolve flag holds.
            if(dialog.isDeleteProhibited()) { // NDL implies GET
                return 1;
            }
            return dialog.isResolveProhibited() ? 1 : 0;
        }
        else if(PROPERTY_DELETE.equals(id)) {
            // Reading delete also locks or unlocks the get entry. It relies on the descriptor
            // registered for PROPERTY_GET being an AbstractComboPropertyDescriptor, or the cast
            // fails.
            boolean ndl = dialog.isDeleteProhibited();                
            ((AbstractComboPropertyDescriptor) getPropertyDescriptor(PROPERTY_GET)).setPropertyReadOnly(ndl);
            return ndl ? 1 : 0;
        }
        else if(PROPERTY_MESSAGE.equals(id)) {
            return dialog.getMessage();
        }
        else if(PROPERTY_TITLE.equals(id)) {
            // Unlike the description branch, the parent document is not checked for null here.
            MTextDocumentSyntax document = (MTextDocumentSyntax)dialog.getParent();
            return document.getModelTitle();
        }
        else if(PROPERTY_FOCUS_VARIABLE.equals(id)) {            
            // lastIndexOf yields -1 when there is no focus variable or it is not in the list,
            // which setPropertyValue maps back to null. For example, used [A, B, C] with focus B
            // gives 1.
            int selection =  dialog.getUsedVariables().lastIndexOf(dialog.getFocusVariable());
            return selection;
        }
        else if(PROPERTY_BACKGROUND_IMAGE_POSITION.equals(id)) {
            // An unset position gives -1, the three known positions give 0, 1 and 2, and any other
            // position gives null.
            ImagePosition pos = dialog.getBackgroundImagePosition();
            if(pos == null) {
                return -1;
            }
            if(pos.equals(ImagePosition.CENTERED)) {
                return 0;
            }
            if(pos.equals(ImagePosition.STRETCHED)) {
                return 1;
            }
            if(pos.equals(ImagePosition.TILED)) {
                return 2;
            }
            return null;
        }
        else if(PROPERTY_BACKGROUND_IMAGE_FILE_NAME.equals(id)) {
            return dialog.getBackgoundImageFileName();
        }
        else if(PROPERTY_BACKGROUND_COLOR.equals(id)) {
            return dialog.getBackgoundColor();
        }
        
        else if(PROPERTY_MODEL_LINE_DESCRIPTION.equals(id)) {
            return getNotNullString(dialog.getModelLineDescription());
        }
        else if(PROPERTY_SHOW_IN_DOCUMENT_STRUCTURE.equals(id)) {
            // Hidden maps to 1 and shown to 0, matching the show test in setPropertyValue.
            return dialog.isHiddenInDocumentStructure() ? 1 : 0;
        }
        else if(PROPERTY_MODEL_INFO_COLOR.equals(id)) {
            return dialog.getModelInfoColor();
        }
        else if(PROPERTY_MODEL_INFO_ICON.equals(id)) {
            return dialog.getModelInfoIcon();
        }
        else if(PROPERTY_MODEL_INFO_SHORTCUT.equals(id)) {
            return dialog.getModelInfoShortcut();
        }
        
        else if("fieldtype".equals(id)) { //$NON-NLS-1$
            return dialog.getFieldTypes();
        }
        else {
            // Ids not handled here fall through to the base class.
            return super.getPropertyValue(id);
        }
    }
    
    /**
     * Returns the existing element if there is one. When none exists and create is true, it takes
     * a new dialog from the factory provider and adds the seven kinds of root atoms below to it as
     * children, so settings written while there was no dialog carry over. It then stores the
     * dialog as the model object's element. With create false it can return null.
     */
    ModelDialogSyntax getModelDialogSyntax(boolean create) {
        ModelDialogSyntax dialog = (ModelDialogSyntax)mModelObject.getElement();
        if(dialog == null && create) {
            dialog = mModelObject.getDialogFactoryProvider().getModelDialogSyntax();
            transferProperty(dialog, AtomNgtSyntax.class);
            transferProperty(dialog, AtomNdlSyntax.class);
            transferProperty(dialog, AtomDscDpySyntax.class);
            transferProperty(dialog, AtomDscGuiModelInfoColorSyntax.class);
            transferProperty(dialog, AtomDscGuiModelInfoIconSyntax.class);
            transferProperty(dialog, AtomDscGuiModelInfoShortcutSyntax.class);
            transferProperty(dialog, AtomDscGuiHideSyntax.class);
            mModelObject.setElement(dialog);
        }
        return dialog;
    }
    
    public void setPropertyValue(Object id, Object value) {
        // Only ids outside NONDIALOG_PROPERTIES force creation, so dialog is null here only for
        // one of those seven ids while no element exists.
        ModelDialogSyntax dialog = getModelDialogSyntax(!NONDIALOG_PROPERTIES.contains(id));
        // This runs before the main branches. Prohibiting delete makes get read-only and first
        // clears get through a recursive call, since delete implies get. For example, value 1 for
        // delete calls setPropertyValue(get, 0), which removes the get atom or clears the resolve
        // flag and fires its own event.
        if (PROPERTY_DELETE.equals(id)) {
            boolean ndl = ((Integer) value).intValue() == 1;
            ((AbstractComboPropertyDescriptor) getPropertyDescriptor(PROPERTY_GET)).setPropertyReadOnly(ndl);
            if(ndl) {
                setPropertyValue(PROPERTY_GET, 0);
            }
        }
        
        // No dialog element: each setting is kept as an atom directly on the root syntax and
        // placed by insertAfterCommandModel.
        if (dialog == null) {
            ISyntaxElement root = mModelObject.getDialogFactoryProvider().getRootSyntax();
            if (PROPERTY_GET.equals(id)) {
                boolean ngt = ((Integer) value).intValue() == 1;
                if (ngt) {
                    AtomNgtSyntax atom = new AtomNgtSyntax(root, root.getSnippet());
                    insertAfterCommandModel(root, atom);
                } else {
                    removeAtom(root, AtomNgtSyntax.class);
                }
            }
            else if(PROPERTY_DELETE.equals(id)) {
                boolean ndl = ((Integer) value).intValue() == 1;
                if (ndl) {
                    AtomNdlSyntax atom = new AtomNdlSyntax(root, root.getSnippet());
                    insertAfterCommandModel(root, atom);
                } else {
                    removeAtom(root, AtomNdlSyntax.class);
                }
            } 
            else if (PROPERTY_MODEL_LINE_DESCRIPTION.equals(id)) {
                // A null result from getNullString removes the description atom; otherwise an
                // existing atom is updated in place, so a second one is not inserted.
                String dsc = getNullString((String) value);
                if(dsc == null) {
                    removeAtom(root, AtomDscDpySyntax.class);
                }
                else {
                    AtomDscDpySyntax atom = (AtomDscDpySyntax)findAtom(root, AtomDscDpySyntax.class);
                    if(atom != null) {
                        atom.setDescription(dsc);
                    }
                    else {
                        atom = new AtomDscDpySyntax(root, root.getSnippet(), dsc);
                        insertAfterCommandModel(root, atom);
                    }
                }
            } 
            else if (PROPERTY_SHOW_IN_DOCUMENT_STRUCTURE.equals(id)) {
                // Index 0 means show, which removes the hide atom; any other index inserts one.
                boolean show = (((Integer) value).intValue() == 0);
                if (show) {
                    removeAtom(root, AtomDscGuiHideSyntax.class);
                } else {
                    AtomDscGuiHideSyntax atom = new AtomDscGuiHideSyntax(root, root.getSnippet());
                    insertAfterCommandModel(root, atom);
                }
            }
            else if (PROPERTY_MODEL_INFO_COLOR.equals(id)) {
                // A null color removes the atom; otherwise the existing atom is recoloured, or a
                // new one is inserted if none is found.
                if(value == null) {
                    removeAtom(root, AtomDscGuiModelInfoColorSyntax.class);
                }
                else {
                    AtomDscGuiModelInfoColorSyntax atom = (AtomDscGuiModelInfoColorSyntax)findAtom(root, AtomDscGuiModelInfoColorSyntax.class);
                    if (atom == null) {
                        atom = new AtomDscGuiModelInfoColorSyntax(root, root.getSnippet(), (Color)value);
                        insertAfterCommandModel(root, atom);
                    }
                    else {
                        atom.setColor((Color)value);
                    }
                }
            }
            else if (PROPERTY_MODEL_INFO_ICON.equals(id)) {
                // Same remove, update or insert pattern as the color branch, here with the icon
                // name.
                if(value == null) {
                    removeAtom(root, AtomDscGuiModelInfoIconSyntax.class);
                }
                else {
                    AtomDscGuiModelInfoIconSyntax atom = (AtomDscGuiModelInfoIconSyntax)findAtom(root, AtomDscGuiModelInfoIconSyntax.class);
                    if (atom == null) {
                        atom = new AtomDscGuiModelInfoIconSyntax(root, root.getSnippet(), (String)value);
                        insertAfterCommandModel(root, atom);
                    }
                    else {
                        atom.setIconName((String)value);
                    }
                }
            }
            else if (PROPERTY_MODEL_INFO_SHORTCUT.equals(id)) {
                // Same pattern again for the shortcut string.
                if(value == null) {
                    removeAtom(root, AtomDscGuiModelInfoShortcutSyntax.class);
                }
                else {
                    AtomDscGuiModelInfoShortcutSyntax atom = (AtomDscGuiModelInfoShortcutSyntax)findAtom(root, AtomDscGuiModelInfoShortcutSyntax.class);
                    if (atom == null) {
                        atom = new AtomDscGuiModelInfoShortcutSyntax(root, root.getSnippet(), (String)value);
                        insertAfterCommandModel(root, atom);
                    }
                    else {
                        atom.setShortcut((String)value);
                    }
                }
            }
        }
        else {
            // A dialog element exists, so every setting is written through it or its parent
            // document.
            if(PROPERTY_DESCRIPTION.equals(id)) {
                MTextDocumentSyntax document = (MTextDocumentSyntax)dialog.getParent();
                document.setDescription((String)value);
            }
            else if(PROPERTY_MAX_VARIABLE.equals(id)) {
                // The value arrives as a string; for example "7" becomes variable name 7. A
                // non-numeric string makes Integer.valueOf throw NumberFormatException.
                Integer numericVariableName = Integer.valueOf((String)value);                
                dialog.setMaxVariable(VariableName.newVariableName(numericVariableName.intValue()));
            }
            else if(PROPERTY_PROCESS_CANCEL.equals(id)) {                
                // 0 clears the flag, 1 sets it true and 2 false; any other index leaves it
                // unchanged.
                int index = ((Integer)value).intValue();
                switch(index) {
                    case 0:
                        dialog.setProcessCancel(null);
                        break;
                    case 1:
                        dialog.setProcessCancel(true);
                        break;
                    case 2:
                        dialog.setProcessCancel(false);
                        break;
                }
            }
            else if(PROPERTY_DEFAULT_ORDER.equals(id)) {
                // Index 0 means default order is on, the inverse of the index-1 convention used
                // for get and delete.
                boolean defaultOrder = ((Integer)value).intValue() == 0;
                dialog.setDefaultOrder(defaultOrder);
            }
            else if(PROPERTY_TAB_SEQUENCE.equals(id)) {
            }
            else if(PROPERTY_GET.equals(id)) {
                // Index 1 prohibits resolving.
                boolean ngt = ((Integer)value).intValue() == 1;
                dialog.setResolveProhibited(ngt);
            }
            else if(PROPERTY_DELETE.equals(id)) {
                // The get side effects of this change were applied before the branching above.
                boolean ndl = ((Integer)value).intValue() == 1;
                dialog.setDeleteProhibited(ndl);
            }
            else if(PROPERTY_MESSAGE.equals(id)) {
                dialog.setMessage((String)value);
            }
            else if(PROPERTY_FOCUS_VARIABLE.equals(id)) {
                // -1 clears the focus variable; any other index selects from the used-variable
                // list in the same order as the combo labels.
                Integer val = (Integer)value;
                VariableName var = val.intValue() == -1 
                ? null : dialog.getUsedVariables().get(val.intValue());
                dialog.setFocusVariable(var);
            }
            else if(PROPERTY_BACKGROUND_COLOR.equals(id)) {
                dialog.setBackgroundColor((Color)value);
            }
            else if(PROPERTY_BACKGROUND_IMAGE_POSITION.equals(id)) {
                // Indexes 0 to 2 map to centered, stretched and tiled; any other index sets the
                // position to null.
                int pos = ((Integer)value).intValue();
                ImagePosition imgPos = null;
                switch(pos) {
                    case 0: imgPos = ImagePosition.CENTERED; break;
                    case 1: imgPos = ImagePosition.STRETCHED; break;
                    case 2: imgPos = ImagePosition.TILED; break;
                }
                dialog.setBackgroungImagePosition(imgPos);
            }
            else if(PROPERTY_BACKGROUND_IMAGE_FILE_NAME.equals(id)) {
                dialog.setBackgroundImageFileName((String)value);
                // Descriptors are reset after the file name changes, because whether the
                // image-position entry is offered depends on it (see isBackgroundImageSet).
                resetPropertyDescriptors();
            }
            
            else if (PROPERTY_MODEL_LINE_DESCRIPTION.equals(id)) {
                dialog.setModelLineDescription(getNullString((String) value));                
            }
            
            else if (PROPERTY_SHOW_IN_DOCUMENT_STRUCTURE.equals(id)) {
                // Index 0 means shown, so any other index marks the dialog hidden in the document
                // structure.
                boolean show = ((Integer)value).intValue() == 0;
                dialog.setHiddenInDocumentStructure(!show);                
            }
            else if (PROPERTY_MODEL_INFO_COLOR.equals(id)) {
                dialog.setModelInfoColor((Color)value);
            }
            else if (PROPERTY_MODEL_INFO_ICON.equals(id)) {
                dialog.setModelInfoIcon((String)value);
            }
            else if (PROPERTY_MODEL_INFO_SHORTCUT.equals(id)) {
                dialog.setModelInfoShortcut((String)value);
            }      
            
            else if(PROPERTY_TITLE.equals(id)) {
                MTextDocumentSyntax document = (MTextDocumentSyntax)dialog.getParent();
                document.setModelTitle((String)value);
            }
            else if("fieldtype".equals(id)) { //$NON-NLS-1$
                // The provider's field-type list is rebuilt: the names of the dialog's old
                // definitions are removed, then the names of the new ones are appended. Old names
                // must be read before setFieldTypes replaces them. For example, provider [A, B,
                // C], old [B] and new [B, D] give [A, C, B, D]. remove drops only the first
                // occurrence of a name.
                List<String> original = new ArrayList<String>();
                for(String s : mModelObject.getDialogFactoryProvider().getFieldTypes()) {
                    original.add(s);
                }
                String[] originalNames = getFieldTypeNames(dialog.getFieldTypes());
                for(int i = 0; i < originalNames.length; i++) {
                    original.remove(originalNames[i]);
                }
                dialog.setFieldTypes((FieldTypeDefinition[]) value); 
                String[] newNames = getFieldTypeNames((FieldTypeDefinition[])value);
                for(int i = 0; i < newNames.length; i++) {
                    original.add(newNames[i]);
                }
                // The provider keeps its other field types and takes the names from the new definitions.
                mModelObject.getDialogFactoryProvider().setFieldTypes(original.toArray(new String[original.size()]));
            }
            else {
                super.setPropertyValue(id, value);
            }
        }
        // Fires for every id, including unmatched ones and the recursive get call made when delete
        // is set.
        mModelObject.fireModelEvent(new PropertyChangeEvent(mModelObject));
    }
    
    /**
     * Removes only the first matching atom found by findAtom; it does nothing when there is none.
     */
    private void removeAtom(ISyntaxElement root, Class atomClass) {
        AtomMTextSyntax atom = findAtom(root, atomClass);
        if (atom != null) {
            root.remove(atom, true);
        }
    }


    /**
     * Depth-first, pre-order search of root's descendants, not root itself. It matches the exact
     * runtime class, so subclasses of atomClass are not found, and returns null when nothing
     * matches.
     */
    private AtomMTextSyntax findAtom(ISyntaxElement root,Class atomClass) {
        for (int i = 0; i < root.getChildCount(); i++) {
            ISyntaxElement ch = root.getChild(i);
            if (ch.getClass().equals(atomClass)) {
                return (AtomMTextSyntax)ch;
            }
            if (ch.getChildCount() > 0) {
                AtomMTextSyntax sub = findAtom(ch, atomClass);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
        
    }


    /**
     * Scans only root's direct children. The first AtomDscSyntax sets the insertion point after
     * its tag, and the first AtomModelSyntax overrides that and ends the scan. For example, [Dsc1,
     * Dsc2, Model] inserts after Model, while [Dsc1, Dsc2] inserts after Dsc1. With neither
     * present, the atom's insertion point is left as it was before the snippet is updated.
     */
    private void insertAfterCommandModel(ISyntaxElement root, AtomMTextSyntax atom) {
        boolean firstDsc = true;
        for (int i = 0; i < root.getChildCount(); i++) {
            ISyntaxElement ch = root.getChild(i);
            if (firstDsc && ch instanceof AtomDscSyntax) {
                atom.setInsertAt(InsertionPoint.AFTER_SOURCE_TAG);
                atom.setInsertionTag(((AtomDscSyntax)ch).getTag());
                firstDsc = false;
            }
            else if (ch instanceof AtomModelSyntax) {
                atom.setInsertAt(InsertionPoint.AFTER_SOURCE_TAG);
                atom.setInsertionTag((((AtomModelSyntax)ch).getTag()));
                break;
            }
        }
        atom.updateSnippet();
        
    }
    
    /**
     * Adds the first atom of exactly that class found under the root as a child of the dialog;
     * nothing happens when none exists.
     */
    public void transferProperty(ModelDialogSyntax dialog, Class clazz) {
        ISyntaxElement atom = findAtom(mModelObject.getDialogFactoryProvider().getRootSyntax(), clazz);
        if (atom != null) {
            dialog.addChild(atom);
        }
    }

    
    /**
     * Builds a parallel array of field names; a null array throws NullPointerException.
     */
    private String[] getFieldTypeNames(FieldTypeDefinition[] value) {
        String[] result = new String[value.length];
        for(int i = 0; i < result.length; i++) {
            result[i] = value[i].getFieldName();
        }
        return result;
    }

    /**
     * True only for a non-null, non-empty file name.
     */
    private boolean isBackgroundImageSet() {
        String fileName = (String)getPropertyValue(PROPERTY_BACKGROUND_IMAGE_FILE_NAME);
        if(fileName != null && fileName.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads and writes the document description through the provider, so it always targets the
     * current root document.
     */
    private IDefaultLanguageCaptionTarget getDescriptionCaptionTarget(
            final IDocumentNameProvider provider) {
        return new IDefaultLanguageCaptionTarget() {

            public void setCaption(String caption) {
                ((MTextDocumentSyntax) provider.getDocument()).setDescription(caption);
            }

            public String getCaption() {
                return  ((MTextDocumentSyntax) provider.getDocument()).getDescription();
            }
            
        };
    }
 
    
    /**
     * Writing creates the dialog element if needed; reading never creates it and yields null when
     * none exists.
     */
    private IDefaultLanguageCaptionTarget getModelLineDescriptionCaptionTarget() {
        return new IDefaultLanguageCaptionTarget() {

            public void setCaption(String caption) {
                ModelDialogSyntax dialog = getModelDialogSyntax(true);
                dialog.setModelLineDescription(caption);
            }

            public String getCaption() {
                ModelDialogSyntax dialog = getModelDialogSyntax(false);
                return dialog == null ? null : dialog.getModelLineDescription();
            }
            
        };
    }
    
    /**
     * Reads and writes the document's model title through the provider, like the description
     * target.
     */
    private IDefaultLanguageCaptionTarget getTitleCaptionTarget(
            final IDocumentNameProvider provider) {
        return new IDefaultLanguageCaptionTarget() {

            public void setCaption(String caption) {
                ((MTextDocumentSyntax)provider.getDocument()).setModelTitle(caption);
            }

            public String getCaption() {
                return ((MTextDocumentSyntax) provider.getDocument()).getModelTitle();
            }
            
        };
    }
    
    /**
     * Same create-on-write and null-on-read pattern as the model line description target, applied
     * to the dialog message.
     */
    private IDefaultLanguageCaptionTarget getMessageCaptionTarget() {
        return new IDefaultLanguageCaptionTarget() {

            public void setCaption(String caption) {
                ModelDialogSyntax dialog = getModelDialogSyntax(true);
                dialog.setMessage(caption);
            }

            public String getCaption() {
                ModelDialogSyntax dialog = getModelDialogSyntax(false);
                return dialog == null ? null : dialog.getMessage();
            }
        };
    }
}
