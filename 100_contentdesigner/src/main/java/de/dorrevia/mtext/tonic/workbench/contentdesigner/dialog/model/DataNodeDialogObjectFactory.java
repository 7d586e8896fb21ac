/*
 * Builds the dialog-object trees used to browse data nodes, from data node model objects, data
 * definitions, published data and system script properties. Each createDialogObjectTree overload
 * wraps model objects into dialog objects. Most overloads then merge that tree with a tree built
 * from definitions using concatUniqueName, may append extra branches, and sort the result. Model
 * objects are wrapped recursively through a Factory, so every node in a subtree gets the same
 * wrapper kind; the published-data and system branches use a subclass that builds paths from the
 * parent. Script properties are read two levels deep through Scriptable dynamic properties: first
 * the scope names, then the variables inside each scope.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.model;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScope;
import de.dorrevia.mtext.tonic.data.script.DataNodeList;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DataInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.workbench.common.TonicWorkbenchCommonUtils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDefDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.JavaScriptProposalObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.DataNodeObjectFactory;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.DataNodeRootObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DataNodeDialogObjectFactory {

    /**
     * Chooses the wrapper class; it is passed down the recursion so that descendants are wrapped
     * the same way as their root.
     */
    private interface Factory {
        DataNodeObjectDialogObject create(AbstractDataNodeObject modelObject);
    }

    /**
     * Combines the model objects for the element, the published data of the first instance of the
     * enclosing part when the element is a visitable parent, and the definitions from the
     * structure tree, then merges and sorts them.
     */
    public static DataNodeDialogObjectContainer createDialogObjectTree(AbstractObject model,
                                                                       boolean ignoreForEachOfStartElement) {
        List<AbstractDataNodeObject> dataNodeObjects = DataTreeUtils.getDataNodeObjects(model, ignoreForEachOfStartElement);
        DataNodeDialogObjectContainer modelObjectsContainer = createDialogObjectTreeFromModelObject(dataNodeObjects);
        if (model.getElement() instanceof AbstractVisitableParent) {
            List<AbstractDataNodeDialogObject> publishedDataObjects = getPublishedDataObjects(
                (AbstractVisitableParent)model.getElement());
            // Only the first scope's entries are checked; if the published root had no scope
            // child, the inner get(0) would throw IndexOutOfBoundsException.
            if (publishedDataObjects.size() > 0 &&
                publishedDataObjects.get(0).getChildren().get(0).getChildren().size() > 0) {
                modelObjectsContainer.addChild(publishedDataObjects.get(0));
            }
        }
        List<AbstractDataNodeDef> dataNodeDefsFromStructureTree =
            StructureTreeUtils.getDataNodeDefsFromStructureTree(model, false, ignoreForEachOfStartElement, true);
        DataNodeDialogObjectContainer dataDefsContainer =
            DataNodeDialogObjectUtils.createDialogObjectTreeFromDefinitions(dataNodeDefsFromStructureTree);
        DataNodeDialogObjectContainer result = DataNodeDialogObjectUtils.concatUniqueName(
            modelObjectsContainer,
            dataDefsContainer);
        DataNodeDialogObjectUtils.sort(result);
        return result;
    }

    /**
     * Same as the four-argument overload, but without the published data branch.
     */
    public static DataNodeDialogObjectContainer createDialogObjectTree(DataInstance instance, boolean isModel,
                                                                       ExtensionDef extensionDef) {
        return createDialogObjectTree(instance, isModel, extensionDef, false);
    }

    /**
     * A null instance gives a new empty mutable list; otherwise the root node is named
     * "publishedData", because substring(1) drops the leading "$".
     */
    public static List<AbstractDataNodeDialogObject> getPublishedDataObjects(DataInstance instance) {
        if (instance == null) {
            return new ArrayList<>();
        }

        DataNodeDef publishedDataDef = DataNodeDef.builder().setName("$publishedData".substring(1)).build();
        DataNodeDefDialogObject rootNode = new DataNodeDefDialogObject(publishedDataDef);

        Scriptable scriptable = instance.getPublishedDataScriptable();

        return getScriptableDataObjects(instance, rootNode, scriptable);
    }

    /**
     * Adds one JavaScriptProposalObject under rootNode for each scope name. When the scope's value
     * is a Scriptable, it adds a wrapped data node subtree under that scope for each variable.
     * Variable values that are neither a DataNodeList nor a script DataNode are skipped, and
     * scopes whose value is not a Scriptable stay empty.
     */
    private static List<AbstractDataNodeDialogObject> getScriptableDataObjects(DataInstance instance,
                                                                               DataNodeDefDialogObject rootNode,
                                                                               Scriptable scriptable) {
        Scriptable.Properties properties = scriptable.getDynamicProperties();
        for (String scope : properties.getNames()) {
            DataNodeDef scopeDef = DataNodeDef.builder().setName(scope).build();
            JavaScriptProposalObject scopeJsObj = new JavaScriptProposalObject(scopeDef);
            rootNode.addChild(scopeJsObj);

            Object scopeScriptable = properties.get(null, scope);
            if (scopeScriptable instanceof Scriptable) {
                Scriptable.Properties scopeProperties = ((Scriptable)scopeScriptable).getDynamicProperties();

                for (String varName : scopeProperties.getNames()) {
                    Object property = scopeProperties.get(null, varName);
                    DataNode node = null;

                    if (property instanceof DataNodeList) {
                        DataNodeList list = (DataNodeList)property;
                        // A list with three instances gives the node of instance 0; a list with no
                        // instances falls back to the list's own node.
                        node = list._instanceCount() == 0 ? list.getNode() : list._instance(0).getNode();
                    }
                    else if (property instanceof de.dorrevia.mtext.tonic.data.script.DataNode) {
                        node = ((de.dorrevia.mtext.tonic.data.script.DataNode)property).getNode();
                    }

                    if (node != null) {
                        // Runs before createDataNodeObject, so the model object built next comes
                        // from the node after its absent children have been added.
                        node.createAbsentChildren();
                        scopeJsObj.addChild(createDialogObjectFromModelObject(
                            DataNodeObjectFactory.createDataNodeObject(node), m -> new DataNodeObjectDialogObject(m) {
                                @Override
                                public String getPath() {
                                    String parentPath =
                                        getParent() != null ? getParent().getPath() : "";

                                    return DataNodeDialogObjectUtils.appendPath(parentPath, this);
                                }
                            }));
                    }
                }
            }
        }

        // Always returns a fixed-size list holding only the root, even when no scope was found.
        return Arrays.asList(rootNode);
    }

    /**
     * Uses only the first instance of the enclosing part, and only when that instance is a
     * DataInstance; a missing index, a missing part or any other case gives an empty list.
     */
    public static List<AbstractDataNodeDialogObject> getPublishedDataObjects(AbstractVisitableParent element) {
        Part parentPart = ElementFinder.getParentPart((Element)element);
        PartInstanceIndex instanceIndex = element.getPartInstanceIndex();
        if (instanceIndex != null && parentPart != null) {
            List<AbstractPartInstance> instances = instanceIndex.getPartInstanceList(parentPart);
            if (instances.size() > 0) {
                AbstractPartInstance instance = instances.get(0);
                if (instance instanceof DataInstance) {
                    return getPublishedDataObjects((DataInstance) instances.get(0));
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * Takes the instance's model objects, keeps only those with unique names, and merges them with
     * the definitions of the instance's part. It may add published data, then always adds the
     * system branch, and sorts the result.
     */
    public static DataNodeDialogObjectContainer createDialogObjectTree(DataInstance instance, boolean isModel,
                                                                       ExtensionDef extensionDef,
                                                                       boolean publishedData) {
        List<AbstractDataNodeObject> dataNodeObjects =
            DataTreeUtils.getDataNodeObjects(instance, isModel, false, extensionDef);
        List<AbstractDataNodeObject> dataNodeObjectsUniqueNames =
            DataTreeUtils.collectDataNodeObjectsWithUniqueName(dataNodeObjects);
        DataNodeDialogObjectContainer dialogObjectTreeFromModelObject =
            createDialogObjectTreeFromModelObject(dataNodeObjectsUniqueNames);

        AbstractPart part = instance.getPart();
        List<AbstractDataNodeDef> dataNodeDefsFromStructureTree =
            TonicWorkbenchCommonUtils.getDataNodeDefs((Element)part, false, false, true);
        DataNodeDialogObjectContainer dataDefsContainer =
            DataNodeDialogObjectUtils.createDialogObjectTreeFromDefinitions(dataNodeDefsFromStructureTree);
        DataNodeDialogObjectContainer result = DataNodeDialogObjectUtils.concatUniqueName(
            dialogObjectTreeFromModelObject,
            dataDefsContainer);

        // Published data is added only on request, and only when its document or logical document
        // scope has entries.
        if (publishedData) {
            List<AbstractDataNodeDialogObject> publishedDataObjects = getPublishedDataObjects(instance);
            // The published root is kept when either its document scope or its logical document
            // scope has at least one entry.
            if (!publishedDataObjects.isEmpty() &&
                (!publishedDataObjects.get(0).getChild(PublishedDataScope.DOCUMENT.getKeyword()).getChildren().isEmpty() ||
                !publishedDataObjects.get(0).getChild(PublishedDataScope.LOGICALDOCUMENT.getKeyword()).getChildren().isEmpty())) {
                result.addChild(publishedDataObjects.get(0));
            }
        }

        SystemScriptable systemScriptable = new SystemScriptable(null);
        // The root is named "system", because substring(1) drops the leading "$".
        DataNodeDef scriptableDataDef = DataNodeDef.builder().setName("$system".substring(1)).build();
        DataNodeDefDialogObject rootNode = new DataNodeDefDialogObject(scriptableDataDef);

        List<AbstractDataNodeDialogObject> systemScriptableObjects = getScriptableDataObjects(instance, rootNode, systemScriptable);
        // getScriptableDataObjects always returns one element, so the system root is added even
        // when it has no scopes.
        if (!systemScriptableObjects.isEmpty()) {
            result.addChild(systemScriptableObjects.get(0));
        }

        DataNodeDialogObjectUtils.sort(result);
        return result;
    }

    /**
     * Uses only the root's direct children as top-level entries; no definitions are merged in and
     * nothing is sorted.
     */
    public static DataNodeDialogObjectContainer createDialogObjectTree(DataNodeRootObject root) {
        List<AbstractDataNodeObject> children = root.getChildren();
        return createDialogObjectTreeFromModelObject(children);
    }

    private static DataNodeDialogObjectContainer createDialogObjectTreeFromModelObject(
                                                                                       List<AbstractDataNodeObject> objects) {
        DataNodeDialogObjectContainer result = new DataNodeDialogObjectContainer();
        createDialogObjectTreeFromModelObject(result, objects);
        return result;
    }

    /**
     * Wraps one model object and all of its descendants with the given factory and returns the
     * wrapper of the top object.
     */
    private static DataNodeObjectDialogObject createDialogObjectFromModelObject(
                                                                                AbstractDataNodeObject modelObject,
                                                                                Factory factory) {
        DataNodeObjectDialogObject result = factory.create(modelObject);
        List children = modelObject.getChildren();
        createDialogObjectTreeFromModelObject(result, children, factory);
        return result;
    }

    private static void createDialogObjectTreeFromModelObject(
                                                              DataNodeDialogObjectContainer parent,
                                                              Iterable<AbstractDataNodeObject> objects) {
        // The default factory wraps each model object in a plain DataNodeObjectDialogObject.
        createDialogObjectTreeFromModelObject(parent, objects, m -> new DataNodeObjectDialogObject(m));
    }

    /**
     * Works depth first, keeping the input order. For example, an object A with children B and C
     * becomes A under the parent, with B and then C under A's wrapper.
     */
    private static void createDialogObjectTreeFromModelObject(
                                                              DataNodeDialogObjectContainer parent,
                                                              Iterable<AbstractDataNodeObject> objects,
                                                              Factory factory) {
        for (AbstractDataNodeObject modelObject : objects) {
            DataNodeObjectDialogObject dialogObject = factory.create(modelObject);
            parent.addChild(dialogObject);

            List children = modelObject.getChildren();
            createDialogObjectTreeFromModelObject(dialogObject, children, factory);
        }
    }
}
