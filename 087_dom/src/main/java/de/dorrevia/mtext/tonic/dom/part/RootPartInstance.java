/*
 * Holds the per-run state of the top-level part instance that sits directly under a Root. It
 * records values that scripts read while running: document name, system destination,
 * environment-properties hash, the regression-test flag and the current user. These arrive through
 * the listener callbacks, or through the Builder when an instance is rebuilt. It also keeps
 * output-settings instances, a fragment list, resource hashes, recompute flags and a lazily
 * created data-changes record. reuse() drops the output settings and fragments so they can be
 * collected again. freezeCurrentUser() takes a snapshot of the current user's data from the
 * ContextRegistry.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScope;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScopeScriptable;
import de.dorrevia.mtext.tonic.data.script.CurrentUserScriptableDecorator;
import de.dorrevia.mtext.tonic.data.script.RegressionTestScriptable;
import de.dorrevia.mtext.tonic.data.script.SystemScriptable;
import de.dorrevia.mtext.tonic.data.script.UserInformation;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.data.script.dependencies.DataChangesRecord;
import de.dorrevia.mtext.tonic.dom.PublishedDataScopeElement;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.RootChild;
import de.dorrevia.mtext.tonic.dom.Undelete;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.oms.OutputSettingsInstance;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RootPartInstance extends AbstractPartInstance<RootPartInstance>
    implements RootChild<AbstractPartInstanceParent, AbstractPartInstance>,
    OutputSettingsInstancesHolder, SystemScriptable.SystemPropertiesAccessListener,
    RegressionTestScriptable.RegressionTestAccessListener,
    CurrentUserScriptableDecorator.CurrentUserAccessListener, PublishedDataScopeElement
{
  /**
   * Stored by systemDocumentNameAccessed when scripts read a null document name, so a recorded
   * access stays non-null and differs from the null field of a never-accessed name.
   */
  public static final String EMPTY_NAME = ";";

  /**
   * Null until the first addOutputSettingsInstance; reset to null by reuse() and
   * clearOutputSettingsInstances(), and getOutputSettingsInstances() then returns null rather than
   * an empty list.
   */
  private List<OutputSettingsInstance> mOutputSettingsInstances;
  private List<String> mFragmentsInstance;

  /**
   * Null until set or first added to; a set passed to setResourceHashes is kept as given, so later
   * addResourceHash calls from the Builder add into that same set.
   */
  private Set<String> mResourceHashes;
  private String mSystemDestination;

  /**
   * These four fields are written by the access callbacks below each time scripts read the
   * matching system value, with the last write winning; the Builder can also preset them.
   */
  private String mDocumentName;
  private boolean mRegressionTest;
  private String mCurrentUser;
  private String mSystemEnvPropertiesHash;
  private PublishedDataScopeScriptable mPublishedDataScopeScriptable;

  /**
   * Plain flags with no logic of their own; the Builder setters skip null, so a null Boolean keeps
   * whatever value the flag already has.
   */
  private boolean mNeedRecomputeChildren;
  private boolean mNeedRecomputeOnJvm;
  private boolean mNeedResetPublished;
  /**
   * Final and created in the constructor, so getLanguageDependencies() never returns null.
   */
  private final LanguageDependencies mLanguageDependencies;

  // created lazily by getDataChangesRecord()
  private DataChangesRecord mDataChangesRecord;

  public static final List<String> FORCE_RELOAD_FRAGMENTS = new ArrayList<String>();

  /**
   * Filled only by freezeCurrentUser() or the Builder; stays null if neither ran or no
   * UserInformation was registered.
   */
  private DataWithDefinition mFrozenCurrentUser;


  protected RootPartInstance(Root parent)
  {
    super(parent);
    mLanguageDependencies = new LanguageDependencies();
  }

  @Override
  public AbstractDataNodeDef getDataNodeChildDef(String name, boolean caseInsensitive)
  {
    // A child named Metadata is resolved to the metadata definition before the inherited lookup
    // runs; with caseInsensitive true, "METADATA" or "metadata" also match, otherwise only the
    // exact spelling does.
    if (caseInsensitive ? "Metadata".equalsIgnoreCase(name) : "Metadata".equals(name))
    {
      return getMetadataNodeDef();
    }

    return super.getDataNodeChildDef(name, caseInsensitive);
  }

  @Override
  public void reuse(boolean fragmentsChanged, ItemList<InstanceParam> definedParameters, boolean
      cornerStonesChanged, boolean changedAfterCornerStones, DataChangesRecord diff)
  {
    super.reuse(fragmentsChanged, definedParameters, cornerStonesChanged, changedAfterCornerStones,
        diff);

    // Runs after the base reuse, so the output settings and fragments of the previous run are
    // discarded and must be added again through addOutputSettingsInstance and setFragmentInstance.
    mOutputSettingsInstances = null;
    mFragmentsInstance = null;
  }

  @Override
  public Undelete<RootPartInstance> createUndelete()
  {
    return new UndeleteImpl(this, getParent());
  }

  public static final class UndeleteImpl
      extends AbstractPartInstanceUndeleteImpl<RootPartInstance, Builder>
  {
    protected UndeleteImpl(RootPartInstance element, Element parent)
    {
      super(element, parent);
    }

    @Override
    protected Builder createBuilder()
    {
      // The builder is made with a null parent; the constructor's cast of null to Root succeeds,
      // so no Root is needed here.
      return RootPartInstance.builder(null);
    }
  }

  @Override
  public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException
  {
    return visitor.visitRootPartInstanceStart(this, userData);
  }

  @Override
  public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult currentResult)
      throws DOMVisitorException
  {
    return visitor.visitRootPartInstanceEnd(this, currentResult);
  }

  public static Builder builder(Root parent)
  {
    return new Builder(parent);
  }

  public static class Builder
      extends AbstractPartInstance.Builder<RootPartInstance, Builder>
  {
    protected Builder(Root parent)
    {
      super(parent);
    }

    @Override
    protected RootPartInstance createInstance()
    {
      // The cast assumes the builder was created through builder(Root); any other parent type set
      // in mParent would fail here with a ClassCastException.
      return new RootPartInstance((Root)mParent);
    }

    public Builder addOutputSettingsInstance(OutputSettingsInstance value)
    {
      getBuiltInstance().addOutputSettingsInstance(value);
      return this;
    }

    public Builder setResourceHashes(Set<String> value)
    {
      getBuiltInstance().setResourceHashes(value);
      return this;
    }

    public void addResourceHash(String value)
    {
      // Creates the set on first use; because it is a HashSet, adding the same hash twice keeps
      // one entry.
      if (getBuiltInstance().mResourceHashes == null)
      {
        getBuiltInstance().mResourceHashes = new HashSet<String>();
      }

      getBuiltInstance().mResourceHashes.add(value);
    }

    public void addFragment(String value)
    {
      // Unlike the resource hashes, fragments go into a list, so order is kept and duplicates
      // remain.
      if (getBuiltInstance().mFragmentsInstance == null)
      {
        getBuiltInstance().mFragmentsInstance = new ArrayList<String>();
      }

      getBuiltInstance().mFragmentsInstance.add(value);
    }

    public void setSystemDestination(String systemDestination)
    {
      getBuiltInstance().mSystemDestination = systemDestination;
    }

    public void setDocumentName(String documentName)
    {
      getBuiltInstance().mDocumentName = documentName;
    }

    public void setRegressionTest(Boolean regressionTest)
    {
      // A null value leaves mRegressionTest unchanged (false for a fresh instance).
      if (regressionTest != null)
      {
        getBuiltInstance().mRegressionTest = regressionTest;
      }
    }

    public void setCurrentUser(String currentUser)
    {
      getBuiltInstance().mCurrentUser = currentUser;
    }

    public void setSystemEnvPropertiesHash(String systemEnvPropHash)
    {
      getBuiltInstance().mSystemEnvPropertiesHash = systemEnvPropHash;
    }

    /**
     * @param value
     *          - true, means "recomputation is required";
     *          false, means "reset recomputation-is-required-flag"; null leaves the flag unchanged.
     */
    public Builder setNeedRecomputeChildren(Boolean value)
    {
      if (value != null)
      {
        getBuiltInstance().setNeedRecomputeChildren(value);
      }
      return this;
    }

    /**
     * @param value
     *          - new value of the recompute-on-JVM flag; null leaves the flag unchanged.
     */
    public Builder setNeedRecomputeOnJvm(Boolean value)
    {
      if (value != null)
      {
        getBuiltInstance().setNeedRecomputeOnJvm(value);
      }
      return this;
    }

    public Builder setFrozenCurrentUser(DataWithDefinition value)
    {
      getBuiltInstance().mFrozenCurrentUser= value;
      return this;
    }
  }

  @Override
  protected boolean isRemovableParam(DataNode dataNode, ItemList<InstanceParam> definedParameters,
      boolean cornerStonesChanged)
  {
    // Only data nodes defined by a ParamDef can be removed, and only when at least one parameter
    // is defined. If the corner stones changed, a node is removable only when its name is among
    // the defined parameters. For example, with defined {a, b}, node "c" gives false and node "a"
    // gives true. Without a corner-stone change, every such param node is removable.
    if (dataNode.getDefinition() instanceof ParamDef && !definedParameters.isEmpty())
    {
      if (cornerStonesChanged)
      {
        // A node with a non-ParamDef definition, or any node when definedParameters is empty,
        // falls through to false below.
        return containsParamName(definedParameters, dataNode.getName());
      }
      else
      {
        return true;
      }
    }
    else
    {
      return false;
    }
  }

  private boolean containsParamName(ItemList<InstanceParam> definedParameters, String dataNodeName)
  {
    for (InstanceParam param : definedParameters)
    {
      // Name comparison is case-sensitive and stops at the first match; an empty list returns
      // false.
      if (dataNodeName.equals(param.getName()))
      {
        return true;
      }
    }
    return false;
  }

  public List<OutputSettingsInstance> getOutputSettingsInstances()
  {
    // Returns the live internal list, not a copy, or null when none was added since construction
    // or the last reset.
    return mOutputSettingsInstances;
  }

  public Set<String> getResourceHashes()
  {
    return mResourceHashes;
  }

  public void setResourceHashes(Set<String> value)
  {
    mResourceHashes = value;
  }

  public boolean hasResourceHashes()
  {
    // Null and empty are treated alike, so callers can check this instead of testing for null.
    return mResourceHashes != null && !mResourceHashes.isEmpty();
  }

  public String getSystemDestination()
  {
    return mSystemDestination;
  }

  public String getCurrentUser()
  {
    return mCurrentUser;
  }

  public String getDocumentName()
  {
    return mDocumentName;
  }

  public boolean getRegressionTest()
  {
    return mRegressionTest;
  }

  public String getSystemEnvPropertiesHash()
  {
    return mSystemEnvPropertiesHash;
  }

  public boolean isNeedRecomputeChildren()
  {
    return mNeedRecomputeChildren;
  }

  public void setNeedRecomputeChildren(boolean needRecomputeChildren)
  {
    mNeedRecomputeChildren = needRecomputeChildren;
  }

  public boolean isNeedRecomputeOnJvm()
  {
    return mNeedRecomputeOnJvm;
  }

  public void setNeedRecomputeOnJvm(boolean needRecomputeOnJvm)
  {
    mNeedRecomputeOnJvm = needRecomputeOnJvm;
  }

  @Override
  public void systemDocumentNameAccessed(String documentName)
  {
    // A null name is replaced by EMPTY_NAME so that a recorded access never leaves the field null.
    documentName = documentName == null ? EMPTY_NAME : documentName;
    mDocumentName = documentName;
  }

  @Override
  public void systemDestinationAccessed(String destination)
  {
    mSystemDestination = destination;
  }

  @Override
  public void systemEnvPropertiesAccessed(String properties)
  {
    mSystemEnvPropertiesHash = properties;
  }

  @Override
  public void addOutputSettingsInstance(OutputSettingsInstance outputSettingsInstance)
  {
    if (mOutputSettingsInstances == null)
    {
      // The list is created lazily, so the first call after reuse() or
      // clearOutputSettingsInstances() starts a fresh list.
      mOutputSettingsInstances = new ArrayList<OutputSettingsInstance>();
    }

    mOutputSettingsInstances.add(outputSettingsInstance);
  }

  @Override
  public void clearOutputSettingsInstances()
  {
    // set all OSIs to null
    mOutputSettingsInstances = null;
  }

  public void setFragmentInstance(List<String> fragmentsInstance)
  {
    mFragmentsInstance = fragmentsInstance;
  }

  public List<String> getFragmentsInstance()
  {
    return mFragmentsInstance;
  }

  public boolean hasFragmentsInstance()
  {
    // Like hasResourceHashes, this is false both for a null list and for an empty one.
    return mFragmentsInstance != null && !mFragmentsInstance.isEmpty();
  }

  @Override
  public void regressionTestAccessed(boolean regressionTest)
  {
    mRegressionTest = regressionTest;
  }

  @Override
  public void currentUserAccessed(String currentUser)
  {
    mCurrentUser = currentUser;
  }

  @Override
  public PublishedDataScope[] getScopes()
  {
    // A new array is built on each call, so a caller that changes it does not affect later calls;
    // the root takes part in the DOCUMENT and LOGICALDOCUMENT scopes.
    return new PublishedDataScope[] {
        PublishedDataScope.DOCUMENT, PublishedDataScope.LOGICALDOCUMENT};
  }

  @Override
  public PublishedDataScopeScriptable getScriptable()
  {
    // Created on first request and then reused, so every caller for this instance shares one
    // scriptable and the data published into it.
    if (mPublishedDataScopeScriptable == null)
    {
      mPublishedDataScopeScriptable = new PublishedDataScopeScriptable();
    }

    return mPublishedDataScopeScriptable;
  }

  public boolean isNeedResetPublished()
  {
    return mNeedResetPublished;
  }

  public void setNeedResetPublished(boolean needResetPublished)
  {
    mNeedResetPublished = needResetPublished;
  }

  public LanguageDependencies getLanguageDependencies()
  {
    return mLanguageDependencies;
  }

  public DataChangesRecord getDataChangesRecord()
  {
    if (mDataChangesRecord == null)
    {
      mDataChangesRecord = new DataChangesRecord();
    }
    return mDataChangesRecord;
  }

  @Override
  public void freezeCurrentUser()
  {
    // If no UserInformation is registered in the ContextRegistry, nothing happens and any earlier
    // frozen user stays.
    UserInformation userInformation = (UserInformation)ContextRegistry.getInstance().get(UserInformation.class);
    if (userInformation != null)
    {
      try
      {
        mFrozenCurrentUser = userInformation.getCurrentUserDataWithDefinition();
      }
      catch (UserLoadPendingException e)
      {
        // If the user is still loading, the exception goes to the global handler and
        // mFrozenCurrentUser keeps its previous value.
        UserLoadPendingException.globalHandler(e);
      }
    }
  }

  public DataWithDefinition getFrozenCurrentUser()
  {
    return mFrozenCurrentUser;
  }
}
