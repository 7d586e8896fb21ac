/*
 * Keeps the syntax tree of one dialog model and gives typed access to its settings, each stored as
 * one command node. Commands that may appear once are tracked in a map keyed by exact class, and
 * field-type commands in a list; both are kept up to date by the childAdded and childRemoved
 * callbacks. Most setters follow one pattern: look up the current node, remove it on a null or
 * empty value, otherwise update it or create one placed through checkFirstPositionAndUpdate. When
 * dialog items are added outside loading, max and etx commands are created if missing. sort,
 * update and assignCheckings then fix order, the max variable and the parent of per-field
 * commands. Font lookups go to a ModelFontSyntaxManagement bound to this instance.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.device.ImagePosition;
import de.dorrevia.mtext.editor.model.IDialogItem;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ModelDialogSyntax extends ComplexMTextSyntax
{
    /**
     * At most one node per property class, filled by childAdded from the runtime class of the
     * child, so a subclass of a listed class is not tracked here; a key mapped to null and a
     * missing key both read as absent.
     */
    private HashMap<Class, ISyntaxElement> mProperties = new HashMap<Class, ISyntaxElement>();
    /**
     * Field-type commands in the order childAdded saw them; removeFieldType(int) and getFieldTypes
     * index into this order.
     */
    private ArrayList<AtomFieldTypeSyntax> mFieldTypes = new ArrayList<AtomFieldTypeSyntax>();

    final static int SORT_ORDER_MAX = -2;
    final static int SORT_ORDER_IMG_TOP = -1;
    final static int SORT_ORDER_IMG_BOTTOM = 1000;

    /**
     * Set while ensureAlwaysRequiredProperties runs, so any nested call made while it creates
     * commands returns at once instead of adding a second max or etx.
     */
    private boolean mUpdatingAlwaysRequiredProperties;

    /**
     * Classes treated as single-instance properties; the constructor also adopts matching nodes
     * from a parent document in this order.
     */
    private final static Class[] PROPERTY_CLASSES = new Class[]
            {
                AtomImgDefaultOrderSyntax.class,
                AtomEtxSyntax.class,
                AtomEckSyntax.class,
                AtomMaxSyntax.class,
                AtomNdlSyntax.class,
                AtomNgtSyntax.class,
                AtomImgMessageSyntax.class,
                AtomImgFocusVariableSyntax.class,
                AtomImgBackgroundColorSyntax.class,
                AtomImgBackgroundImageSyntax.class,
                AtomDscCurSyntax.class,
                AtomDscDpySyntax.class,
                AtomDscGuiModelInfoColorSyntax.class,
                AtomDscGuiModelInfoIconSyntax.class,
                AtomDscGuiModelInfoShortcutSyntax.class,
                AtomLocSyntax.class,
                AtomDscGuiHideSyntax.class,
                AtomModelSyntax.class,
                AtomImgProcessCancelSyntax.class,
            };

    /**
     * Set form of PROPERTY_CLASSES, so childAdded can test membership by exact class without
     * scanning the array.
     */
    private static final HashSet<Class> PROPERTY_CLASSES_MAP = new HashSet<Class>();

    private ModelFontSyntaxManagement mFontManagement = new ModelFontSyntaxManagement(this); 

    static {
        // Fills the set once, when the class is loaded.
        for (int i = 0; i < PROPERTY_CLASSES.length; i++) {
            PROPERTY_CLASSES_MAP.add(PROPERTY_CLASSES[i]);
        }
    }

    /**
     * Builds a model with no parent and no source code, so no document properties are adopted.
     */
    public ModelDialogSyntax()
    {
        this(null, null);
    }

    public ModelDialogSyntax(ISyntaxElement parent, ISourceCode sourceCode)
    {
        super(parent, sourceCode);
        // When created under a document, any property nodes the document already holds for the
        // listed classes become children of this model.
        if (parent != null && parent instanceof MTextDocumentSyntax) {
            for (Class propertyClass : PROPERTY_CLASSES) {
                ISyntaxElement element = ((MTextDocumentSyntax)parent).findProperty(propertyClass);
                if (element != null) {
                    addChild(element);
                }
            }
        }
    }
    
    /**
     * Working copy of the field-type list that setFieldTypes uses to track which existing entries
     * no incoming definition has matched.
     */
    @SuppressWarnings("serial")
	class FieldTypeList extends ArrayList<AtomFieldTypeSyntax> {
    	FieldTypeList(Collection<? extends AtomFieldTypeSyntax> c) {
    		super(c);
    	}
    	
    	/**
    	 * Matches names case-sensitively and returns the first matching index, or -1.
    	 */
    	public int find(FieldTypeDefinition o) {
    		// A null field name would throw NullPointerException at the equals call below.
    		String fieldName = o.getFieldName();
    		for (int i = 0; i < size(); i++) {
    			AtomFieldTypeSyntax element = get(i);
    			if (fieldName.equals(element.getName())) {
    				return i;
    			}
    		}
    		return -1;
    	}
    }

    private static class FindLastResult
    {
        private AtomMTextSyntax mLastElement;
        private int mLineNumber = -1;

        public AtomMTextSyntax getLastElement()
        {
            return mLastElement;
        }
        
        public int getLineNumber()
        {
            return mLineNumber;
        }
        
        public void set(AtomMTextSyntax last, int lineNumber)
        {
            mLastElement = last;
            mLineNumber = lineNumber;
        }
    }
    
    private void findLast(ISyntaxElement root, Class clazz, FindLastResult result)
    {
        if (root instanceof AtomMTextSyntax && clazz.isInstance(root)) {
            ISourceCodeLine[] lines = root.getLines(false);
            if (lines.length > 0) {
                int idx = root.getSourceCode().indexOf(lines[0]);
                if (idx > result.getLineNumber()) {
                    result.set((AtomMTextSyntax)root, idx);
                }
            }
        }
        int cnt = root.getChildCount();
        for (int i = 0; i < cnt; i++) {
            findLast(root.getChild(i), clazz, result);
        }
    }
    
    /**
     * Makes sure a max command and an etx command exist. A missing max starts at variable 0 and is
     * positioned after a sort. A missing etx goes right after the last image command in source
     * order, or at the default insertion point when there is no image command.
     */
    private void ensureAlwaysRequiredProperties()
    {
        if (!mUpdatingAlwaysRequiredProperties) {
            mUpdatingAlwaysRequiredProperties = true;
            try {
                AtomMaxSyntax max = (AtomMaxSyntax)findProperty(AtomMaxSyntax.class);
                if (max == null) {
                    max = new AtomMaxSyntax(this, getSnippet(), VariableName.newVariableName(0));
                    sort();
                    checkFirstPositionAndUpdate(max);
                }
        
                AtomEtxSyntax etx = (AtomEtxSyntax)findProperty(AtomEtxSyntax.class);
                if (etx == null) {
                    etx = new AtomEtxSyntax(this, getSnippet());
                    FindLastResult last = new FindLastResult();
                    // The search starts at this model, so only image commands inside this dialog
                    // decide where etx goes.
                    findLast(this, AbstractImgSyntax.class, last);
                    if (last.getLastElement() != null) {
                        etx.setInsertAt(InsertionPoint.AFTER_TAG);
                        etx.setInsertionTag(last.getLastElement().getTag());
                    }
                    etx.updateSnippet(true);
                }
            }
            finally {
                // Clears the guard even when creation throws, so later calls are not blocked for
                // good.
                mUpdatingAlwaysRequiredProperties = false;
            }
        } 
    }
    
    /**
     * ensureAlwaysRequiredProperties runs first so that an etx node normally exists, and the new
     * eck command is written right after the etx tag. Nothing happens when an eck command is
     * already present.
     */
    public void insertEckCommand() 
    {
        ensureAlwaysRequiredProperties();
        AtomEckSyntax eck = (AtomEckSyntax)findProperty(AtomEckSyntax.class);
        if (eck == null) {
            eck = new AtomEckSyntax(this, getSnippet());
            eck.setInsertAt(InsertionPoint.AFTER_TAG);
            AtomEtxSyntax etx = (AtomEtxSyntax)findProperty(AtomEtxSyntax.class);
            eck.setInsertionTag(etx.getTag());
            eck.updateSnippet(true);
        }
    }
    
    /**
     * Repositions the first atom in the tree before the command writes its own snippet, so a new
     * command is not inserted ahead of the model header lines.
     */
    private void checkFirstPositionAndUpdate(AtomMTextSyntax command)
    {
        checkFirstCommandPosition();
        command.updateSnippet(true);
    }
    
    public VariableName getMaxVariable()
    {
        AtomMaxSyntax max = (AtomMaxSyntax)findProperty(AtomMaxSyntax.class);
        return max == null ? null : max.getMaxVariable();
    }

    /**
     * Setting the max variable also drops any loc command, so the two are never left together
     * after this call.
     */
    public void setMaxVariable(VariableName variable)
    {
        AtomMaxSyntax max = (AtomMaxSyntax)findProperty(AtomMaxSyntax.class);
        if (max == null) {
            checkFirstPositionAndUpdate(new AtomMaxSyntax(this, getSnippet(), variable));
        }
        else {
            max.setMaxVariable(variable);
        }
        AtomLocSyntax loc = (AtomLocSyntax)findProperty(AtomLocSyntax.class);
        if (loc != null) {
            remove(loc, true);
        }
    }
    
    /**
     * Defaults to true when the model has no default-order command.
     */
    public boolean isDefaultOrder()
    {
        AtomImgDefaultOrderSyntax value = (AtomImgDefaultOrderSyntax)findProperty(AtomImgDefaultOrderSyntax.class);
        if (value == null) {
            return true;
        }
        return value.isDefaultOrder();
    }
    
    public void setDefaultOrder(boolean defaultOrder)
    {
        AtomImgDefaultOrderSyntax value = (AtomImgDefaultOrderSyntax)findProperty(AtomImgDefaultOrderSyntax.class);
        if (value == null) {
            checkFirstPositionAndUpdate(new AtomImgDefaultOrderSyntax(this, getSnippet(), defaultOrder));
        }
        else {
            value.setDefaultOrder(defaultOrder);
        }
    }
    
    /**
     * Tri-state: null means the command is absent, not false.
     */
    public Boolean isProcessCancel()
    {
        AtomImgProcessCancelSyntax value = (AtomImgProcessCancelSyntax)findProperty(AtomImgProcessCancelSyntax.class);
        if (value == null) {
            return null;
        }
        return value.getProcessCancel();
    }
    
    /**
     * null removes the command and a non-null value creates or updates it; the three cases are
     * kept apart so that false is stored explicitly.
     */
    public void setProcessCancel(Boolean processCancel)
    {
        AtomImgProcessCancelSyntax value = (AtomImgProcessCancelSyntax)findProperty(AtomImgProcessCancelSyntax.class);
        if (value == null) {
            if (processCancel != null) {
                checkFirstPositionAndUpdate(new AtomImgProcessCancelSyntax(this, getSnippet(), processCancel));
            }
        }
        else {
            if (processCancel == null) {
                // Removal goes through the node's own parent rather than through this model.
                value.getParent().remove(value, true);
            }
            else {
                value.setProcessCancel(processCancel);
            }
        }
    }
    
    /**
     * Only the presence of the ngt command counts; it carries no value.
     */
    public boolean isResolveProhibited()
    {
        if (findProperty(AtomNgtSyntax.class) != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns null both for a class never registered and for one cleared by a setter or
     * childRemoved.
     */
    protected ISyntaxElement findProperty(Class clazz)
    {
        return mProperties.get(clazz);
    }
    
    /**
     * true adds an ngt command if none exists and false removes it; repeating the same value
     * changes nothing.
     */
    public void setResolveProhibited(boolean value)
    {
        AtomNgtSyntax resolveProhibited = (AtomNgtSyntax)findProperty(AtomNgtSyntax.class);
        if (!value) {
            if (resolveProhibited != null) {
                remove(resolveProhibited, true);
                // Leaves the key mapped to null, which findProperty reports the same way as a
                // missing key.
                mProperties.put(AtomNgtSyntax.class, null);
            }
        }
        else if (resolveProhibited == null) {
            checkFirstPositionAndUpdate(new AtomNgtSyntax(this, getSnippet()));
        }
    }
    
    public boolean isDeleteProhibited()
    {
        if (findProperty(AtomNdlSyntax.class) != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Same add-or-remove pattern as setResolveProhibited, applied to the ndl command.
     */
    public void setDeleteProhibited(boolean value)
    {
        AtomNdlSyntax deleteProhibited = (AtomNdlSyntax)findProperty(AtomNdlSyntax.class);
        if (!value) {
            if (deleteProhibited != null) {
                remove(deleteProhibited, true);
                mProperties.put(AtomNdlSyntax.class, null);
            }
        }
        else if (deleteProhibited == null) {
            checkFirstPositionAndUpdate(new AtomNdlSyntax(this, getSnippet()));
        }
    }
    
    /**
     * A null or empty message removes the command, matching getMessage, which returns an empty
     * string when no command exists.
     */
    public void setMessage(String message)
    {
        AtomImgMessageSyntax msg = (AtomImgMessageSyntax)findProperty(AtomImgMessageSyntax.class);
        if (message == null || message.length() == 0) {
            if (msg != null) {
                remove(msg, true);
                mProperties.put(AtomImgMessageSyntax.class, null);
            }
        }
        else {
            if (msg == null) {
                checkFirstPositionAndUpdate(new AtomImgMessageSyntax(this, getSnippet(), message, null));
            }
            else {
                msg.setMessage(message);
            }
        }
    }
    
    public String getMessage()
    {
        AtomImgMessageSyntax msg = (AtomImgMessageSyntax)findProperty(AtomImgMessageSyntax.class);
        return msg == null ? "" : msg.getMessage();
    }
    
    /**
     * A null variable removes the focus command; otherwise its variable is created or replaced.
     */
    public void setFocusVariable(VariableName var)
    {
        AtomImgFocusVariableSyntax prev = (AtomImgFocusVariableSyntax)findProperty(AtomImgFocusVariableSyntax.class);
        if (var == null) {
            if (prev != null) {
                remove(prev, true);
                mProperties.put(AtomImgFocusVariableSyntax.class, null);
            }
        }
        else {
            if (prev == null) {
                checkFirstPositionAndUpdate(new AtomImgFocusVariableSyntax(this, getSnippet(), var));
            }
            else {
                prev.setVariableName(var);
            }
        }
    }

    public VariableName getFocusVariable()
    {
        AtomImgFocusVariableSyntax var = (AtomImgFocusVariableSyntax)findProperty(AtomImgFocusVariableSyntax.class);
        return var == null ? null : var.getVariableName();
    }
    
    /**
     * Has no effect until a background image exists; the position is stored on that command only.
     */
    public void setBackgroungImagePosition(ImagePosition imgPos)
    {
        AtomImgBackgroundImageSyntax background = (AtomImgBackgroundImageSyntax)findProperty(AtomImgBackgroundImageSyntax.class);
        if (background != null) {
            background.setImagePosition(imgPos);
        }
    }
    
    public ImagePosition getBackgroundImagePosition()
    {
        AtomImgBackgroundImageSyntax background = (AtomImgBackgroundImageSyntax)findProperty(AtomImgBackgroundImageSyntax.class);
        return background == null ? null : background.getImagePosition();        
    }
    
    /**
     * A null or empty file name removes the background image command; a new one starts with
     * ImagePosition.CENTERED, which setBackgroungImagePosition can change afterwards.
     */
    public void setBackgroundImageFileName(String file)
    {
        AtomImgBackgroundImageSyntax background = (AtomImgBackgroundImageSyntax)findProperty(AtomImgBackgroundImageSyntax.class);
        if (file == null || file.length() == 0) {
            if (background != null) {
                remove(background, true);
                mProperties.put(AtomImgBackgroundImageSyntax.class, null);
            }
        }
        else {
            if (background == null) {
                checkFirstPositionAndUpdate(new AtomImgBackgroundImageSyntax(this, getSnippet(), file, ImagePosition.CENTERED));
            }
            else {
                background.setImageFileName(file);
            }
        }

    }
    
    public String getBackgoundImageFileName()
    {
        AtomImgBackgroundImageSyntax background = (AtomImgBackgroundImageSyntax)findProperty(AtomImgBackgroundImageSyntax.class);
        return background == null ? null : background.getImageFileName();        
    }
    
    /**
     * A null color removes the background color command; otherwise it is created or recolored.
     */
    public void setBackgroundColor(Color color)
    {
        AtomImgBackgroundColorSyntax background = (AtomImgBackgroundColorSyntax)findProperty(AtomImgBackgroundColorSyntax.class);
        if (color == null) {
            if (background != null) {
                remove(background, true);
                mProperties.put(AtomImgBackgroundColorSyntax.class, null);
            }
        }
        else {
            if (background == null) {
                checkFirstPositionAndUpdate(new AtomImgBackgroundColorSyntax(this, getSnippet(), color));
            }
            else {
                background.setColor(color);
            }
        }
    }
    
    public Color getBackgoundColor()
    {
        AtomImgBackgroundColorSyntax background = (AtomImgBackgroundColorSyntax)findProperty(AtomImgBackgroundColorSyntax.class);
        return background == null ? null : background.getColor();        
    }
    
    /**
     * Registers each new child: a property class replaces any earlier node of that exact class,
     * and field-type commands are appended to the list. Outside loading, adding a dialog item or
     * image command makes sure the required max and etx commands exist.
     */
    @Override
    public void childAdded(ISyntaxElement command)
    {
        super.childAdded(command);
        Class clazz = command.getClass();
        if (PROPERTY_CLASSES_MAP.contains(clazz)) {
            ISyntaxElement previous = findProperty(clazz);
            if (previous != null) {
                // The old node is removed before the new one is stored; if this removal reaches
                // childRemoved, the class key is cleared there, and putting afterwards keeps the
                // new entry registered.
                remove(previous, true);                
            }
            mProperties.put(clazz, command);
        }
        else if (command instanceof AtomFieldTypeSyntax) {
            mFieldTypes.add((AtomFieldTypeSyntax) command);
        }
        transferSnippet(command);
        // Skipped while loading, so parsing an existing source never inserts commands of its own.
        if (!isLoading() && (command instanceof IDialogItem || command instanceof AbstractImgSyntax)) {
            ensureAlwaysRequiredProperties();
        }
    }

    /**
     * Gives a clone its own empty property map, field-type list and font management bound to the
     * clone, so it shares no bookkeeping with the node it was copied from.
     */
    @Override
    protected void cloned() {
    	super.cloned();
        mProperties = new HashMap<Class, ISyntaxElement>();
        mFontManagement = new ModelFontSyntaxManagement(this); 
        mFieldTypes = new ArrayList<AtomFieldTypeSyntax>();
    }

	/**
	 * Any removed child clears the map entry for its class, which has no effect for classes that
	 * were never registered. Fonts and field types are matched by exact class, not by subclass.
	 */
	@Override
    protected void childRemoved(ISyntaxElement command)
    {
        super.childRemoved(command);
        Class clazz = command.getClass();
        mProperties.remove(clazz);
        if (AtomImgFontSyntax.class.equals(clazz)) {
        	mFontManagement.fontRemoved(command);
        }
        else if (AtomFieldTypeSyntax.class.equals(clazz)) {
        	mFieldTypes.remove(command);
        }

    }
    
    /**
     * Marks every variable number a dialog field occupies, from its target variable over its
     * target variable count, plus number 0, and returns the lowest unmarked number. Example: a
     * field at 1 covering 2 variables and one at 4 covering 1 mark 0, 1, 2 and 4, so 3 is
     * returned. Numbers of 89 or more are never marked, so the result is at most 89.
     */
    public VariableName getUnusedVariable()
    {
        int max = 89;
        BitSet used = new BitSet(max + 1);
        used.set(0);
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            ISyntaxElement element = getChild(i);
            if (element instanceof IMTextDialogField) {
                IMTextDialogField field = (IMTextDialogField)element;
                VariableName var = field.getTargetVariable();
                int varNr = var.getNumericName();
                // Fields whose target variable number is 0 or negative mark nothing.
                if (varNr > 0) {
                    for (int j = 0; j < field.getTargetVariableCount(); j++) {
                        if (j + varNr < max) {
                            used.set(j + varNr);
                        }
                    }
                }
            }
        }
        int empty = used.nextClearBit(0);
        return VariableName.newVariableName(empty); 
    }
    
    /**
     * Compares only each field's first target variable, so a variable covered further on by a
     * multi-variable field is not reported as used.
     */
    public boolean isVariableUsed(VariableName variable)
    {
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            ISyntaxElement element = getChild(i);
            if (element instanceof IMTextDialogField) {
                IMTextDialogField field = (IMTextDialogField)element;
                VariableName var = field.getTargetVariable();
                if (var.equals(variable)) {
                    return true;
                }
            }
        }
        return false;
    }
        
    /**
     * The three getFontIndex overloads and the font getters below all delegate to the font
     * management object shared with assignCheckings and putFont.
     */
    public int getFontIndex(DialogFont font, int fontIndex) 
    {
    	return mFontManagement.getFontIndex(font, fontIndex);
    }

    public int getFontIndex(Color color, int fontIndex) 
    {
    	return mFontManagement.getFontIndex(color, fontIndex);
    }
    
    public int getFontIndex(Color color, DialogFont font) 
    {
    	return mFontManagement.getFontIndex(color, font);
    }
            
    public void clearUnusedFonts() 
    {
    	mFontManagement.clearUnusedFonts(null);
    }
    
    public DialogFont getFontData(int fontIndex) {
    	return mFontManagement.getFontData(fontIndex);
    }
    
    public Color getColor(int fontIndex) {
    	return mFontManagement.getColor(fontIndex);
    }

    /**
     * One pass sorts the direct children into check, initial value, description and set commands,
     * indexes edit fields by target variable, and registers font commands by their index. Each
     * collected command is then reparented to the edit field with the same variable. Commands
     * without a matching field keep their parent. When two fields share a variable, the later
     * child wins the map slot.
     */
    public void assignCheckings()
    {
        int cnt = getChildCount();
        ArrayList<AtomChkSyntax> checkings = new ArrayList<AtomChkSyntax>();
        ArrayList<AtomInitialFieldValueSyntax> defaultValues = new ArrayList<AtomInitialFieldValueSyntax>();
        ArrayList<AtomFieldDescriptionSyntax> fieldDescriptions = new ArrayList<AtomFieldDescriptionSyntax>();
        ArrayList<AtomSetSyntax> globalVariableSetCommands = new ArrayList<AtomSetSyntax>();
        HashMap<VariableName, AbstractEditFieldSyntax> fields = new HashMap<VariableName, AbstractEditFieldSyntax>();
        for (int i = 0; i < cnt; i++) {
            ISyntaxElement c = getChild(i);
            if (c instanceof AtomChkSyntax) {
                checkings.add((AtomChkSyntax)c);
            }
            else if (c instanceof AbstractEditFieldSyntax) {
                AbstractEditFieldSyntax img = (AbstractEditFieldSyntax)c;
                fields.put(img.getTargetVariable(), img);
            }
            else if (c instanceof AtomInitialFieldValueSyntax) {
                defaultValues.add((AtomInitialFieldValueSyntax)c);
            }
            else if (c instanceof AtomFieldDescriptionSyntax) {
                fieldDescriptions.add((AtomFieldDescriptionSyntax)c);
            }
            else if (c instanceof AtomSetSyntax) {
                globalVariableSetCommands.add((AtomSetSyntax)c);
            }
            else if (c instanceof AtomImgFontSyntax) {
            	AtomImgFontSyntax font = (AtomImgFontSyntax)c;
            	mFontManagement.putFont(font.getFontIndex(), font);
            }
        }
        int checkCount = checkings.size();
        for (int i = 0; i < checkCount; i++) {
            AtomChkSyntax chk = checkings.get(i);
            AbstractEditFieldSyntax img = fields.get(chk.getVariable());
            if (img != null) {
                chk.setParent(img);
            }
        }
        int defaultValueCount = defaultValues.size();
        for (int i = 0; i < defaultValueCount; i++) {
            AtomInitialFieldValueSyntax defVal = defaultValues.get(i);
            AbstractEditFieldSyntax img = fields.get(defVal.getVariableName());
            if (img != null) {
                defVal.setParent(img);
            }
        }
        int fieldDecriptionCount = fieldDescriptions.size();
        for (int i = 0; i < fieldDecriptionCount; i++) {
            AtomFieldDescriptionSyntax descr = fieldDescriptions.get(i);
            AbstractEditFieldSyntax img = fields.get(descr.getVariableName());
            if (img != null) {
                descr.setParent(img);
            }
        }
        int globalVariableSetCommandCount = globalVariableSetCommands.size();
        for (int i = 0; i < globalVariableSetCommandCount; i++) {
            AtomSetSyntax globalVariableSetCommand = globalVariableSetCommands.get(i);
            // A set command is matched by turning its expression into a variable name, and it is
            // attached only to a field that has no global variable yet.
            AbstractEditFieldSyntax img = fields.get(VariableName.newVariableName(globalVariableSetCommand.getExpression(), ""));
            if (img != null && img.getGlobalVariable() == null) {
                globalVariableSetCommand.setParent(img);
            }
        }
    }
    
    /**
     * Collects the first target variable of each dialog field in ascending natural order;
     * duplicates stay in the list.
     */
    public List<VariableName> getUsedVariables()
    {
        List<VariableName> result = new ArrayList<VariableName>();
        int cnt = getChildCount();
        for (int i = 0; i < cnt; i++) {
            ISyntaxElement element = getChild(i);
            if (element instanceof IMTextDialogField) {
                IMTextDialogField field = (IMTextDialogField)element;
                VariableName var = field.getTargetVariable();
                result.add(var);
            }
        }
        Collections.sort(result);
        return result;
    }

    public VariableName getInitialCursorPosition()
    {
        AtomDscCurSyntax cur = (AtomDscCurSyntax)findProperty(AtomDscCurSyntax.class);
        return cur == null ? null : cur.getVariable();
    }
    
    /**
     * null removes the cur command; otherwise it is created or pointed at the new variable.
     */
    public void setInitialCursorPosition(VariableName value)
    {
        AtomDscCurSyntax cur = (AtomDscCurSyntax)findProperty(AtomDscCurSyntax.class);
        if (value == null) {
            if (cur != null) {
                remove(cur, true);
            }
        }
        else {
            if (cur == null) {
                checkFirstPositionAndUpdate(new AtomDscCurSyntax(this, getSnippet(), value));
            }
            else {
                cur.setVariable(value);
            }
        }
    }
    
    public String getModelLineDescription()
    {
        AtomDscDpySyntax dpy = (AtomDscDpySyntax)findProperty(AtomDscDpySyntax.class);
        return dpy == null ? null : dpy.getDescription();
    }
    
    /**
     * Only null removes the description; an empty string is stored as a value.
     */
    public void setModelLineDescription(String value)
    {
        AtomDscDpySyntax dpy = (AtomDscDpySyntax)findProperty(AtomDscDpySyntax.class);
        if (value == null) {
            if (dpy != null) {
                remove(dpy, true);
                mProperties.put(AtomDscDpySyntax.class, null);
            }
        }
        else {
            if (dpy == null) {
                checkFirstPositionAndUpdate(new AtomDscDpySyntax(this, getSnippet(), value));
            }
            else {
                dpy.setDescription(value);
            }
        }
    }
    
    public Color getModelInfoColor()
    {
        AtomDscGuiModelInfoColorSyntax color = (AtomDscGuiModelInfoColorSyntax)findProperty(AtomDscGuiModelInfoColorSyntax.class);
        return color == null ? null : color.getColor();
    }
    
    /**
     * A null color removes the model info color command; otherwise it is created or updated.
     */
    public void setModelInfoColor(Color value)
    {
        AtomDscGuiModelInfoColorSyntax color = (AtomDscGuiModelInfoColorSyntax)findProperty(AtomDscGuiModelInfoColorSyntax.class);
        if (value == null) {
            if (color != null) {
                remove(color, true);
                mProperties.put(AtomDscGuiModelInfoColorSyntax.class, null);
            }
        }
        else {
            if (color == null) {
                checkFirstPositionAndUpdate(new AtomDscGuiModelInfoColorSyntax(this, getSnippet(), value));
            }
            else {
                color.setColor(value);
            }
        }
    }
    
    public String getModelInfoIcon()
    {
        AtomDscGuiModelInfoIconSyntax icon = (AtomDscGuiModelInfoIconSyntax)findProperty(AtomDscGuiModelInfoIconSyntax.class);
        return icon == null ? null : icon.getIconName();
    }
    
    /**
     * A null icon name removes the icon command; an empty name is kept as a value.
     */
    public void setModelInfoIcon(String iconName)
    {
        AtomDscGuiModelInfoIconSyntax icon = (AtomDscGuiModelInfoIconSyntax)findProperty(AtomDscGuiModelInfoIconSyntax.class);
        if (iconName == null) {
            if (icon != null) {
                remove(icon, true);
                mProperties.put(AtomDscGuiModelInfoIconSyntax.class, null);
            }
        }
        else {
            if (icon == null) {
                checkFirstPositionAndUpdate(new AtomDscGuiModelInfoIconSyntax(this, getSnippet(), iconName));
            }
            else {
                icon.setIconName(iconName);
            }
        }
    }
    
    public String getModelInfoShortcut()
    {
        AtomDscGuiModelInfoShortcutSyntax infoShortcut = (AtomDscGuiModelInfoShortcutSyntax)findProperty(AtomDscGuiModelInfoShortcutSyntax.class);
        return infoShortcut == null ? null : infoShortcut.getShortcut();
    }
    
    /**
     * A null shortcut removes the command, and otherwise it is created or updated.
     */
    public void setModelInfoShortcut(String shortcut)
    {
        AtomDscGuiModelInfoShortcutSyntax infoShortcut = (AtomDscGuiModelInfoShortcutSyntax)findProperty(AtomDscGuiModelInfoShortcutSyntax.class);
		if (infoShortcut != null) {
			if (shortcut == null) {
				remove(infoShortcut, true);
			} 
			else {
				infoShortcut.setShortcut(shortcut);
			}
		} 
		else if (shortcut != null) {
			checkFirstPositionAndUpdate(new AtomDscGuiModelInfoShortcutSyntax(this, getSnippet(), shortcut));
		}
    }

    /**
     * Before the base update, repositions the first command and raises the max variable so it
     * covers every used variable. Example: with 5 as the first unused number and max at 2, max
     * becomes 4; a max of 6 is left as it is. A missing max is treated as 0.
     */
    @Override
    public void update(HashMap context)
    {
        checkFirstCommandPosition();
        VariableName firstNotUsed = getUnusedVariable();
        VariableName maxVar = getMaxVariable();
        if (maxVar == null) {
            maxVar = VariableName.newVariableName(0);
        }
        if (maxVar.getNumericName() < firstNotUsed.getNumericName() - 1) {
            setMaxVariable(VariableName.newVariableName(firstNotUsed.getNumericName() - 1));
        }
        super.update(context);
    }
    
    /**
     * Acts only when the first atom in the tree has no snippet yet, meaning it is not in the
     * source. It goes before the first line that is neither MODEL nor DSC. If every line is MODEL
     * or DSC, it goes after the first MODEL line or, failing that, after the last DSC line. With
     * empty source nothing is set.
     */
    private void checkFirstCommandPosition()
    {
        AtomMTextSyntax first = findFirstAtom(this);
        ISourceCode source = getSourceCode();
        if (source == null || first == null || first.getSnippet().size() != 0) {
            return;
        }
        int size = source.size();
        boolean found = false;
        for (int i = 0; i < size; i++) {
            ISourceCodeLine line = source.get(i);
            String text = line.getText();
            MTextCommand cmd = MTextCommand.getCommand(text);
            if (!MTextCommand.MODEL.equals(cmd) && !MTextCommand.DSC.equals(cmd)) {
                first.setInsertAt(InsertionPoint.BEFORE_SOURCE_LINE);
                first.setInsertionTag(line);
                found = true;
                break;
            }
        }
        if (!found) {
            for (int i = 0; i < size; i++) {
                ISourceCodeLine line = source.get(i);
                String text = line.getText();
                MTextCommand cmd = MTextCommand.getCommand(text);
                if (MTextCommand.DSC.equals(cmd)) {
                    first.setInsertAt(InsertionPoint.AFTER_SOURCE_LINE);
                    first.setInsertionTag(line);
                }
                if (MTextCommand.MODEL.equals(cmd)) {
                    first.setInsertAt(InsertionPoint.AFTER_SOURCE_LINE);
                    first.setInsertionTag(line);
                    break;
                }
            }
        }
    }
    
    /**
     * Follows only the chain of first children, so it returns null if that path ends in a node
     * that is not an atom, even when atoms exist elsewhere.
     */
    private AtomMTextSyntax findFirstAtom(ISyntaxElement e)
    {
        if (e instanceof AtomMTextSyntax) {
            return (AtomMTextSyntax)e;
        }
        if (e.getChildCount() > 0) {
            return findFirstAtom(e.getChild(0));
        }
        return null;
    }
    
    /**
     * After the base sort, the last etx is moved to the position of the last field if it sits
     * before it, and eck is moved to the final index. Example: fields at 2 and 5 with etx at 3
     * move etx to 5; etx at 6 stays where it is.
     */
    @Override
    public void sort()
    {
        super.sort();
        int cnt = getChildCount();
        int lastImg = -1;
        int etx = -1;
        for (int i = 0; i < cnt; i++) {
            ISyntaxElement e = getChild(i);
            if (e instanceof AbstractFieldSyntax) {
                lastImg = i;
            }
            else if (e instanceof AtomEtxSyntax) {
                etx = i;
            }
        }
        if (etx < lastImg && etx > -1) {
            moveChild(etx, lastImg);
        }
        AtomEckSyntax eck = (AtomEckSyntax)findProperty(AtomEckSyntax.class);
        if (eck != null && cnt > 0) {
            int index = indexOf(eck);
            if (index != -1 && index < cnt - 1) {
                moveChild(index, cnt - 1);                
            }
        }
    }
    
    /**
     * Builds fresh definition objects from the field-type list, in list order; later changes to
     * the array do not touch the syntax tree.
     */
    public FieldTypeDefinition[] getFieldTypes()
    {
        FieldTypeDefinition[] result = new FieldTypeDefinition[mFieldTypes.size()];
        for (int i = 0; i < result.length; i++) {
            AtomFieldTypeSyntax next = mFieldTypes.get(i);
            
            result[i] = new FieldTypeDefinition();
            result[i].setFieldName(next.getName());
            result[i].setAllowRead(next.getAllowRead());
            result[i].setAllowWrite(next.getAllowWrite());
            result[i].setDenyRead(next.getDenyRead());
            result[i].setDenyWrite(next.getDenyWrite());
        }
        
        return result;
    }
    
    /**
     * Makes the field types match the given array. Each definition is created or updated, and
     * existing types whose name no definition matched are removed afterwards. Example: existing A
     * and B with values B and C update B, add C and remove A.
     */
    public void setFieldTypes(FieldTypeDefinition[] values)
    {
    	FieldTypeList processedList = new FieldTypeList(mFieldTypes);
    	for (int i = 0; i < values.length; i++) {
    		FieldTypeDefinition ftd = values[i];
    		
    		// A repeated name in the values matches nothing the second time because the first
    		// match was already taken out of the working list.
    		int index = processedList.find(ftd);
    		if (index >= 0) {
    			processedList.remove(index);
    		}
    		
    		setFieldType(ftd);
    	}
    	
    	// remove remaining field types
    	for (AtomFieldTypeSyntax afts : processedList) {
    		removeFieldType(afts.getName());
    	}
    }
    
    /**
     * Updates every entry with a matching name, since the loop does not stop at the first match,
     * and creates a new command only when none matched.
     */
    public void setFieldType(FieldTypeDefinition value)
    {
        boolean found = false;
        for (int i = 0; i < mFieldTypes.size(); i++) {
            AtomFieldTypeSyntax next = mFieldTypes.get(i);
            
            if (next.getName().equals(value.getFieldName())) {
                next.setAllowRead(new StringValues(value.getAllowRead()));
                next.setAllowWrite(new StringValues(value.getAllowWrite()));
                next.setDenyRead(new StringValues(value.getDenyRead()));
                next.setDenyWrite(new StringValues(value.getDenyWrite()));
                found = true;
            }
        }
        
        if (!found) {
            checkFirstPositionAndUpdate(
                            new AtomFieldTypeSyntax(
                                            this, getSnippet(), 
                                            value.getFieldName(), 
                                            new StringValues(value.getAllowRead()), 
                                            new StringValues(value.getAllowWrite()), 
                                            new StringValues(value.getDenyRead()), 
                                            new StringValues(value.getDenyWrite())));
        }
    }
    
    /**
     * Removes only the first field type with the given name; an unknown name does nothing.
     */
    public void removeFieldType(String name)
    {
        for (int i = 0; i < mFieldTypes.size(); i++) {
            AtomFieldTypeSyntax next = mFieldTypes.get(i);
            
            if (next.getName().equals(name)) {
                next.getParent().remove(next, true);   
                break;
            }
        }
    }

    /**
     * The index follows the order of the field-type list, and an index out of range throws
     * IndexOutOfBoundsException.
     */
    public void removeFieldType(int index)
    {
		AtomFieldTypeSyntax fld = mFieldTypes.get(index);
		fld.getParent().remove(fld, true);
    }

    /**
     * Only the presence of the hide command counts.
     */
    public boolean isHiddenInDocumentStructure()
    {
        if (findProperty(AtomDscGuiHideSyntax.class) != null) {
            return true;
        }
        return false;
    }
    
    /**
     * true adds the hide command if it is missing, and false removes it if present.
     */
    public void setHiddenInDocumentStructure(boolean value)
    {
        AtomDscGuiHideSyntax hidden = (AtomDscGuiHideSyntax)findProperty(AtomDscGuiHideSyntax.class);
        if (!value) {
            if (hidden != null) {
                remove(hidden, true);
                mProperties.put(AtomDscGuiHideSyntax.class, null);
            }
        }
        else if (hidden == null) {
            checkFirstPositionAndUpdate(new AtomDscGuiHideSyntax(this, getSnippet()));
        }
    }
    
	/**
	 * Registers a font command under its index in the same way assignCheckings does for font
	 * children.
	 */
	public void putFont(int fontIndex, AtomImgFontSyntax fontSyntax) 
	{
		mFontManagement.putFont(fontIndex, fontSyntax);
	}
	
}
