/*
 * Turns items dropped on the forms designer into GEF commands. A dictionary variable, or a
 * variable file read through VariableFactory, becomes a text field showing the variable name. A
 * model file becomes a CreateFromMGrafDataCommand, and a data model file is loaded and handled
 * like a dropped data model node. For a data model node, the uses check runs first, then each leaf
 * under the node gets a text field, stacked downward from the drop point. Unsupported file types
 * return null, and read failures also return null after an error message.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.dnd.DropDataModelUtils;
import de.dorrevia.mtext.workbench.common.dnd.IDropDataModelCommandFactory;
import de.dorrevia.mtext.workbench.common.dnd.IDropResourceCommandFactory;
import de.dorrevia.mtext.workbench.common.syntax.SyntaxAnalysisHelper;
import de.dorrevia.mtext.workbench.common.syntax.UsesData;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.datadictionary.api.DictionaryVariable;
import de.dorrevia.mtext.workbench.datadictionary.api.VariableFactory;
import de.dorrevia.mtext.workbench.datadictionary.api.VariableFactoryException;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObjectRoot;
import de.dorrevia.mtext.workbench.forms.model.command.CreateFromMGrafDataCommand;
import de.dorrevia.mtext.workbench.forms.model.command.CreateTextFieldCommand;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class MGrafDropResourceFactory implements IDropResourceCommandFactory, IDropDataModelCommandFactory{

    /**
     * Translates drop locations before text fields are created at them.
     */
    private final DesignerXYLayoutPolicy mLayoutPolicy;

    public MGrafDropResourceFactory(DesignerXYLayoutPolicy layoutPolicy) {
        mLayoutPolicy = layoutPolicy;
    }

    public Command processVariable(EditPart target, DictionaryVariable variable, Point location) {
        String text = variable.getName().toMTextString();
        return createTextFieldCommand(target, location, text);
    }

    @Override
    public Command processResource(EditPart target, Object resource, Point location) {
        if (resource instanceof DictionaryVariable) {
            return processVariable(target, (DictionaryVariable) resource, location);
        } else {
            // Anything that is not a DictionaryVariable must be an IFile; the drop target's model
            // must be a DesignerObjectRoot for model files and a ContainerObject for text fields.
            IFile file = (IFile) resource;
            WorkbenchResourceType type = WorkbenchResourceType.getResourceType(file);
            if (WorkbenchResourceType.MODEL.equals(type)) {
                return new CreateFromMGrafDataCommand(file, (DesignerObjectRoot) target.getModel());
            } else if (WorkbenchResourceType.VARIABLE.equals(type)) {
                DictionaryVariable variable;
                try {
                    variable = VariableFactory.getVariable(file);
                } catch (VariableFactoryException e) {
                    CommonPlugin.errorMessage(getClass(), "Error", "Error reading variable definition. ");
                    return null;
                }
                return processVariable(target, variable, location);
            } else if (WorkbenchResourceType.DATA_MODEL.equals(type)) {
                try {
                    DataModelNode dataModelNode = DataModelLoader.loadDataModel(file, CommonPlugin.getWorkbenchResourceProvider());
                    return processDataModelNode(target, dataModelNode, file, location);
                } catch (Exception e) {
                    CommonPlugin.errorMessage(getClass(), "Error", "Error reading data model. ");
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    private Command createTextFieldCommand(EditPart target, Point location, String text) {
        // Wraps the point in a one-point list so the layout policy can translate it. The zero-size
        // rectangle then places the text field at the translated point.
        PointList points = new PointList(1);
        points.addPoint(location);
        mLayoutPolicy.translateRequestPoints(points);
        location = points.getFirstPoint();
        return new CreateTextFieldCommand((ContainerObject) target.getModel(), new Rectangle(location.x, location.y, 0, 0), text);
    }

    @Override
    public Command processDataModelNode(EditPart target, DataModelNode node, IFile dataModelFile, Point location) {
        ISyntaxElement syntax = null;
        ISyntaxElement rootSyntax = null;
        DesignerObject model = (DesignerObject) target.getModel();
        
        // A root with its own root syntax uses that syntax and the page info's root syntax;
        // otherwise the model element and its root are used.
        if ( model instanceof DesignerObjectRoot) {
            syntax = ((DesignerObjectRoot) model).getRootSyntax();
            rootSyntax = ((DesignerObjectRoot) model).getPageInfo().getRootSyntax();
        }
        if ( syntax == null) {
            syntax = model.getElement();
            rootSyntax = syntax.getRoot();
        }

        // Nothing is created when the uses check rejects the node.
        if (!checkUses(node, rootSyntax)) {
            return null;
        }
        
        CompoundCommand usesCommand = new CompoundCommand();
        // Besides building the data provider name, this call can collect extra commands into
        // usesCommand.
        String text = DropDataModelUtils.getDataProviderFullName(node, dataModelFile, syntax, usesCommand);

        
        CompoundCommand result = new CompoundCommand();
        addTextField(target, location, text, node, result);
        // The collected uses commands are added for ordinary nodes but not for metadata nodes.
        if (!(node instanceof MetadataNode)) {
            result.add(usesCommand);
        }
        // In GEF, unwrap returns the single contained command when there is only one, and the
        // compound otherwise.
        return result.unwrap();
    }

    public boolean checkUses(DataModelNode node, ISyntaxElement rootSyntax) {

        // Without a root syntax there is nothing to check, so the drop is allowed.
        if (rootSyntax == null) {
            return true;
        }

        SyntaxAnalysisHelper helper = CommonPlugin.getInstance().getSyntaxAnalysisHelper();

        IProject currentProject = EclipseUtils.getCurrentProject();

        ISourceCodeLine[] lines = rootSyntax.getSourceCode().getLines();
        // Checks the root syntax, across all of its source lines, for the data provider named by
        // the node's metadata key; a null result rejects the drop.
        UsesData usesData = helper.checkUsesForDataModel(currentProject, rootSyntax, lines.length, VariableName.newDataProviderName(node.getMetadataKey()), true);
        if (usesData == null) {
            return false;
        }

        return true;

    }

    /**
     * Walks up from the part's figure to the first ScalableFigure and returns its scale times
     * 1000, so a scale of 0.5 gives 500. It returns 1 when the part is not graphical or no
     * ancestor is scalable.
     */
    private double getZoom(EditPart part) {

        if (part instanceof AbstractGraphicalEditPart) {

            IFigure figure = ((AbstractGraphicalEditPart) part).getFigure();
            IFigure root = figure;
            while (root != null) {
                if (root instanceof ScalableFigure) {
                    return ((ScalableFigure) root).getScale() * 1000;
                }
                root = root.getParent();
            }
            return 1;
        }
        return 1;
    }

    private void addTextField( EditPart target, Point location, String text, DataModelNode node, CompoundCommand result) {

        // Nodes with children recurse and append a dot and the child name to the path. For
        // example, node a with leaf children b and c produces text fields a.b and a.c.
        if (node.getChildLength() != 0) {
            for (int i=0; i<node.getChildLength(); i++) {
                DataModelNode child = node.getChild(i);
                addTextField(target, location, text + "." + child.getName(), child, result);
            }
            return;
        }
        
        result.add(createTextFieldCommand(target, location, text));
        
        // After each leaf, the shared location moves down by modelToScreen(12) times the zoom, so
        // the next field lands below it. The caller's Point is changed as a result.
        double shift = DesignerXYLayoutPolicy.modelToScreen(12) * getZoom(target);
        location.setLocation(location.x, location.y + (int) (shift));
    }

    
}
