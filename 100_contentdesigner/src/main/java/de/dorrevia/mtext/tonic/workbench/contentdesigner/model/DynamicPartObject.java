/*
 * Tree object for a part that includes another document by URI. It resolves the part's resolved
 * URI to a workspace file and builds its label from the decoded resource name. It delegates dirty
 * state, the text file buffer and the Saveable to a ReferencedObjectManager. getReferencedFile
 * resolves the URI again on each call, so the label, opening the resource and the document name
 * follow the current URI, while the manager was given the file found at construction. The lock
 * flag is fixed at construction.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPartInstance;
import de.dorrevia.mtext.tonic.resource.UriDecoder;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.List;

import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.ui.Saveable;

/**
 * {@link IObject} for 'mtext:include-document' elements.
 */
public class DynamicPartObject extends PartObject implements IReferenceObject, ILockableAbstractPartObject {
  /**
   * Supplies the buffer, dirty state and Saveable of the referenced file; disconnectFileBuffer
   * forwards to it.
   */
  private final ReferencedObjectManager mRefObjectManager;
  private final Part mDynamicPart;
  private boolean mLocked = false;

  public DynamicPartObject(Part dynamicPart, AbstractObject parent, final ContentDesigner editor, boolean locked) {
    super(dynamicPart, parent, editor);

    // Must be assigned before the manager is built, because getReferencedFile, called for the
    // manager's constructor, reads mDynamicPart.
    mDynamicPart = dynamicPart;
    mRefObjectManager = new ReferencedObjectManager(mEditor, getClass(), getReferencedFile(), editor.getReferencedResourceSaveListener());
    mLocked = locked;
  }

  @Override
  public ITextFileBuffer getReferencedFileBuffer() {
    return mRefObjectManager.getBuffer();
  }

  @Override
  protected String getObjectName() {
    String key = PartObject.class.getSimpleName() + ".Label";
    return Messages.getString(key);
  }

  @Override
  protected StyledString prepareLabel(boolean expanded, StyledString result, boolean indent) {
    String name = getObjectName();

    // Label order: a bold '*' when dirty, the part label, then the quoted resource name without
    // extension, or the raw resolved URI when no name is found, and a space before the base class
    // adds the rest.
    if (isDirty()) {
      result.append("*", getDirtyStyle());
    }

    result.append(name, getNameStyle());
    String modelName = getResourceName(true);
    if (!Utils.isEmpty(modelName)) {
      modelName = "\"" + modelName + "\"";
      result.append(" " + modelName, getIdStyle());
    } else if (!Utils.isEmpty(mDynamicPart.getResolvedUri())) {
      result.append(" " + mDynamicPart.getResolvedUri(), getIdStyle());
    }
    result.append(" ");
    return super.prepareLabel(expanded, result, indent);
  }

  protected StyledString.Styler getDirtyStyle() {
    return new StyledString.Styler() {
      @Override
      public void applyStyles(final TextStyle textStyle) {
        textStyle.font = JFaceResources.getFontRegistry().getBold("AbstractObject.Font");
      }
    };
  }

  public String getResourceName(boolean removeExt) {
    String uri = mDynamicPart.getResolvedUri();
    if (Utils.isEmpty(uri)) {
      return "";
    }
    // A URI with a scheme must use mtx:, otherwise an error is logged and no name is returned;
    // after decoding, the first four characters, the mtx: scheme, are cut off before DocumentName
    // extracts the name.
    if (uri.contains(":")) {
      if (!uri.startsWith("mtx:")) {
        CommonPlugin.logError(getClass(), "invalid resource uri " + uri);
        return "";
      }
      UriDecoder uriDecoder = (UriDecoder)ServiceRegistry.getInstance().getService(UriDecoder.class);
      uri = uriDecoder.decode(uri);
      // remove scheme part
      uri = uri.substring(4);
    }
    String name = DocumentName.fromResourceName(uri).getName();
    return removeExt ? removeExt(name) : name;
  }

  @Override
  public boolean isDirty() {
    return mRefObjectManager.isDirty();
  }

  @Override
  public IFile getReferencedFile() {
    String uri = mDynamicPart.getResolvedUri();
    IFile result = null;
    if (!Utils.isEmpty(uri)) {
      // The reference is resolved against the project of the file being edited, using the root
      // part instance's fragment list when there is one; without a root, an instance or fragments,
      // null is passed.
      IProject project = mEditor.getCurrentFile().getProject();
      String[] fragments = null;
      Root root = getElement().getRoot();
      RootPartInstance rootPartInstance = (root == null) ? null : root.getRootPartInstance();
      if (rootPartInstance != null) {
        List<String> fragmentsList = rootPartInstance.getFragmentsInstance();
        if (fragmentsList != null) {
          fragments = fragmentsList.toArray(new String[fragmentsList.size()]);
        }
      }
      String filePath = WorkspaceResourceUtils.resolveResourceReference(project, fragments, uri, getResourceType(), true, true);
      // An unresolvable reference yields null rather than a file handle.
      if (filePath == null) {
        return null;
      }
      result = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(filePath));
    }
    return result;
  }

  protected ResourceType getResourceType() {
    return ResourceType.TONIC_MODEL;
  }

  @Override
  public IReferenceObject getReferencedRoot() {
    // This object counts as the referenced root only while its URI resolves to a file; otherwise
    // the base class decides.
    if (getReferencedFile() != null) {
      return this;
    }
    return super.getReferencedRoot();
  }

  @Override
  public void openReferencedResource() {
    IFile file = getReferencedFile();
    if (file != null) {
      WorkspaceResourceUtils.openFileInDefaultEditor(file);
    }
  }

  @Override
  public Part getReferencedRootElement() {
    return mDynamicPart;
  }

  @Override
  public DocumentName getReferencedDocumentName() {
    IFile file = getReferencedFile();
    if (file != null) {
      return DocumentName.fromPath(PathUtil.toMTextPath(file.getFullPath(), false));
    }
    return null;
  }

  @Override
  public Saveable getSaveable() {
    return mRefObjectManager.getSaveable();
  }

  public void disconnectFileBuffer() {
    mRefObjectManager.disconnectFileBuffer();
  }

  @Override
  public boolean isLocked() {
    return mLocked;
  }

  @Override
  public boolean isLockingVisibilityOverride() {
    // Locking visibility is overridden when the grandparent can be edited; the parent must be a
    // ModelObject or the cast fails.
    ModelObject parent = (ModelObject)getParent();
    return parent.getParent().canBeEdited();
  }
}
