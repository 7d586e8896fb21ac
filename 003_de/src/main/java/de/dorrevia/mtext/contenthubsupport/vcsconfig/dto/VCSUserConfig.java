/*
 * Holds the user-side VCS configuration, which is a version and a list of host references that are
 * looked up by host id. resolveVariables fills in the user info of each host reference and
 * repository reference in place. The no-argument constructor leaves the version empty, and
 * getEmptyWithLatestVersion sets it to "1".
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSVariableResolverException;

import java.util.ArrayList;
import java.util.List;

/**
 * With NON_EMPTY, Jackson omits null or empty properties, so the default empty version and an
 * empty host list are not written.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class VCSUserConfig
{
   // config versions must match
   private String mVersion;
   protected List<GitHostRef> mHostRefs;

   public VCSUserConfig(String version, List<GitHostRef> hostRefs)
   {
      mVersion = version;

      mHostRefs = hostRefs;
   }

   public VCSUserConfig()
   {
      mVersion = "";
      mHostRefs = new ArrayList<>();
   }

   public static VCSUserConfig getEmptyWithLatestVersion() {
      final VCSUserConfig emptyUserConfig = new VCSUserConfig();
      emptyUserConfig.setVersion("1");
      return emptyUserConfig;
   }

   public String getVersion()
   {
      return mVersion;
   }

   public void setVersion(String version)
   {
      mVersion = version;
   }

   public List<GitHostRef> getHostRefs() { return mHostRefs; }

   public void setHostRefs(List<GitHostRef> hostRefs) { mHostRefs = hostRefs; }

   /**
    * Returns the first host reference whose id equals hostId, or null. Stored host ids must be
    * non-null.
    */
   public GitHostRef getHostRef(String hostId) {
      for (GitHostRef hostRef : mHostRefs)
      {
         if (hostRef.getHostId().equals(hostId))
         {
            return hostRef;
         }
      }
      return null;
   }

   /**
    * Handles host references before their repository references and skips null user info. The
    * first exception stops the loop and leaves earlier entries already resolved.
    */
   public void resolveVariables(VCSConfigVariableResolver resolveVariableProvider) throws VCSVariableResolverException {
      for (GitHostRef hostRef : mHostRefs)
      {
         if (hostRef.getUserInfo() != null)
         {
            hostRef.getUserInfo().resolve(resolveVariableProvider);
         }

         for (GitRepositoryRef repoRef : hostRef.getRepoRefs())
         {
            if (repoRef.getUserInfo() != null)
            {
               repoRef.getUserInfo().resolve(resolveVariableProvider);
            }
         }
      }
   }
}
