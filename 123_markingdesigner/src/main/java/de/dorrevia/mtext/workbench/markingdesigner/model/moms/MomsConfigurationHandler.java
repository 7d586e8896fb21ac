/*
 * Keeps an editable object model of a configuration XML document in step with the DOM the editor
 * holds, and turns that model back into a DOM document. connect and getConfiguration parse a
 * namespace-stripped clone of the DOM into a Configuration. They wrap each stack, each extension
 * pack and the common stack extension list in an ExtensionOwner, and collect command wrappers
 * while the loading flag is set. A current owner receives the markings, images and modifications
 * created here, and the page-display checks use the editor's preview pages and the chosen
 * orientation. saveConfiguration marshals the model, restores the namespace, and lets the owners
 * write their extension nodes back. The nodes are matched through temporary id attributes taken
 * from a shared counter that the save resets first.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.extension.ExtensionException;
import de.dorrevia.moms.configuration.ConfigurationException;
import de.dorrevia.moms.configuration.ConfigurationParser;
import de.dorrevia.moms.configuration.DOMforConfigurationParser;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.ImageExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.Modification;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.PageOrientation;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Marking;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.configuration.model.ExtensionPack;
import de.dorrevia.moms.configuration.model.Parameter;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;
import de.dorrevia.mtext.render.PreviewDocumentHandler;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerProperties;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.ICommandValueProvider;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.SelectMarkingDialog;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.TestValueDialog;
import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;
import de.dorrevia.mtext.workbench.markingdesigner.preferences.CommandDefaultValue;
import de.dorrevia.mtext.workbench.markingdesigner.preferences.CommandDefaultValueStore;
import de.dorrevia.mtext.workbench.markingdesigner.preferences.PreferenceConstants;
import de.dorrevia.mtext.workbench.markingdesigner.utils.ObjectMarshaller;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MomsConfigurationHandler 
{
    /**
     * Count ids of potential new nodes up from one million upwards to avoid
     * id clashes with already existing ids.
     */
    public static final int TMP_ID_BASE_VALUE = 1000000;

    /**
     * Possible values of mCurrentOrientation; canDisplayModification compares them with a
     * modification's PageOrientation.
     */
    public static final int ORIENTATION_LANDSCAPE = 0;
    public static final int ORIENTATION_PORTRAIT = 1;

    /**
     * Element names that saveConfiguration looks up with getElementsByTagName in the freshly
     * marshalled document.
     */
    public static final String STACK_EXTENSION_NODE = "StackExtension";
    public static final String EXTENSION_PACK_REFERENCE_NODE = "ExtensionPackReference";
    public static final String COMMON_STACK_EXTENSION_CONFIGURATION_NODE = "CommonStackExtensionConfiguration";
    public static final String EXTENSION_CONFIGURATION_NODE = "ExtensionConfiguration";

    /**
     * Attribute holding ids from generateNewId on nodes of the marshalled document; owners match
     * nodes by it, and saveConfiguration strips it from the whole tree at the end.
     */
    public static final String TMP_DOM_NODE_ID = "tmpDomNodeId";
    
    /**
     * The editor's DOM; null until connect, and set back to null by reload so that connect accepts
     * a new document.
     */
    private IDOMDocument mDOMDocument;
    /**
     * Cached parse result; null makes the next getConfiguration call parse the DOM again.
     */
    private Configuration mConfiguration;
    /**
     * Owner that createMarkingWrapper, createImageConfigurationWrapper and
     * createModificationWrapper add to; chosen while loading, by changeOwner, or lazily by
     * findCurrentOwner.
     */
    private AbstractExtensionOwner mCurrentExtensionOwner;
    private int mCurrentOrientation  = ORIENTATION_PORTRAIT;
    private MarkingDesignerEditor mEditor;
    /**
     * Next id handed out by generateNewId; saveConfiguration resets it, so the ids of each save
     * run start again at TMP_ID_BASE_VALUE.
     */
    private int mLastUsedId = TMP_ID_BASE_VALUE; 
    
    /**
     * Map of all loaded and created extension point owners for quickly looking up them by their
     * corresponding objects (stacks, extension packs, common stacks)
     */
    private HashMap<Object, ExtensionOwner> mExtensionWrappers = new HashMap<Object, ExtensionOwner>();
    
    /**
     * Map of all command wrappers of all extension point owners.
     */
    private HashMap<Command, CommandWrapper> mAllCommandWrappers = new HashMap<Command, CommandWrapper>();

    /**
     * True only inside the parse block of getConfiguration; addCommandWrapper ignores wrappers
     * offered at any other time.
     */
    private boolean mLoading;

    /**
     * Identifier of the owner that was current before reload; getConfiguration prefers an owner
     * with this identifier. Nothing here clears it, so later parses keep preferring it.
     */
    private String mCurrentOwnerId = null;

    public MomsConfigurationHandler(MarkingDesignerEditor editor)
    {
        mEditor = editor;
    }
    
    /**
     * Only the first document is taken; while mDOMDocument is set, further calls do nothing, which
     * is why reload clears it first. Parsing happens at once through getConfiguration.
     */
    public void connect (IDOMDocument domDocument)
    {
        if (mDOMDocument == null)
        {
            mDOMDocument = domDocument;
            getConfiguration();
        }
    }

    /**
     * Drops the DOM and the cached configuration so that connect accepts the new document and
     * reparses it. The current owner's identifier is kept so that the matching owner can be
     * selected again once the owners are rebuilt.
     */
    public void reload (IDOMDocument domDocument)
    {
        mDOMDocument = null;
        mConfiguration = null;

        if (mCurrentExtensionOwner != null)
        {
            mCurrentOwnerId = mCurrentExtensionOwner.getIdentifier();
            mCurrentExtensionOwner = null;
        }
            
        connect(domDocument);
    }
    
    /**
     * Parses lazily and returns the cached model on later calls; returns null while no document is
     * connected. A ConfigurationException is rethrown as a RuntimeException, and mLoading is still
     * reset in the finally block.
     */
    public Configuration getConfiguration()
    {
        if (mConfiguration == null && mDOMDocument != null)
        {
            mLoading = true;
            ConfigurationParser confParser = new ConfigurationParser();
            DOMforConfigurationParser strippedDocumentElement;
            
            try
            {
                // The owners are rebuilt below, so the wrappers of a previous load are dropped
                // first.
                mAllCommandWrappers.clear();
                mExtensionWrappers.clear();

                // The parser works on a deep clone, so stripping the namespace acts on a copy and
                // not on the editor's live DOM.
                strippedDocumentElement = DOMforConfigurationParser.stripNamespaceFromConf(mDOMDocument.getDocumentElement().cloneNode(true));
                mConfiguration = confParser.loadMomsConfigurationFromDomNode(strippedDocumentElement);

                // load all extension point wrappers for stacks
                for (Stack stack: mConfiguration.getStacks())
                {
                    ExtensionOwner stackWrapper = new ExtensionOwner(this, stack);
                    // Keyed by the Stack object itself; findCurrentOwner and deleteOwner look
                    // owners up with the same model objects.
                    mExtensionWrappers.put(stackWrapper.getStack(), stackWrapper);
                    stackWrapper.loadExtensionConfiguration();

                    // With no remembered id, the first stack becomes current; with an id, the
                    // first owner whose identifier matches. Stacks are checked before extension
                    // packs and the common list, so with no remembered id a stack wins whenever
                    // one exists.
                    if (mCurrentExtensionOwner == null && (mCurrentOwnerId == null || mCurrentOwnerId.equals(stackWrapper.getIdentifier())))
                    {
                        mCurrentExtensionOwner = stackWrapper;
                    }
                }
                
                // load all extension point wrappers for extension packs
                for (ExtensionPack extPack: mConfiguration.getExtensionPacks())
                {
                    ExtensionOwner epWrapper = new ExtensionOwner(this, extPack);
                    mExtensionWrappers.put(epWrapper.getExtensionPack(), epWrapper);
                    epWrapper.loadExtensionConfiguration();

                    if (mCurrentExtensionOwner == null && (mCurrentOwnerId == null || mCurrentOwnerId.equals(epWrapper.getIdentifier())))
                    {
                        mCurrentExtensionOwner = epWrapper;
                    }
                }

                // load extension point wrapper for common stack extensions
                if (mConfiguration.getCommonStackExtensionConfigurations() != null)
                {
                    ExtensionOwner epWrapper = new ExtensionOwner(this, mConfiguration.getCommonStackExtensionConfigurations());
                    // Keyed by the list object itself, matching the lookup in findCurrentOwner.
                    mExtensionWrappers.put(epWrapper.getList(), epWrapper);
                    epWrapper.loadExtensionConfiguration();

                    if (mCurrentExtensionOwner == null && (mCurrentOwnerId == null || mCurrentOwnerId.equals(epWrapper.getIdentifier())))
                    {
                        mCurrentExtensionOwner = epWrapper;
                    }
                }

                // The remembered id matched no top-level owner, so each owner's findExtensionOwner
                // is asked and the first non-null result wins. The fallback is the first value in
                // HashMap iteration order, which does not follow insertion order. With no owners
                // at all, the current owner stays null.
                if (mCurrentOwnerId != null && mCurrentExtensionOwner == null)
                {
                    ExtensionOwner firstOwner = null;

                    for (ExtensionOwner iterOwner: mExtensionWrappers.values())
                    {
                        if (firstOwner == null)
                            firstOwner = iterOwner;
                        
                        if (mCurrentExtensionOwner == null)
                            mCurrentExtensionOwner = iterOwner.findExtensionOwner(mCurrentOwnerId);
                    }
                    
                    if (mCurrentExtensionOwner == null)
                    {
                        // the extension owner with the current propertysettings cannot be found!
                        // so take the first owner found
                        mCurrentExtensionOwner = firstOwner;
                    }
                }
            }
            catch (ConfigurationException e)
            {
                throw new RuntimeException(e);
            }
            finally
            {
                mLoading = false;
            }
        }
        
        return mConfiguration;
    }
    
    /**
     * Opens the selection dialog modally and returns the first selected entry only if the dialog
     * ended with OK and that entry is a MarkingWrapper. On OK the dialog's edits are kept even
     * when null is returned. Any other return code undoes them.
     */
    public MarkingWrapper selectMarkingWrapper(MarkingWrapper currentMarkingWrapper)
    {
        SelectMarkingDialog selectMarkingDialog = new SelectMarkingDialog(mEditor.getSite().getShell());

        selectMarkingDialog.load (currentMarkingWrapper, this);
        
        int returnCode = selectMarkingDialog.open();
        
        if (returnCode == Dialog.OK)
        {
            Object[] result = selectMarkingDialog.getResult();
            
            if (result.length > 0)
            {
                if (result[0] instanceof MarkingWrapper)
                {
                    return (MarkingWrapper) result[0];
                }
            }
        }
        else
        {
            // revert changes made within the cancelled dialog
            selectMarkingDialog.getUndoList().undo();
        }
        
        return null;
    }    
    
    /**
     * Returns the dialog's test value on OK; any other return code undoes the dialog's edits and
     * returns null.
     */
    public TestValue createTestValue(byte[] currentTestValue, MarkingWrapper markingWrapper)
    {
        TestValueDialog testValueDialog = new TestValueDialog(mEditor.getSite().getShell());
        
        testValueDialog.load (currentTestValue, markingWrapper);
        
        int returnCode = testValueDialog.open();
        
        if (returnCode == Dialog.OK)
        {
            return testValueDialog.getTestValue();
        }
        else
        {
            // revert changes made within the cancelled dialog
            testValueDialog.getUndoList().undo();
        }

        return null;
    }
    
    /**
     * findCurrentOwner(true) creates a default stack when the configuration has no owner yet, so
     * the calls that follow always have an owner to work on.
     */
    public MarkingWrapper createMarkingWrapper (String name)
    {
        AbstractExtensionOwner extensionOwner = findCurrentOwner(true);
        MarkingConfigurationWrapper markingConfigWrapper = extensionOwner.getMarkingConfigurationWrapper(true);
        MarkingWrapper markingWrapper = markingConfigWrapper.createMarkingWrapper(name, true);
        
        return markingWrapper;
    }

    /**
     * Delegates to the current owner, which is created as a new stack if none exists.
     */
    public ImageConfigurationWrapper createImageConfigurationWrapper (ImageExtensionConfiguration barcode)
    {
        AbstractExtensionOwner extensionOwner = findCurrentOwner(true);
        return extensionOwner.createImageConfigurationWrapper(barcode);
    }

    /**
     * Same owner resolution as createMarkingWrapper; the given Modification is handed through to
     * the owner's modification configuration.
     */
    public ModificationWrapper createModificationWrapper (String name, Modification modification)
    {
        AbstractExtensionOwner extensionOwner = findCurrentOwner(true);
        ModificationConfigurationWrapper modConfigWrapper = extensionOwner.getModificationConfigurationWrapper(true);
        ModificationWrapper modWrapper = modConfigWrapper.createModificationWrapper(name, true, modification);
        
        return modWrapper;
    }
    
    /**
     * An empty name gets the first free name "Stack_N", with N counted up from 1 and compared
     * without regard to case. With "Stack_1" and "stack_2" present, the loop tests 1 (taken), 2
     * (taken) and picks "Stack_3". A non-empty name is used exactly as given, even if another
     * stack has it. The new stack is appended to the model and registered under itself.
     */
    public ExtensionOwner createStack(String name)
    {
        Stack stack = new Stack();
        
        // The new stack starts with an empty, non-null list of extensions and references.
        stack.setStackExtensionsOrReferences(new ArrayList<>());
        
        if (name.length() == 0)
        {
            Integer counter = 1;
            String nameBase = "Stack_";
            
            while (findStackByName(nameBase + counter.toString(), getConfiguration().getStacks()) == true)
                counter++;
            
            name = nameBase + counter.toString();
        }
        
        stack.setName(name);
        getConfiguration().getStacks().add(stack);
        
        ExtensionOwner stackWrapper = new ExtensionOwner(this, stack);
        mExtensionWrappers.put(stackWrapper.getStack(), stackWrapper);

        return stackWrapper;
    }
    
    /**
     * Same naming scheme as createStack, using "ExtensionPack_N" and the existing extension packs.
     */
    public ExtensionOwner createExtensionPack (String newName)
    {
        ExtensionPack extensionPack = new ExtensionPack();
        
        extensionPack.setStackExtensions(new ArrayList<>());
        
        if (newName.length() == 0)
        {
            Integer counter = 1;
            String nameBase = "ExtensionPack_";
            
            while (findExtensionPackByName(nameBase + counter.toString(), getConfiguration().getExtensionPacks()) == true)
                counter++;
            
            newName = nameBase + counter.toString();
        }
        
        extensionPack.setName(newName);
        getConfiguration().getExtensionPacks().add(extensionPack);
        
        ExtensionOwner epWrapper = new ExtensionOwner(this, extensionPack);
        mExtensionWrappers.put(epWrapper.getExtensionPack(), epWrapper);

        return epWrapper;
    }
    
    /**
     * Sets the orientation read by canDisplayModification, then asks the editor to rebuild its
     * model so the change becomes visible.
     */
    public void setOrientationLandscape()
    {
        mCurrentOrientation = ORIENTATION_LANDSCAPE;
        
        if (mEditor != null)
        {
            mEditor.recreateModel();
        }
    }

    /**
     * Counterpart of setOrientationLandscape for portrait pages.
     */
    public void setOrientationPortrait()
    {
        mCurrentOrientation = ORIENTATION_PORTRAIT;
        
        if (mEditor != null)
        {
            mEditor.recreateModel();
        }
    }

    public int getCurrentOrientation()
    {
        return mCurrentOrientation;
    }
    
    /**
     * A page position configuration on the marking takes precedence. Otherwise the zero-based
     * pageNo is compared one-based, with the first page defaulting to 0 and the increment to 1.
     * With first page 2 and increment 3, pageNo 4 gives page 5 and (5-2)%3 == 0, so true; pageNo 3
     * gives page 4 and 2%3 != 0, so false. Under the defaults every page matches. An increment of
     * 0 or less matches only the first page.
     */
    public boolean canDisplayMarkingFormat (MarkingFormatWrapper markingFormatWrapper, int pageNo)
    {
        // return true if current markingformat wrapper should be displayed on the current page
        
        if (markingFormatWrapper    == null 
         || markingFormatWrapper.getParent() == null 
         || markingFormatWrapper.getParent().getMarking() == null)
        {
            return false;
        }

        Marking marking = markingFormatWrapper.getParent().getMarking();
        
        if (marking.getPagePositionConfiguration() != null)
        {
            return canDisplayOnPage(marking.getPagePositionConfiguration(), pageNo);
        }
        
        int displayedPageNo = pageNo + 1;
        int firstPageNo = marking.getPageNoOfFirstPageToPutMarking() == null ? 0 : marking.getPageNoOfFirstPageToPutMarking();
        int increment = marking.getIncrementOfNextPagesToPutMarkings() == null ? 1 : marking.getIncrementOfNextPagesToPutMarkings();
        
        if (firstPageNo == displayedPageNo)
        {
            return true;
        }
        
        if (displayedPageNo > firstPageNo && increment > 0)
        {
            if ((displayedPageNo - firstPageNo) % increment == 0)
                return true;
        }
            
        return false;
    }
	
    /**
     * Case-insensitive name lookup; a null list counts as containing no stacks.
     */
    private boolean findStackByName(String newName, List<Stack> stacks)
    {
        if (stacks == null)
        {
            return false;
        }
        
        Iterator<Stack> it = stacks.iterator();
        
        Stack stack;
        
        while (it.hasNext())
        {
            stack = it.next();
            
            if (stack.getName().equalsIgnoreCase(newName))
                return true;
        }
        
        return false;
    }
    
    /**
     * Case-insensitive name lookup over extension packs; a null list counts as empty.
     */
    private boolean findExtensionPackByName(String newName, List<ExtensionPack> extPacks)
    {
        if (extPacks == null)
        {
            return false;
        }

        Iterator<ExtensionPack> it = extPacks.iterator();
        
        ExtensionPack pack;
        
        while (it.hasNext())
        {
            pack = it.next();
            
            if (pack.getName().equalsIgnoreCase(newName))
                return true;
        }
        
        return false;
    }

    public MarkingDesignerEditor getEditor()
    {
        return mEditor;
    }
    
    /**
     * Does nothing when the handler has no editor.
     */
    public void recreateModel()
    {
        if (mEditor != null)
        {
            mEditor.recreateModel();
        }
    }
    
    /**
     * The common stack owner is never removed. A stack or an extension pack is removed both from
     * the owner map and from the model. If the deleted owner was current, the editor is told to
     * switch to the first remaining owner in map iteration order, or to null when none is left.
     */
    public void deleteOwner (ExtensionOwner owner)
    {
        if (owner == null)
        {
            return;
        }
        
        ExtensionOwner.ExtensionOwnerType ownerType = owner.getType();

        if (ExtensionOwner.ExtensionOwnerType.COMMON_STACK.equals(ownerType))
        {
            // it is not allowed to delete CommonStackExtensions!
            return;
        }
        
        Configuration conf = getConfiguration();

        if (ExtensionOwner.ExtensionOwnerType.STACK.equals(ownerType))
        {
            mExtensionWrappers.remove(owner.getStack());
            conf.getStacks().remove(owner.getStack());
        }
        else if (ExtensionOwner.ExtensionOwnerType.EXTENSION_PACK.equals(ownerType))
        {
            ExtensionPack extensionPack = owner.getExtensionPack();
            // This runs while the pack is still registered, so every owner, the pack's own
            // included, drops references that carry this pack's name.
            removeExtensionPackReferences(extensionPack);

            mExtensionWrappers.remove(extensionPack);
            conf.getExtensionPacks().remove(extensionPack);
        }
        
        if (owner.equals(mCurrentExtensionOwner))
        {
            Iterator<ExtensionOwner> iter = mExtensionWrappers.values().iterator();
            
            if (iter.hasNext())
            {
                mEditor.changeExtensionOwner(iter.next());
            }
            else
            {
                mEditor.changeExtensionOwner(null);
            }
        }
    }

    /**
     * References are matched by the pack's name, so every reference with that name is removed in
     * every owner.
     */
    private void removeExtensionPackReferences(ExtensionPack extensionPack)
    {
        for (ExtensionOwner iterOwner: mExtensionWrappers.values())
        {
            iterOwner.deleteExtensionPackReference(extensionPack.getName());
        }
    }

    /**
     * An owner with a stack is appended to the model's stacks, an owner with a pack to its
     * extension packs. Any other owner is taken as the common list and is only registered in the
     * map, leaving the model untouched.
     */
    public void addOwner (ExtensionOwner owner)
    {
        if (owner != null)
        {
            if (owner.getStack() != null)
            {
                getConfiguration().getStacks().add(owner.getStack());
                mExtensionWrappers.put(owner.getStack(), owner);
            }
            else if (owner.getExtensionPack() != null)
            {
                getConfiguration().getExtensionPacks().add(owner.getExtensionPack());
                mExtensionWrappers.put(owner.getExtensionPack(), owner);
            }
            else
            {
                mExtensionWrappers.put(owner.getList(), owner);
            }
        }
    }
    
    /**
     * The steps run in order: reset the id counter, let each owner assign temporary ids, drop
     * system parameters, marshal the model, and parse the XML into a new document. Then the root
     * is renamed into the configuration namespace, the owners copy their extension and reference
     * nodes in by id, and the id attributes are removed. Returns null when nothing is loaded or
     * when an ExtensionException occurs (logged); IO and SAX failures become RuntimeExceptions.
     */
    public Document saveConfiguration()
    {
        Document returnDoc = null;
        
        if (mConfiguration != null)
        {
            try
            {
                // The ids given out below start at the base value on every save, so they match the
                // attributes the marshaller writes in this run.
                resetLastUsedId();

                List<ExtensionOwner> owners = getExtensionOwners();
                
                // update all extension point owner ids to keep them in sync with the nodes which will be saved
                for (ExtensionOwner iterOwner: owners)
                {
                    // extension point owner possesses one or more extension configurations which are physical nodes in the configuration document
                    // so here all nodes get an unique id for matching them to the extensions of the extension point configuration  
                    iterOwner.updateExtensionConfigurationIds();
                }
                
                // Parameters flagged as system are taken out of the parameter list before
                // marshalling, so they are not written.
                removeSystemParameters();

                // save moms configuration as Document through Java-Bean-Marshalling
                String confXml = ObjectMarshaller.serializeConfiguration(mConfiguration);
                
                try
                {
                    returnDoc = DOMUtils.loadDocument(new StringReader(confXml), Boolean.TRUE);
                }
                catch (IOException e1)
                {
                    throw new RuntimeException(e1);
                }
                catch (SAXException e1)
                {
                    throw new RuntimeException(e1);
                }
                
                if (returnDoc != null)
                {
                    Element docElement = returnDoc.getDocumentElement();
                    
                    // set the namespace of the saved document because Java-Bean-Marshalled Objects holds no namespace
                    returnDoc.renameNode(docElement,"http://www.dorrevia.de/moms/conf", docElement.getLocalName());

                    // update physical ExtensionConfiguration-Nodes, which are set under the StackExtension-Nodes (see updateExtensionConfigurationIds() above)
                    // and the CommonStackExtensionConfiguration-Nodes
                    NodeList extensions = returnDoc.getElementsByTagName(STACK_EXTENSION_NODE);
                    // false limits matching to stack and extension-pack owners; the call below
                    // passes true so that only the common stack owner is asked.
                    saveExtensionConfigurations(extensions, false);
                    
                    extensions = returnDoc.getElementsByTagName(COMMON_STACK_EXTENSION_CONFIGURATION_NODE);
                    saveExtensionConfigurations(extensions, true);
                    
                    // update physical ExtensionPackReference-Nodes to keep them in sync with their corresponding extension pack id references
                    extensions = returnDoc.getElementsByTagName(EXTENSION_PACK_REFERENCE_NODE);
                    // Reference nodes are matched the same way, by their temporary id attribute.
                    saveExtensionPackReferences(extensions);

                    // remove all unused helper ids(tmpDomNodeId)
                    DOMUtils.removeAttribute(returnDoc.getDocumentElement(), TMP_DOM_NODE_ID, true);
                }
            }
            catch (ExtensionException e)
            {
                CommonPlugin.logError(getClass(), e.getMessage());
                return null;
            }
        }
        
        return returnDoc;
    }
    
    // Matches id of physical ExtensionPackReference-Node with the extension point owner id  
    private void saveExtensionPackReferences (NodeList extensions)
    {
        List<ExtensionOwner> owners;
        
        // For each reference node, owners are asked in getExtensionOwners order until one reports
        // that it holds the node's id. A node without the attribute passes a null id to the
        // owners. The sorted owner list is rebuilt for every node.
        for (int i = 0; i < extensions.getLength(); i++)
        {
            Node extenConf = extensions.item(i);
            Node tmpDomNodeId = extenConf.getAttributes().getNamedItem(TMP_DOM_NODE_ID);
            
            owners = getExtensionOwners();
            
            for (ExtensionOwner iterOwner: owners)
            {
                // try to save the configurations within iterOwner
                // method returns true, if the iterOwner contains one configuration with tmpDomNodeId id
                if (iterOwner.saveExtensionPackReferences(tmpDomNodeId, extenConf) == true)
                {
                    // break the loop, because we found the corresponding extension point owner
                    break;
                }
            }
        }
    }

    /**
     * The index advances only when nothing was removed, because a removal shifts the next element
     * into position i. For [system, system, user], index 0 is removed twice and then i moves to 1,
     * ending the loop.
     */
    private void removeSystemParameters()
    {
        if (mConfiguration == null)
            return;

        List<Parameter> params = mConfiguration.getParameters();
        
        int i = 0;
        
        while (i < params.size())
        {
            Parameter param = params.get(i);
            
            if (param.getSystem() == true)
            {
                // remove system parameter from configuration because it should not be saved
                params.remove(param);
            }
            else
            {
                i++;
            }
        }
    }
    
    // Matches id of physical ExtensionConfigurations (within StackExtension or CommonStackExtensionConfiguration-Nodes)-Node with the extension point owner id  
    private void saveExtensionConfigurations (NodeList extensions, boolean isCommonStackConfiguration)
    {
        List<ExtensionOwner> owners;
        
        // Each node is handed to at most one owner: the loop stops at the first owner that accepts
        // it.
        for (int i = 0; i < extensions.getLength(); i++)
        {
            Node extenConf = extensions.item(i);
            Node className = extenConf.getAttributes().getNamedItem("className");
            Node tmpDomNodeId = extenConf.getAttributes().getNamedItem(TMP_DOM_NODE_ID);
            
            // Nodes without a class name or a temporary id keep their marshalled content.
            if (className == null || tmpDomNodeId == null)
            {
                continue;
            }
            
            String classNameStr = className.getNodeValue();

            // Only these three extension classes are written back; nodes of any other extension
            // class keep their marshalled content.
            if (classNameStr.equalsIgnoreCase("de.dorrevia.moms.server.stack.extension.extensions.marking.MarkingExtension")
             || classNameStr.equalsIgnoreCase("de.dorrevia.moms.server.stack.extension.extensions.ImageExtension") 
             || classNameStr.equalsIgnoreCase("de.dorrevia.moms.server.stack.extension.extensions.docmodifier.DocumentModifierExtension"))
            {
                owners = getExtensionOwners();
                
                for (ExtensionOwner iterOwner: owners)
                {
                    // The owner's type has to fit the node list: only the common stack owner for
                    // common configurations, and only stack or extension-pack owners for the rest.
                    if (ExtensionOwner.ExtensionOwnerType.COMMON_STACK.equals(iterOwner.getType()) != isCommonStackConfiguration)
                    {
                        // - for CommonStackConfigurations we need an extension point owner of type COMMON_STACK
                        // - for StackConfigurations we need an extension point owner of type STACK or EXTENSION_PACK
                        continue;
                    }
                    
                    // try to save the configurations within iterOwner
                    // method returns true, if the iterOwner contains one configuration with tmpDomNodeId id
                    if (iterOwner.saveConfigurations(tmpDomNodeId, extenConf) == true)
                    {
                        // break the loop, because we found the corresponding extension point owner
                        break;
                    }
                }
            }
        }
    }

    /**
     * Post-increment: the first call after resetLastUsedId returns 1000000, the next 1000001.
     */
    public int generateNewId()
    {
        return mLastUsedId++;
    }

    public void resetLastUsedId()
    {
        mLastUsedId = TMP_ID_BASE_VALUE;
    }

    /**
     * The orientation has to fit first: BOTH always fits, LANDSCAPE and PORTRAIT only when they
     * equal the current orientation, and a null orientation never fits. After that, pageNo has to
     * equal the preview page on which the target rectangle starts.
     */
    public boolean canDisplayModification (ModificationWrapper modificationWrapper, int pageNo)
    {
        if (modificationWrapper == null || modificationWrapper.getModification() == null)
        {
            return false;
        }

        PageOrientation pageOrientation = modificationWrapper.getModification().getPageOrientation();
        
        if (PageOrientation.BOTH.equals(pageOrientation) 
            || (PageOrientation.LANDSCAPE.equals(pageOrientation) && mCurrentOrientation == ORIENTATION_LANDSCAPE)
            || (PageOrientation.PORTRAIT.equals(pageOrientation) && mCurrentOrientation == ORIENTATION_PORTRAIT)) 
        {
            if (startsOnPage(modificationWrapper) == pageNo)
            {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Displayed only where its page position configuration selects the page; a missing
     * configuration means it is never shown.
     */
    public boolean canDisplayImage (ImageConfigurationWrapper imageWrapper, int pageNo)
    {
        // return true if current image wrapper should be displayed on the current page
        
        if (imageWrapper == null || imageWrapper.getImageConfiguration() == null)
        {
            return false;
        }

        return canDisplayOnPage(imageWrapper.getImageConfiguration().getPagePositionConfiguration(), pageNo);
    }

    /**
     * Returns the index of the preview page whose vertical range [start, start + height) contains
     * the rectangle's top y. With pages at 0 and 800, each 800 high, y = 800 gives page 1. Returns
     * -1 when there is no operation or rectangle, or when y lies outside all pages; -1 never
     * equals a valid page index.
     */
    private int startsOnPage(ModificationWrapper modificationWrapper)
    {
        if (modificationWrapper          == null 
         || modificationWrapper.getOperation() == null
         || modificationWrapper.getOperation().getTargetRectangle() == null)
        {
            return -1;
        }
        
        int y = modificationWrapper.getOperation().getTargetRectangle().y;
        
        for (int iteration = 0; iteration < mEditor.getPreviewDocumentHandler().getPages().size(); iteration++)
        {
            PreviewDocumentHandler.Page page = (PreviewDocumentHandler.Page) mEditor.getPreviewDocumentHandler().getPages().get(iteration);
            
            int pageStartOffset = page.getStartOffset();
            
            if (pageStartOffset <= y && pageStartOffset + page.getDimension().height > y)
            {
                return iteration;
            }
        }
        
        return -1;
    }
    
    /**
     * The configuration yields one flag per document page for the current page count. A null
     * configuration, a null array or a page index beyond the array all count as not shown.
     */
    private boolean canDisplayOnPage (PagePositionConfiguration pagePositionConfiguration, int currentPageNo)
    {
        // return true if given pagePositionConfiguration says, that something should be displayed on current page
        
        boolean[] displayOnPages;

        if (pagePositionConfiguration != null)
            displayOnPages = pagePositionConfiguration.getPagePositions(getDocumentPagesCount());
        else 
            displayOnPages = null;

        if (displayOnPages != null && displayOnPages.length > currentPageNo && displayOnPages[currentPageNo])
        {
            return true;
        }
            
        return false;
    }
    
    /**
     * Returns 0 when there is no editor or no preview handler, so position configurations are
     * evaluated against zero pages.
     */
    private int getDocumentPagesCount()
    {
        if (mEditor != null && mEditor.getPreviewDocumentHandler() != null)
        {
            return mEditor.getPreviewDocumentHandler().getNumberOfPages();
        }
        
        return 0;
    }

    /**
     * Reads the stored command values from the editor's properties; needs an editor.
     */
    public Map<String, MarkingDesignerProperties.CommandValueData> getCommandValues()
    {
        return getEditor().getProperties().getCommandValues();
    }

    /**
     * The store key is "className_ENCODINGNAME" from getCommandValueId. A value the user defined
     * in the plugin store wins over the built-in default for the encoding. Returns null when
     * either argument is null.
     */
    public CommandDefaultValue getDefaultValue (String className, Command.Encoding valueType)
    {
        // value stored in the plugin's command default value store
        CommandDefaultValueStore commandDefaultValueStore = MarkingDesignerPlugin.getDefault().getCommandDefaultValueStore();
        
        String id = getCommandValueId(className, valueType);
        
        if (id == null)
        {
            return null;
        }

        CommandDefaultValue defaultValue = (CommandDefaultValue) commandDefaultValueStore.getValues().get(id);
        
        if (defaultValue == null)
        {
            // no user defined default value exists, so use system default value
            defaultValue = PreferenceConstants.DEFAULT_VALUES_BY_ENCODING.get(valueType);
        }
        
        return defaultValue;
    }
    
    public boolean isLoading()
    {
        return mLoading;
    }
    
    /**
     * Container wrappers are skipped. Entries are keyed by Command, so a second wrapper for the
     * same command replaces the first.
     */
    public void addCommandWrapper (CommandWrapper commandWrapper)
    {
        // command wrappers are only collected while loading
        if (!mLoading)
            return;

        if (commandWrapper == null || commandWrapper.getCommand() == null)
        {
            return;
        }
        
        if (!commandWrapper.isContainer())
            mAllCommandWrappers.put(commandWrapper.getCommand(), commandWrapper);
    }
    
    
    /**
     * Stores the values of all collected commands which differ from their default value
     * (or have no default value) into the editor properties.
     */
    public void saveCommandValues()
    {
        List<MarkingDesignerProperties.CommandValueData> newValues = new ArrayList<>();

        // A command's value is kept when its path is known and there is no default, the value
        // differs from the default, the default has no type, or the types differ. For a default
        // "0" of type T, a wrapper holding "0" with type T is skipped and one holding "1" is kept.
        // Only commands collected during the last load are considered, and the resulting list
        // replaces all stored values.
        for (Command iterCommand: mAllCommandWrappers.keySet())
        {
            CommandDefaultValue defaultValue = getDefaultValue(iterCommand.getClassName(), iterCommand._getEncoding());
            CommandWrapper currentCommandWrapper = mAllCommandWrappers.get(iterCommand);

            if (currentCommandWrapper != null)
            {
                String commandFullPath = currentCommandWrapper.getFullPath();
                String commandValue = currentCommandWrapper.getValue();
                Command.Encoding defaultValueType = defaultValue == null ? null : defaultValue.getValueType();
                
                if (commandFullPath != null && (defaultValue == null || !defaultValue.getValue().equals(commandValue) || defaultValueType == null || !defaultValueType.equals(currentCommandWrapper.getValueType())))
                {
                    newValues.add(MarkingDesignerProperties.CommandValueData.createNew(commandFullPath, commandValue, currentCommandWrapper.getValueType() == null ? null : currentCommandWrapper.getValueType().name()));
                }
            }
        }

        // store the current values into root model so it will become persistent
        mEditor.getProperties().setCommandValues(newValues);
    }
    

    /**
     * Returns the id of the given command value provider to distinguish them by their class name
     * and encoding.
     * 
     * @param commandProvider   Provider which must have the methods getClassName and getValueType.
     * @return                  Concatenated string of class name and value type when both fields
     *                          are set, else null. 
     */
    public static String getCommandValueId (ICommandValueProvider commandProvider)
    {
        // A null provider yields null; otherwise the provider's class name and value type go
        // through the same rule as getDefaultValue.
        if (commandProvider == null)
        {
            return null;
        }

        return getCommandValueId(commandProvider.getClassName(), commandProvider.getValueType());
    }
    
    /**
     * Returns the id for the given class name and encoding.
     * 
     * @param className         Class name to calculate the id for.
     * @param valueType         Encoding to calculate the id for.
     * @return                  Concatenated string of class name and value type when both fields
     *                          are set, else null. 
     */
    private static String getCommandValueId (String className, Command.Encoding valueType)
    {
        if (className == null || valueType == null)
        {
            return null;
        }

        // A class name "a.B" with an encoding whose name is E gives "a.B_E".
        return className + "_" + valueType.name();
    }

    
    public List<ExtensionOwner> getExtensionOwners()
    {
        // Returns a new list each time, sorted by owner type in enum declaration order and then by
        // name. This gives the save matching and callers a fixed order that does not depend on the
        // HashMap.
        ArrayList<ExtensionOwner> owners = new ArrayList<ExtensionOwner>(mExtensionWrappers.values());

        Collections.sort(owners, new Comparator<ExtensionOwner>() {
            @Override
            public int compare(ExtensionOwner o1, ExtensionOwner o2)
            {
                int result = o1.getType().compareTo(o2.getType());
                
                if (result == 0)
                {
                    result = o1.getName().compareTo(o2.getName());
                }
                
                return result;
            }
        });
        
        return owners;
    }

    public AbstractExtensionOwner getCurrentOwner()
    {
        return mCurrentExtensionOwner;
    }

    /**
     * Returns true when the current owner was replaced or cleared, and false when an equal owner
     * is already current. Passing null always returns true, even when no owner was set.
     */
    public boolean changeOwner (AbstractExtensionOwner newOwner)
    {
        // change current extension point owner
        if (newOwner == null)
        {
            mCurrentExtensionOwner = null;
            return true;
        }
        
        if (!newOwner.equals(getCurrentOwner()))
        {
            mCurrentExtensionOwner = newOwner;
            
            return true;
        }
        
        return false;
    }

    /**
     * Returns the current owner if one is set. Otherwise it takes the owner of the first stack,
     * then of the first extension pack, then of the common list. Without createNewStackIfNotExists
     * the result may be null.
     */
    public AbstractExtensionOwner findCurrentOwner(boolean createNewStackIfNotExists)
    {
        // find current extension point owner which can be referenced by some classes to save their data
        if (mCurrentExtensionOwner != null)
        {
            return mCurrentExtensionOwner;
        }
        
        if (getConfiguration().getStacks() != null && getConfiguration().getStacks().size() > 0)
        {
            mCurrentExtensionOwner = mExtensionWrappers.get(getConfiguration().getStacks().get(0));
        }
        else if (getConfiguration().getExtensionPacks() != null && getConfiguration().getExtensionPacks().size() > 0)
        {
            mCurrentExtensionOwner = mExtensionWrappers.get(getConfiguration().getExtensionPacks().get(0));
        }
        else if (getConfiguration().getCommonStackExtensionConfigurations() != null)
        {
            mCurrentExtensionOwner = mExtensionWrappers.get(getConfiguration().getCommonStackExtensionConfigurations());
        }
        
        if (mCurrentExtensionOwner == null && createNewStackIfNotExists)
        {
            // An empty name makes createStack pick the first free "Stack_N" name.
            mCurrentExtensionOwner = createStack("");
        }
        
        return mCurrentExtensionOwner;
    }

}
