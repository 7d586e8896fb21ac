/*
 * Provides auto-correction settings per language, loaded lazily from the server. The first
 * getConfig for a language stores a null placeholder and returns null. It then resolves the hash
 * of the Configuration project's mtext.conf.xml and requests the config with that hash, or with
 * null when resolution fails. ConfigResourceCallback decodes the response AutoBean into an
 * AutoCorrectionConfig and replaces the placeholder, so later getConfig calls return it.
 */
package de.dorrevia.mtext.tonic.service;

import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.web.bindery.autobean.shared.AutoBean;
import com.google.web.bindery.autobean.shared.AutoBeanCodex;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.editor.controller.AutoCorrectionConfig;
import de.dorrevia.mtext.tonic.editor.controller.AutoCorrectionConfigProvider;
import de.dorrevia.mtext.tonic.resource.AutoCorrectionConfigData;
import de.dorrevia.mtext.tonic.resource.AutoCorrectionConfigFactory;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.resource.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;

import java.util.HashMap;
import java.util.List;

public class AutoCorrectionConfigService implements AutoCorrectionConfigProvider
   {

   private static final AutoCorrectionConfigFactory FACTORY = GWT.create(AutoCorrectionConfigFactory.class);

   /**
    * Holds null for languages whose load has started but has not produced a config.
    */
   private final HashMap<Language, AutoCorrectionConfig> mConfigs;
   private final ResourceLoader mResourceLoader;

   public AutoCorrectionConfigService(ResourceLoader resourceLoader)
      {
      mResourceLoader = resourceLoader;
      mConfigs = new HashMap<Language, AutoCorrectionConfig>();
      }

   @Override
   public AutoCorrectionConfig getConfig(final Language language)
      {
      if (mConfigs.containsKey(language))
         {
         return mConfigs.get(language);
         }
      // The placeholder makes repeated calls return null without another request; because
      // containsKey is checked, a language whose load never succeeds keeps returning null.
      mConfigs.put(language, null);
      FolderName configProject = FolderName.fromProjectName("Configuration");
      try
         {
         mResourceLoader.resolveResourceHash(null, new DocumentName(configProject, "mtext.conf.xml"), new Callback<String, Throwable>()
            {
            @Override
            public void onFailure(Throwable reason)
               {
               loadConfig(language, null);
               }

            @Override
            public void onSuccess(String hash)
               {
               loadConfig(language, hash);
               }
            });
         }
      catch (ResourceLoaderException e)
         {
         }
      return null;
      }

   /**
    * Runs after the hash lookup on both outcomes; if the request cannot be sent, the placeholder
    * stays null.
    */
   private void loadConfig(Language language, String hash)
      {
      try
         {
         LoadRequestBuilder.loadAutoCorrectionConfig(language, hash, new ConfigResourceCallback(language));
         }
      catch (RequestException e)
         {
         }
      }

   private class ConfigResourceCallback implements RequestCallback
      {
      private final Language mLanguage;

      public ConfigResourceCallback(Language language)
         {
         mLanguage = language;
         }

      @Override
      public void onResponseReceived(Request request, Response response)
         {
         // Responses other than 200 leave the null placeholder in place.
         if (response.getStatusCode() == 200)
            {
            AutoBean<AutoCorrectionConfigData> bean = AutoBeanCodex.decode(FACTORY, AutoCorrectionConfigData.class, response.getText());
            AutoCorrectionConfigData configData = bean.as();
            AutoCorrectionConfig config = new AutoCorrectionConfig(mLanguage);
            List<String> replacements = configData.getReplacements();
            // Replacements are a flat list of pairs: with size 5 the pairs are at indices 0-1 and
            // 2-3, and element 4 is dropped.
            for (int i = 0; i < replacements.size() - 1; i += 2)
               {
               config.addCorrection(replacements.get(i), replacements.get(i + 1));
               }
            String typoQuoteTriggers = configData.getTypoQuoteTriggers();
            List<String> typoQuotes = configData.getTypoQuotes();
            // Trigger character i takes the two quote strings at indices 2i and 2i+1; for example
            // three triggers read indices 0 to 5.
            for (int i = 0, index = 0; i < typoQuoteTriggers.length(); i++, index += 2)
               {
               config.addTypoQuotes(typoQuoteTriggers.charAt(i), typoQuotes.get(index), typoQuotes.get(index + 1));
               }
            mConfigs.put(mLanguage, config);
            }
         }

      @Override
      public void onError(Request request, Throwable exception)
         {
         }
      }
   }
