/*
 * Loads spell-check dictionaries through a browser Web Worker created from a script under the root
 * context. load posts the URLs of a language's .bin and .json resources to the worker and returns
 * null. The worker later answers with an onDictionaryInit or onFailed message, which the JSNI
 * handler routes to dictionaryInitialized or dictionaryInitializationFailed to fire the loaded or
 * failed event. get creates one shared instance from a given or context-registered resource
 * loader.
 */
package de.dorrevia.mtext.tonic.service;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.editor.spellcheck.Dictionary;
import de.dorrevia.mtext.tonic.editor.spellcheck.TypoDictionary;
import de.dorrevia.mtext.tonic.resource.AbstractResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.resource.ResourceLoadListener;
import de.dorrevia.mtext.tonic.resource.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

public class DictionaryLoaderServiceImpl extends AbstractResourceLoadingService<Language, Dictionary, ResourceLoadListener<Language, Dictionary>>
   {

   /**
    * Shared instance, created by the first get call that finds a resource loader.
    */
   private static DictionaryLoaderServiceImpl INSTANCE;

   private final ResourceLoader mLoader;

   private DictionaryLoaderServiceImpl(ResourceLoader loader, String rootContext)
      {
      mLoader = loader;
      initWorker(rootContext);
      }
   
   /**
    * Message events whose event field is neither onDictionaryInit nor onFailed are ignored.
    */
   protected native void initWorker(String rootContext) /*-{
      this.xhrWorker = new Worker(rootContext + '/dictionary-service-impl.js');
      var that = this;
      function onMessage(event) {
         var event = event.data;
         switch(event.event) {
            case 'onDictionaryInit':
               that.@de.dorrevia.mtext.tonic.service.DictionaryLoaderServiceImpl::dictionaryInitialized(Ljava/lang/String;)(event.language);
               break;
            case 'onFailed':
               that.@de.dorrevia.mtext.tonic.service.DictionaryLoaderServiceImpl::dictionaryInitializationFailed(Ljava/lang/String;Ljava/lang/String;)(event.language, event.message);
               break;
         }
      };
      this.xhrWorker.addEventListener('message', onMessage);
   }-*/;

   @Override
   public Dictionary load(Language key) throws ResourceLoaderException
      {
      // A language already pending posts nothing again; results reach callers only through
      // listeners, so this always returns null.
      if (!hasPendingRequest(key))
         {
         addPendingRequest(key);

         FolderName base = FolderName.fromProjectName("Configuration");
         FolderName folder = base.addSubFolder("spellchecking");
         String language = key.toString();
         // If key.toString() gives "xx", the worker gets the URLs of
         // Configuration/spellchecking/xx.bin and xx.json, each built with its resolved hash.
         String urlBin = resource(folder, language + ".bin");
         String urlJson = resource(folder, language + ".json");

         initDictionary(language, urlBin, urlJson);
         }
      return null;
      }

   private String resource(FolderName folder, String name)
      {
      DocumentName resource = new DocumentName(folder, name);
      // The hash is resolved synchronously and passed to getResourceUrl.
      String hash = mLoader.resolveResourceHash(null, resource);
      String url = LoadRequestBuilder.getResourceUrl(resource, hash);
      return url;
      }

   protected native void initDictionary(String language, String urlBin, String urlJson) /*-{
      this.xhrWorker.postMessage({
         event: 'initDictionary',
         language: language,
         urlBin: urlBin,
         urlJson: urlJson
      });
   }-*/;

   /**
    * Called from the Worker by JSNI. Do not remove!
    * @param language the initialized dictionary's language.
    */
   @SuppressWarnings("unused")
   private void dictionaryInitialized(String language)
      {
      Dictionary dictionary = new TypoDictionary(language);
      // The event is keyed by the new dictionary's getLanguage(), derived from the worker's
      // language string.
      fireResourceLoaded(dictionary.getLanguage(), dictionary);
      }

   /**
    * Called from the Worker by JSNI. Do not remove!
    * @param language the dictionary's language.
    * @param message the error message of the initialization.
    */
   @SuppressWarnings("unused")
   private void dictionaryInitializationFailed(String language, String message)
      {
      StaticLoggerFactory.getLogger(getClass()).error(message);
      // The worker's language string is turned back into a Language key for the failure event.
      fireResourceLoadFailed(Language.fromString(language));
      }

   public static DictionaryLoaderServiceImpl get()
      {
      return get(null);
      }

   /**
    * The loader argument counts only on the call that creates the instance. Without a given or
    * registered loader, null is returned and nothing is created, so a later call can still create
    * it.
    */
   public static DictionaryLoaderServiceImpl get(final ResourceLoader loader)
      {
      if (INSTANCE == null)
         {
         ResourceLoader loaderInstance = loader;
         if (loaderInstance == null)
            {
            ResourceLoaderContext context = ContextRegistry.getInstance().get(ResourceLoaderContext.class);
            if (context != null && context.getResourceLoader() != null)
               {
               loaderInstance = (ResourceLoader) context.getResourceLoader();
               }
            else
               {
               return null;
               }
            }
         // The worker script is fetched from this path plus '/dictionary-service-impl.js'.
         String rootPath = "/" + LoadRequestBuilder.getRootContextIdWithRootPathPrefix();
         INSTANCE = new DictionaryLoaderServiceImpl(loaderInstance, rootPath);
         }
      return INSTANCE;
      }
   }
