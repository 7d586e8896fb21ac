/*
 * Represents the root of a parsed M-Text document's source tree and keeps document-level settings
 * such as deletion and resolve flags, model title, singleton type, info icon, colour, shortcut and
 * description. It indexes single-instance property children by their exact class, plus the
 * description and "uses" children, and keeps these indexes current through the childAdded and
 * childRemoved callbacks. Most accessors first look for a ModelDialogSyntax child and, when one
 * exists, read or write the setting there. Otherwise they read the root's own property atom, or
 * create it through addPropertyElement, or remove it. As the tree root it also holds a nesting
 * loading counter, a full-update flag and the property change listeners.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.source.IRootSyntaxElement;
import de.dorrevia.mtext.util.source.ISourceCode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.ISyntaxPropertyChangeListener;
import de.dorrevia.mtext.util.source.InsertionPoint;
import de.dorrevia.mtext.util.source.SyntaxPropertyChangeEvent;

import java.util.HashMap;
import java.util.HashSet;

public class MTextDocumentSyntax extends ComplexMTextSyntax implements IRootSyntaxElement
    {
    /**
     * Classes whose instances act as single-instance properties of the root: when a second element
     * of one of these classes is added, childAdded removes the earlier one. AtomGetSyntax is not
     * listed and is indexed separately without replacement, and the description atom is tracked by
     * its own field.
     */
    private static final Class<?>[] PROPERTY_CLASSES = {
        AtomNdlSyntax.class,
        AtomNgtSyntax.class,
        AtomDscDpySyntax.class,
        AtomDscGuiModelInfoColorSyntax.class,
        AtomDscGuiModelInfoIconSyntax.class,
        AtomDscGuiModelInfoShortcutSyntax.class,
        AtomDscGuiHideSyntax.class,
        AtomModelSyntax.class,			AtomImgProcessCancelSyntax.class
        };

	/**
	 * Filled from PROPERTY_CLASSES in the static block for constant-time lookup; childAdded tests
	 * command.getClass() against it, so only exact classes match, not subclasses.
	 */
	private static final HashSet<Class<?>> PROPERTY_CLASSES_MAP = new HashSet<>();

	/**
	 * Maps an exact element class to the property child currently registered for it; written in
	 * childAdded, entries dropped in childRemoved by the removed child's class.
	 */
	private HashMap<Class<?>, ISyntaxElement> mProperties = new HashMap<Class<?>, ISyntaxElement>();

	/**
	 * Listeners notified by firePropertyChangeEvent; being a set, registering the same listener
	 * twice still yields one notification per event, in no defined order.
	 */
	private final HashSet<ISyntaxPropertyChangeListener> mPropertyListeners = new HashSet<ISyntaxPropertyChangeListener>();

	private final DocumentName mDocumentName;

	/**
	 * The first AtomDscSyntax child added, or the one created by setDescription; it is placed at
	 * the top of the source and serves as a fallback anchor in addPropertyElement.
	 */
	private AtomDscSyntax mDescription;

	/**
	 * "Uses" children keyed by a UsesData built from resource name, model path, provider and kind;
	 * childRemoved rebuilds the key from the same four getters to drop the entry.
	 */
	private final HashMap<UsesData, AtomUsesSyntax> mUses = new HashMap<UsesData, AtomUsesSyntax>();

	/**
	 * Nesting counter rather than a flag, so loading stays on until every setLoading(true) is
	 * matched: two true calls and one false leave 1, still loading.
	 */
	private int mLoading;
	/**
	 * True only while executeFullUpdate runs, exposed through isFullUpdate.
	 */
	private boolean mFullUpdate;

	private ModelContextProvider mModelContextProvider;

	static
	    {
	    for (int i = 0; i < PROPERTY_CLASSES.length; i++)
	        PROPERTY_CLASSES_MAP.add(PROPERTY_CLASSES[i]);
	    }

	/**
	 * The parent is null because this element is the root; getRoot returns this instance.
	 */
	public MTextDocumentSyntax(ISourceCode sourceCode, DocumentName documentName)
	    {
	    super(null, sourceCode);
	    mDocumentName = documentName;
	    }

	/**
	 * Scans children in order and returns the first ModelDialogSyntax, or null if there is none;
	 * most accessors call it first to decide where a setting lives, so each call costs a scan of
	 * the children.
	 */
	public ModelDialogSyntax getModelDialog()
	    {
	    ISyntaxElement e;
	    int cnt = getChildCount();
	    for (int i = 0; i < cnt; i++)
	        {
	        e = getChild(i);
	        if (e instanceof ModelDialogSyntax)
	            return (ModelDialogSyntax) e;
	        }
	    return null;
	    }

	public ModelPreviewSyntax getModelPreview()
	    {
	    ISyntaxElement e;
	    int cnt = getChildCount();
	    for (int i = 0; i < cnt; i++)
	        {
	        e = getChild(i);
	        if (e instanceof ModelPreviewSyntax)
	            return (ModelPreviewSyntax) e;
	        }
	    return null;
	    }

	/**
	 * Returns null when no child of exactly this class is registered.
	 */
	protected ISyntaxElement findProperty(Class<?> clazz)
	    {
	    return this.mProperties.get(clazz);
	    }

	/**
	 * With a dialog the flag is the dialog's; otherwise it is expressed by the presence of an
	 * AtomNdlSyntax child, which true adds only if missing and false removes only if present, so
	 * repeated calls change nothing.
	 */
	public void setDeleteProhibited(boolean value)
	    {
	    ModelDialogSyntax dialog;
	    dialog = getModelDialog();
	    if (dialog != null)
	        dialog.setDeleteProhibited(value);
	    else
	        {
	        AtomNdlSyntax deleteProhibited = (AtomNdlSyntax) findProperty(AtomNdlSyntax.class);
	        if (value)
	            {
	            if (deleteProhibited == null)
	                addPropertyElement(new AtomNdlSyntax(this, getSnippet()));
	            }
	        else
	            {
	            if (deleteProhibited != null)
	                remove(deleteProhibited, true);
	            }
	        }
	    }

	public boolean isDeleteProhibited()
	    {
	    ModelDialogSyntax dialog;
	    dialog = getModelDialog();
	    if (dialog != null)
	        return dialog.isDeleteProhibited();
	    // Only the atom's presence is checked; it has no value of its own.
	    if (findProperty(AtomNdlSyntax.class) != null)
	        return true;
	    else
	        return false;
	    }

	/**
	 * Same presence toggle as setDeleteProhibited, using an AtomNgtSyntax child when there is no
	 * dialog.
	 */
	public void setResolveProhibited(boolean value)
	    {
	    ModelDialogSyntax dialog;
	    dialog = getModelDialog();
	    if (dialog != null)
	        dialog.setResolveProhibited(value);
	    else
	        {
	        AtomNgtSyntax resolveProhibited = (AtomNgtSyntax) findProperty(AtomNgtSyntax.class);
	        if (value)
	            {
	            if (resolveProhibited == null)
	                addPropertyElement(new AtomNgtSyntax(this, getSnippet()));
	            }
	        else
	            {
	            if (resolveProhibited != null)
	                remove(resolveProhibited, true);
	            }
	        }
	    }

	/**
	 * Unlike the other flags this never consults the dialog; only the root's AtomGetSyntax child
	 * counts.
	 */
	public boolean isResolveOnInsert()
	    {
	    if (findProperty(AtomGetSyntax.class) != null)
	        return true;
	    else
	        return false;
	    }

	/**
	 * Toggles the AtomGetSyntax child on the root even when a dialog exists.
	 */
	public void setResolveOnInsert(boolean value)
	    {
	    AtomGetSyntax resolveOnInsert = (AtomGetSyntax) findProperty(AtomGetSyntax.class);
	    if (value)
	        {
	        if (resolveOnInsert == null)
	            addPropertyElement(new AtomGetSyntax(this, getSnippet()));
	        }
	    else
	        {
	        if (resolveOnInsert != null)
	            remove(resolveOnInsert, true);
	        }
	    }

	/**
	 * Title and singleton type share one AtomModelSyntax element, so passing null removes the
	 * whole element and with it any singleton type stored there. In the dialog branch a new
	 * element is added with dialog.addChild, not addPropertyElement, so it gets no explicit
	 * placement.
	 */
	public void setModelTitle(String value)
	    {
	    ModelDialogSyntax dialog;
	    dialog = getModelDialog();
	    if (dialog != null)
	        {
	        AtomModelSyntax property = (AtomModelSyntax) dialog.findProperty(AtomModelSyntax.class);
	        if (value != null)
	            {
	            if (property == null)
	                dialog.addChild(new AtomModelSyntax(this, getSnippet(), null, null, value, false));
	            else
	                property.setTitle(value);
	            }
	        else
	            {
	            if (property != null)
	                dialog.remove(property, true);
	            }
	        }
	    else
	        {
	        AtomModelSyntax property = (AtomModelSyntax) findProperty(AtomModelSyntax.class);
	        if (value != null)
	            {
	            if (property == null)
	                addPropertyElement(new AtomModelSyntax(this, getSnippet(), null, null, value, false));
	            else
	                property.setTitle(value);
	            }
	        else
	            {
	            if (property != null)
	                remove(property, true);
	            }
	        }
	    }

	/**
	 * Reads the model atom from the dialog if one exists, else from the root; null when no such
	 * atom exists.
	 */
	public String getModelTitle()
	    {
	    ModelDialogSyntax dialog;
	    AtomModelSyntax property;
	    dialog = getModelDialog();
	    if (dialog != null)
	        property = (AtomModelSyntax) dialog.findProperty(AtomModelSyntax.class);
	    else
	        property = (AtomModelSyntax) findProperty(AtomModelSyntax.class);
	    if (property != null)
	        return property.getTitle();
	    return null;
	    }

	/**
	 * Mirrors setModelTitle on the same shared element; null removes it, dropping the title as
	 * well.
	 */
	public void setModelSingleton(MTextModelSingletonType value)
	    {
	    ModelDialogSyntax dialog;
	    dialog = getModelDialog();
	    if (dialog != null)
	        {
	        AtomModelSyntax property = (AtomModelSyntax) dialog.findProperty(AtomModelSyntax.class);
	        if (value != null)
	            {
	            if (property == null)
	                dialog.addChild(new AtomModelSyntax(this, getSnippet(), null, value, null, false));
	            else
	                property.setSingletonType(value);
	            }
	        else
	            {
	            if (property != null)
	                dialog.remove(property, true);
	            }
	        }
	    else
	        {
	        AtomModelSyntax property = (AtomModelSyntax) findProperty(AtomModelSyntax.class);
	        if (value != null)
	            {
	            if (property == null)
	                addPropertyElement(new AtomModelSyntax(this, getSnippet(), null, value, null, false));
	            else
	                property.setSingletonType(value);
	            }
	        else
	            {
	            if (property != null)
	                remove(property, true);
	            }
	        }
	    }

	public MTextModelSingletonType getModelSingleton()
	    {
	    ModelDialogSyntax dialog;
	    AtomModelSyntax property;
	    dialog = getModelDialog();
	    if (dialog != null)
	        property = (AtomModelSyntax) dialog.findProperty(AtomModelSyntax.class);
	    else
	        property = (AtomModelSyntax) findProperty(AtomModelSyntax.class);
	    if (property != null)
	        return property.getSingletonType();
	    return null;
	    }

	/**
	 * Empty per StringUtilities.isEmpty removes the root's icon atom; any other value updates the
	 * atom or creates it.
	 */
	public void setModelInfoIcon(String value)
	    {
	    ModelDialogSyntax dialog;
	    dialog = getModelDialog();
	    if (dialog != null)
	        dialog.setModelInfoIcon(value);
	    else
	        {
	        AtomDscGuiModelInfoIconSyntax infoIcon = (AtomDscGuiModelInfoIconSyntax) findProperty(AtomDscGuiModelInfoIconSyntax.class);
	        if (StringUtilities.isEmpty(value))
	            {
	            if (infoIcon != null)
	                remove(infoIcon, true);
	            }
	        else
	            {
	            if (infoIcon == null)
	                addPropertyElement(new AtomDscGuiModelInfoIconSyntax(this, getSnippet(), value));
	            else
	                infoIcon.setIconName(value);
	            }
	        }
	    }

	public String getModelInfoIcon()
	    {
	    ModelDialogSyntax dialog = getModelDialog();
	    if (dialog != null)
	        return dialog.getModelInfoIcon();
	    AtomDscGuiModelInfoIconSyntax icon = (AtomDscGuiModelInfoIconSyntax) findProperty(AtomDscGuiModelInfoIconSyntax.class);
	    return (icon == null) ? null : icon.getIconName();
	    }

	/**
	 * Presence of an AtomNgtSyntax child means true when there is no dialog.
	 */
	public boolean isResolveProhibited()
	    {
	    ModelDialogSyntax dialog;
	    dialog = getModelDialog();
	    if (dialog != null)
	        return dialog.isResolveProhibited();
	    if (findProperty(AtomNgtSyntax.class) != null)
	        return true;
	    else
	        return false;
	    }

	/**
	 * Runs the superclass bookkeeping first and then updates this element's indexes. Only the
	 * first description child is captured and moved to the top of the source; later AtomDscSyntax
	 * children are not tracked.
	 */
	@Override
	public void childAdded(ISyntaxElement command)
	    {
	    super.childAdded(command);
	    if (this.mDescription == null && command instanceof AtomDscSyntax)
	        {
	        this.mDescription = (AtomDscSyntax) command;
	        this.mDescription.setInsertAt(InsertionPoint.SOURCE_TOP);
	        }
	    if (command instanceof AtomUsesSyntax)
	        {
	        AtomUsesSyntax uses = (AtomUsesSyntax) command;
	        this.mUses.put(new UsesData(
	            uses.getModelResourceName(),
	            uses.getModelPath(),
	            uses.getProvider(),
	            uses.getKind()
	        ), uses);
	        }
	    // The old property is removed before the new one is stored because remove triggers
	    // childRemoved, which drops the map entry for this class; putting first would let that
	    // removal erase the new entry.
	    Class<?> clazz = command.getClass();
	    if (PROPERTY_CLASSES_MAP.contains(clazz))
	        {
	        ISyntaxElement previous = findProperty(clazz);
	        if (previous != null)
	            remove(previous, true);
	        this.mProperties.put(clazz, command);
	        }
	    // AtomGetSyntax is stored without removing a previous one, so a second such child replaces
	    // the map entry while the first stays in the tree.
	    if (clazz == AtomGetSyntax.class)
	        this.mProperties.put(clazz, command);
	    }

	@Override
	protected void childRemoved(ISyntaxElement command)
	    {
	    // Drops the index entry for the removed child's class, then clears the description field
	    // or the matching uses entry.
	    super.childRemoved(command);
	    Class<?> clazz = command.getClass();
	    this.mProperties.remove(clazz);
	    // The else-if means a removed description is never checked against the uses map.
	    if (command == this.mDescription)
	        this.mDescription = null;
	    else if (command instanceof AtomUsesSyntax)
	        {
	        AtomUsesSyntax uses = (AtomUsesSyntax) command;
	        this.mUses.remove(new UsesData(
	            uses.getModelResourceName(),
	            uses.getModelPath(),
	            uses.getProvider(),
	            uses.getKind()
	        ));
	        }
	    }

	public String getDescription()
	    {
	    // Returns an empty string, not null, when there is no description.
	    return (this.mDescription == null) ? "" : this.mDescription.getDescription();
	    }

	/**
	 * Creates the description at the top of the source and writes it out with updateSnippet when
	 * none exists; otherwise updates its text in place.
	 */
	public void setDescription(String value)
	    {
	    if (this.mDescription == null)
	        {
	        this.mDescription = new AtomDscSyntax(this, getSnippet(), value);
	        this.mDescription.setInsertAt(InsertionPoint.SOURCE_TOP);
	        this.mDescription.updateSnippet(true);
	        }
	    else
	        this.mDescription.setDescription(value);
	    }

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.util.source.IRootSyntaxElement#isLoading()
	 */
	@Override
	public boolean isLoading()
	    {
	    if (this.mLoading > 0)
	        return true;
	    return false;
	    }

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.util.source.IRootSyntaxElement#isFullUpdate()
	 */
	@Override
	public boolean isFullUpdate()
	    {
	    return this.mFullUpdate;
	    }

	/**
	 * The finally block resets the flag even if the update throws, so isFullUpdate never stays
	 * true after a failed update.
	 */
	@Override
	protected void executeFullUpdate(ISyntaxElement root)
	    {
	    this.mFullUpdate = true;
	    try
	        {
	        super.executeFullUpdate(root);
	        }
	    finally
	        {
	        this.mFullUpdate = false;
	        }
	    }

	public void setLoading(boolean loading)
	    {
	    setLoading(loading, true);
	    }

	/**
	 * prev is taken before the counter changes, and an event fires when the requested state
	 * differs from it. From 0, true fires; from 1, another true does not; from 2, false fires
	 * although the counter only drops to 1 and loading continues.
	 */
	public void setLoading(boolean loading, boolean fireEvent)
	    {
	    boolean prev = isLoading();
	    if (loading)
	        this.mLoading++;
	    else this.mLoading--;
	    if (fireEvent && prev != loading)
	        firePropertyChangeEvent(this, this, "loading");
	    }

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.util.source.IRootSyntaxElement#addPropertyChangeListener(de.dorrevia.mtext.util.source.ISyntaxPropertyChangeListener)
	 */
	@Override
	public void addPropertyChangeListener(ISyntaxPropertyChangeListener listener)
	    {
	    this.mPropertyListeners.add(listener);
	    }

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.util.source.IRootSyntaxElement#removePropertyChangeListener(de.dorrevia.mtext.util.source.ISyntaxPropertyChangeListener)
	 */
	@Override
	public void removePropertyChangeListener(ISyntaxPropertyChangeListener listener)
	    {
	    this.mPropertyListeners.remove(listener);
	    }

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.util.source.IRootSyntaxElement#firePropertyChangeEvent(java.lang.Object, de.dorrevia.mtext.util.source.ISyntaxElement, java.lang.String)
	 */
	@Override
	public void firePropertyChangeEvent(Object source, ISyntaxElement propertySource, String propertyName)
	    {
	    // No event object is created when nobody listens.
	    if (this.mPropertyListeners != null && this.mPropertyListeners.size() > 0)
	        {
	        SyntaxPropertyChangeEvent event = new SyntaxPropertyChangeEvent(source, propertySource, propertyName);

	        // Listeners are called while the set is iterated, so a listener that adds or removes
	        // listeners inside propertyChanged makes the HashSet iterator throw
	        // ConcurrentModificationException.
	        for (ISyntaxPropertyChangeListener l : this.mPropertyListeners)
	            l.propertyChanged(event);
	        }
	    }

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.util.source.IRootSyntaxElement#getRoot()
	 */
	@Override
	public IRootSyntaxElement getRoot()
	    {
	    return this;
	    }

	public DocumentName getDocumentName()
	    {
	    return this.mDocumentName;
	    }

	/**
	 * Same rules as setModelInfoIcon: an empty value removes the AtomDscDpySyntax child, anything
	 * else updates or creates it.
	 */
	public void setModelLineDescription(String value)
	    {
	    ModelDialogSyntax dialog;
	    dialog = getModelDialog();
	    if (dialog != null)
	        dialog.setModelLineDescription(value);
	    else
	        {
	        AtomDscDpySyntax dscDpy = (AtomDscDpySyntax) findProperty(AtomDscDpySyntax.class);
	        if (StringUtilities.isEmpty(value))
	            {
	            if (dscDpy != null)
	                remove(dscDpy, true);
	            }
	        else
	            {
	            if (dscDpy == null)
	                addPropertyElement(new AtomDscDpySyntax(this, getSnippet(), value));
	            else
	                dscDpy.setDescription(value);
	            }
	        }
	    }

	public String getModelLineDescription()
	    {
	    ModelDialogSyntax dialog = getModelDialog();
	    if (dialog != null)
	        return dialog.getModelLineDescription();
	    AtomDscDpySyntax dscDpy = (AtomDscDpySyntax) findProperty(AtomDscDpySyntax.class);
	    // Returns an empty string when the atom is absent, unlike the icon getter, which returns
	    // null.
	    return (dscDpy == null) ? "" : dscDpy.getDescription();
	    }

	public Color getModelInfoColor()
	    {
	    ModelDialogSyntax dialog = getModelDialog();
	    if (dialog != null)
	        return dialog.getModelInfoColor();
	    // Null when there is neither a dialog nor a colour atom.
	    AtomDscGuiModelInfoColorSyntax infoColor = (AtomDscGuiModelInfoColorSyntax) findProperty(
	        AtomDscGuiModelInfoColorSyntax.class
	    );
	    return (infoColor == null) ? null : infoColor.getColor();
	    }

	public void setModelInfoColor(Color color)
	    {
	    ModelDialogSyntax dialog = getModelDialog();
	    if (dialog != null)
	        dialog.setModelInfoColor(color);
	    else
	        {
	        AtomDscGuiModelInfoColorSyntax infoColor = (AtomDscGuiModelInfoColorSyntax) findProperty(
	            AtomDscGuiModelInfoColorSyntax.class
	        );
	        // Null and black are handled alike: either one removes the colour atom, so black is
	        // never stored at root level.
	        if (color == null || Color.BLACK.colorEquals(color))
	            {
	            if (infoColor != null)
	                remove(infoColor, true);
	            }
	        else
	            {
	            if (infoColor == null)
	                addPropertyElement(new AtomDscGuiModelInfoColorSyntax(this, getSnippet(), color));
	            else
	                infoColor.setColor(color);
	            }
	        }
	    }

	/**
	 * Unlike the other getters, falls back to the root's own shortcut atom when the dialog exists
	 * but returns null.
	 */
	public String getModelInfoShortcut()
	    {
	    ModelDialogSyntax dialog = getModelDialog();
	    String shortcut = null;
	    if (dialog != null)
	        shortcut = dialog.getModelInfoShortcut();
	    if (shortcut == null)
	        {
	        AtomDscGuiModelInfoShortcutSyntax infoShortcut = (AtomDscGuiModelInfoShortcutSyntax) findProperty(
	            AtomDscGuiModelInfoShortcutSyntax.class
	        );
	        if (infoShortcut != null)
	            shortcut = infoShortcut.getShortcut();
	        }
	    return shortcut;
	    }

	public void setModelInfoShortcut(String shortcut)
	    {
	    ModelDialogSyntax dialog = getModelDialog();
	    if (dialog != null)
	        dialog.setModelInfoShortcut(shortcut);
	    else
	        {
	        AtomDscGuiModelInfoShortcutSyntax infoShortcut = (AtomDscGuiModelInfoShortcutSyntax) findProperty(
	            AtomDscGuiModelInfoShortcutSyntax.class
	        );
	        // Only null removes the atom; an empty string is stored as a shortcut, unlike icon and
	        // line description, which treat empty as removal.
	        if (infoShortcut != null)
	            {
	            if (shortcut == null)
	                remove(infoShortcut, true);
	            else
	                infoShortcut.setShortcut(shortcut);
	            }
	        else if (shortcut != null)
	            addPropertyElement(
	                new AtomDscGuiModelInfoShortcutSyntax(this, getSnippet(), shortcut)
	            );
	        }
	    }

	/**
	 * Presence toggle like setDeleteProhibited, using an AtomDscGuiHideSyntax child.
	 */
	public void setHiddenInDocumentStructure(boolean value)
	    {
	    ModelDialogSyntax dialog;
	    dialog = getModelDialog();
	    if (dialog != null)
	        dialog.setHiddenInDocumentStructure(value);
	    else
	        {
	        AtomDscGuiHideSyntax hidden = (AtomDscGuiHideSyntax) findProperty(AtomDscGuiHideSyntax.class);
	        if (value)
	            {
	            if (hidden == null)
	                addPropertyElement(new AtomDscGuiHideSyntax(this, getSnippet()));
	            }
	        else
	            {
	            if (hidden != null)
	                remove(hidden, true);
	            }
	        }
	    }

	/**
	 * Chooses where a new root-level property is written: a model atom goes after the description,
	 * any other property after the model atom, or after the description if there is no model atom.
	 * With no anchor the element keeps its default insertion point. The anchor's first source line
	 * is used, so the anchor must have at least one line. updateSnippet(true) then writes the
	 * element into the source.
	 */
	private void addPropertyElement(AtomMTextSyntax property)
	    {
	    ISyntaxElement insertAfter;
	    if (property instanceof AtomModelSyntax)
	        insertAfter = this.mDescription;
	    else
	        {
	        insertAfter = findProperty(AtomModelSyntax.class);
	        if (insertAfter == null)
	            insertAfter = this.mDescription;
	        }
	    if (insertAfter != null)
	        {
	        property.setInsertAt(InsertionPoint.AFTER_SOURCE_LINE);
	        ISourceCodeLine[] lines = insertAfter.getLines();
	        property.setInsertionTag(lines[0]);
	        }
	    property.updateSnippet(true);
	    }

	public boolean isHiddenInDocumentStructure()
	    {
	    ModelDialogSyntax dialog;
	    dialog = getModelDialog();
	    if (dialog != null)
	        return dialog.isHiddenInDocumentStructure();
	    // Without a dialog, the presence of the hide atom alone means hidden.
	    if (findProperty(AtomDscGuiHideSyntax.class) != null)
	        return true;
	    else
	        return false;
	    }

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	public ModelContextProvider getModelContextProvider()
	    {
	    return this.mModelContextProvider;
	    }

	public void setModelContextProvider(ModelContextProvider modelContextProvider)
	    {
	    this.mModelContextProvider = modelContextProvider;
	    }
	}
