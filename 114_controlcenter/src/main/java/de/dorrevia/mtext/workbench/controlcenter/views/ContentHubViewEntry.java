/*
 * Wraps a content hub resource for display in a view. The constructor copies every field of the
 * given resource into the superclass and wraps its pristine resource the same way, recursively. It
 * also strips a leading "\root" from the path and turns the creator and modifier GUIDs into
 * presentation names through the user helper. getAdapter hands property sheets a single lazily
 * built ContentHubViewPropertySource that shares this entry and its server communication. The view
 * parent is not set by the constructor and must be assigned afterwards through setViewParent.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubResource;
import de.dorrevia.mtext.internalapi.activation.IMUserHelper;
import de.dorrevia.mtext.internalapi.activation.MTextUser;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.views.properties.IPropertySource;

public class ContentHubViewEntry extends ContentHubResource implements IAdaptable {

    /**
     * Null until the first IPropertySource request, then reused so every property sheet works on
     * the same source.
     */
    private ContentHubViewPropertySource mPropertySource;
    private ContentHubViewServerCommunication mServerCommunication;
    private String mModifiedByUserName;
    private String mCreatedByUserName;
    private String mViewPath;
    private ContentHubViewEntry mViewParent;


    /**
     * The pristine resource is wrapped inside the super(...) argument list. The recursion ends at
     * the first pristine that has no pristine of its own.
     */
    public ContentHubViewEntry(ContentHubResource resource, ContentHubViewServerCommunication serverCommunication, IMUserHelper userHelper) {
        super(resource.getId(),
                resource.isOverlaid(),
                resource.isVersion(),
                resource.getPath(),
                resource.getName(),
                resource.getTitle(),
                resource.getDescription(),
                resource.getCreatedBy(),
                resource.getCreatedOn(),
                resource.getModifiedBy(),
                resource.getModifiedOn(),
                resource.getContentHash(),
                resource.getActiveVersion(),
                resource.getState(),
                getPristine(resource.getPristine(), serverCommunication, userHelper),
                resource.getVersions(),
                resource.getResourceParent());

        // For example, "\root\docs\a.xml" becomes "\docs\a.xml"; a path without the prefix is kept
        // as is.
        mViewPath = getPathWithoutRoot(resource.getPath());
        // When the helper knows no user for the GUID, the raw GUID string is shown instead of a
        // presentation name.
        MTextUser modifiedUser = userHelper.getUserByGUID(resource.getModifiedBy());
        if (modifiedUser != null) {
            mModifiedByUserName = modifiedUser.getPresentationName();
        } else {
            mModifiedByUserName = resource.getModifiedBy();
        }
        MTextUser createdUser = userHelper.getUserByGUID(resource.getCreatedBy());
        if (createdUser != null) {
            mCreatedByUserName = createdUser.getPresentationName();
        } else {
            mCreatedByUserName = resource.getCreatedBy();
        }
        mServerCommunication = serverCommunication;
    }

    public ContentHubViewEntry getViewParent() {
        return mViewParent;
    }

    public void setViewParent(ContentHubViewEntry value) {
        mViewParent = value;
    }

    /**
     * Static because it runs in the super(...) arguments, before the instance exists. A null
     * pristine stays null.
     */
    private static ContentHubResource getPristine(ContentHubResource pristine, ContentHubViewServerCommunication serverCommunication, IMUserHelper userHelper) {
        if (pristine != null) {
            return new ContentHubViewEntry(pristine, serverCommunication, userHelper);
        }
        return null;
    }

    /**
     * Null input returns null; only a path that begins exactly with "\root" is shortened.
     */
    static String getPathWithoutRoot(String path) {
        if (path != null) {
            return path.startsWith("\\root") ? path.substring("\\root".length()) : path;
        }
        return path;
    }

    /**
     * Separators are those of the default file system. A path with a single element has no parent,
     * so it yields null, as does null input.
     */
    static String getParentFolderPathFromResourcePath(String path) {

        if (path != null) {
            Path parent = Paths.get(path).getParent();
            if (parent != null) {
                return parent.toString();
            }
        }
        return null;
    }

    /**
     * Only IPropertySource is supported; every other adapter request returns null.
     */
    public Object getAdapter(Class adapter) {
        if (adapter == IPropertySource.class) {
            if (mPropertySource == null) {
                mPropertySource = new ContentHubViewPropertySource(mServerCommunication, this);
            }
            return mPropertySource;
        }
        return null;
    }

    public String getModifiedByUserName() {
        return mModifiedByUserName;
    }

    public void setModifiedByUserName(String modifiedByUserName) {
        mModifiedByUserName = modifiedByUserName;
    }

    public String getCreatedByUserName() {
        return mCreatedByUserName;
    }

    public void setCreatedByUserName(String createdByUserName) {
        mCreatedByUserName = createdByUserName;
    }

    public String getViewPath() {
        return mViewPath;
    }

    public void setViewPath(String viewPath) {
        mViewPath = viewPath;
    }
}
