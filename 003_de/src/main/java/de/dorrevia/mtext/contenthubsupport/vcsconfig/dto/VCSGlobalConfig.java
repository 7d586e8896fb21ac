/*
 * Holds the global VCS configuration, which is a version string and the list of known Git hosts.
 * Lookups scan the host list by id. resolveVariables mutates the user info of every host and
 * repository in place. The no-argument constructor leaves the version empty, which makes
 * VCSConfig.assertVersionsMatch skip its comparison.
 */
package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSVariableResolverException;

import java.util.ArrayList;
import java.util.List;

public class VCSGlobalConfig
{
   private String mVersion;
   private List<GitHost> mHosts;

   public VCSGlobalConfig(String version, List<GitHost> hosts)
   {
      mVersion = version;
      mHosts = hosts;
   }

   public VCSGlobalConfig()
   {
      mVersion = "";
      mHosts = new ArrayList<>();
   }

   /**
    * Unlike the no-argument constructor, this sets version "1", so a version check against it is
    * actually performed.
    */
   public static VCSGlobalConfig getEmptyWithLatestVersion() {
      final VCSGlobalConfig emptyGlobalConfig = new VCSGlobalConfig();
      emptyGlobalConfig.setVersion("1");
      return emptyGlobalConfig;
   }

   public String getVersion()
   {
      return mVersion;
   }

   public void setVersion(String version)
   {
      mVersion = version;
   }

   public List<GitHost> getHosts()
   {
      return mHosts;
   }

   public void setHosts(List<GitHost> hosts)
   {
      mHosts = hosts;
   }

   /**
    * Gives the same answer as getHost(hostId) != null. Every host id must be non-null.
    */
   public boolean hasHost(String hostId)
   {
      return mHosts.stream().anyMatch(h -> h.getHostId().equals(hostId));
   }

   public GitHost getHost(String hostId)
   {
      for (GitHost gitHost : mHosts)
      {
         if (gitHost.getHostId().equals(hostId))
         {
            return gitHost;
         }
      }
      return null;
   }

   /**
    * Resolves host-level user info first and then repository-level user info, skipping null
    * entries. An exception from any resolve call propagates at once, so earlier entries stay
    * resolved and later ones are left untouched.
    */
   public void resolveVariables(VCSConfigVariableResolver resolveVariableProvider) throws VCSVariableResolverException {
      for (GitHost host : mHosts)
      {
         if (host.getUserInfo() != null)
         {
            host.getUserInfo().resolve(resolveVariableProvider);
         }

         for (GitRepository repo : host.getRepos())
         {
            if (repo.getUserInfo() != null)
            {
               repo.getUserInfo().resolve(resolveVariableProvider);
            }
         }
      }
   }
}
