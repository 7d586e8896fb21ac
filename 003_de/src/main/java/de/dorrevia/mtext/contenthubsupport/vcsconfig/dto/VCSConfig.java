package de.dorrevia.mtext.contenthubsupport.vcsconfig.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the global, user and role configurations that are read together.
 */
public class VCSConfig
{
   private final VCSGlobalConfig mGlobalConfig;
   private final VCSUserConfig mUserConfig;

   private final List<VCSRoleConfig> mRoleConfigs;

   /**
    * Used to refer to certain configuration files by key
    */
   public enum ConfigType
   {
      /**
       * Global Config file which contains informations about hosts and the related repositories
       */
      GLOBAL,
      /**
       * Contains Configuration for a specified Role
       */
      ROLE,
      /**
       * Contains Configuration for a specified User
       */
      USER
   }

   /**
    * The role list is stored as given, so a null list stays null.
    */
   public VCSConfig(VCSGlobalConfig config, VCSUserConfig refConfig, List<VCSRoleConfig> roleConfigs)
   {
      mGlobalConfig = config;
      mUserConfig = refConfig;

      mRoleConfigs = roleConfigs;
   }

   public VCSConfig(VCSGlobalConfig config, VCSUserConfig refConfig)
   {
      mGlobalConfig = config;
      mUserConfig = refConfig;

      mRoleConfigs = new ArrayList<>();
   }

   /**
    * Both defaults use version "1", so assertVersionsMatch passes on a fresh instance.
    */
   public VCSConfig(){
      mGlobalConfig = VCSGlobalConfig.getEmptyWithLatestVersion();
      mUserConfig = VCSUserConfig.getEmptyWithLatestVersion();

      mRoleConfigs = new ArrayList<>();
   }

   public VCSGlobalConfig getGlobalConfig()
   {
      return mGlobalConfig;
   }

   public VCSUserConfig getUserConfig()
   {
      return mUserConfig;
   }

   public List<VCSRoleConfig> getRoleConfigs() {
      return mRoleConfigs;
   }

   // Throws if the global and user config versions differ
   public void assertVersionsMatch() {
      // A missing global or user config skips the check rather than failing it.
      if(mGlobalConfig == null || mUserConfig == null) {
         return;
      }

      String globalConfigVersion = mGlobalConfig.getVersion();
      String userConfigVersion = mUserConfig.getVersion();

      if((globalConfigVersion == null || globalConfigVersion.isEmpty())
         || (userConfigVersion == null || userConfigVersion.isEmpty())
      ) {
         return; // If either version is empty the check is skipped.
      }

      // The comparison is an exact string match, so "1" and "1.0" are incompatible.
      if(!globalConfigVersion.equals(userConfigVersion)) {
         throw new IllegalStateException(String.format("Incompatible versions of global (v%s) and user (v%s) VCS config versions)", globalConfigVersion, userConfigVersion));
      }
   }

}
