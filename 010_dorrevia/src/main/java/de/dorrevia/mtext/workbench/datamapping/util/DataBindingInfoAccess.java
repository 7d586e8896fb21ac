package de.dorrevia.mtext.workbench.datamapping.util;

import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition.DataMappingDefinition;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition.DataSourceDefinition;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.util.FileUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * Helper class for accessing and manipulating a data binding.
 * 
 */
public class DataBindingInfoAccess
{
   /** Name constant for the default data source */
   public static String DEFAULT_DATA_SOURCE_NAME = Messages
         .getString("DefaultDataSourceName"); //$NON-NLS-1$

   /** Root structure describing the data binding */
   private DataBindingDefinition mDataBinding;

   /** The current project */
   private IProject mProject;

   /** Flag indicating that the structure has changed */
   private boolean mDirty;

   /**
    * Creates a new <code>DataBindingInfoAccess</code> instance.
    * 
    * @param dataBinding
    *           the data binding definition
    * @param project
    *           the project
    */
   public DataBindingInfoAccess(DataBindingDefinition dataBinding, IProject project)
   {
      mDataBinding = dataBinding;
      mProject = project;
   }

   /**
    * Returns the data binding.
    * 
    * @return the data binding
    */
   public DataBindingDefinition getDataBinding()
   {
      return mDataBinding;
   }

   /**
    * Returns the data source with the specified name if it is used by the output
    * directly (without a data mapping).
    * 
    * @param name
    *           the name
    * @return the data source
    */
   public DataSourceDefinition getDirectlyUsedDataSource(String name)
   {
      if (StringUtilities.isEmpty(name))
      {
         return null;
      }
      name = normalizeName(name);
      // A same-named source that has mappings is skipped without ending the search. The first
      // source with that name and no mappings is returned.
      Iterator<DataSourceDefinition> dataSources = mDataBinding.getDataSources();
      while (dataSources.hasNext())
      {
         DataSourceDefinition source = dataSources.next();
         if (source.getName().equalsIgnoreCase(name))
         {
            if (!source.getMappings().hasNext())
            {
               return source;
            }
         }
      }
      return null;
   }

   /**
    * Returns the data sources with the specified name if they are used by the output
    * directly (without a data mapping).
    * 
    * @param name
    *           the name
    * @return the data source
    */
   public List<DataSourceDefinition> getDirectlyUsedDataSources(String name)
   {
      List<DataSourceDefinition> result = new ArrayList<DataSourceDefinition>();
      if (StringUtilities.isEmpty(name))
      {
         return result;
      }
      name = normalizeName(name);
      Iterator<DataSourceDefinition> dataSources = mDataBinding.getDataSources();
      while (dataSources.hasNext())
      {
         DataSourceDefinition source = dataSources.next();
         if (source.getName().equalsIgnoreCase(name))
         {
            if (!source.getMappings().hasNext())
            {
               result.add(source);
            }
         }
      }
      return result;
   }

   /**
    * Returns the data sources with the specified name.
    * 
    * @param name
    *           the name
    * @return the data source
    */
   public List<DataSourceDefinition> getDataSources(String name)
   {
      // Unlike the methods above, this returns same-named sources whether or not they have
      // mappings.
      List<DataSourceDefinition> result = new ArrayList<DataSourceDefinition>();
      if (StringUtilities.isEmpty(name))
      {
         return result;
      }
      name = normalizeName(name);
      Iterator<DataSourceDefinition> dataSources = mDataBinding.getDataSources();
      while (dataSources.hasNext())
      {
         DataSourceDefinition source = dataSources.next();
         if (source.getName().equalsIgnoreCase(name))
         {
            result.add(source);
         }
      }
      return result;
   }

   /**
    * Normalizes the specified name.
    * <p>
    * 
    * @param name
    *           the name
    * @return the normalized name
    */
   public String normalizeName(String name)
   {
      // Only one leading "$" is stripped, e.g. "$Order" becomes "Order" and "$$x" becomes "$x".
      // Stored names are compared as they are, ignoring case.
      if (!StringUtilities.isEmpty(name))
      {
         if (name.startsWith("$"))
         {
            name = name.substring(1);
         }
      }
      return name;
   }

   /**
    * Returns the data binding information for the element with the specified name.
    * 
    * @param name
    *           the name of the data source or the data mapping
    * @return the data binding information
    */
   public DataBindingInfo getDataBindingInfo(String name)
   {
      if (StringUtilities.isEmpty(name))
      {
         return new NotFoundDataBindingInfo();
      }
      name = normalizeName(name);
      DataBindingInfo result = new DataBindingInfo();
      DataSourceDefinition source;
      DataMappingDefinition mapping;
      // Mappings are searched before directly used sources, so a mapping name wins over a source
      // of the same name. The first match in iteration order is returned.
      Iterator<DataSourceDefinition> dataSources = mDataBinding.getDataSources();
      while (dataSources.hasNext())
      {
         source = dataSources.next();
         Iterator<DataMappingDefinition> mappings = source.getMappings();
         while (mappings.hasNext())
         {
            mapping = mappings.next();
            if (mapping.getName().equalsIgnoreCase(name))
            {
               result.setDataMapping(mapping);
               result.setDataSource(source);
               return result;
            }
         }
      }
      source = getDirectlyUsedDataSource(name);
      if (source != null)
      {
         result.setDataSource(source);
         return result;
      }
      return new NotFoundDataBindingInfo();
   }

   /**
    * Adds a mapping to data binding information instance for the specified element
    * provided the specified source information.
    * 
    * @param info
    *           the data binding information instance to which a mapping shall be added,
    *           may be <code>null</code>
    * @param dataSourceName
    *           the name or resource of the data source, may be <code>null</code>
    * @param mappingUrl
    *           the mapping url
    * @param directUse
    *           flag indicating whether the element is used directly, i.e. without a data
    *           mapping
    * @param name
    *           the name of the element, may be <code>null</code> if it shall not be used
    *           directly
    * @param produces
    *           the produced type
    */
   public void setDataBindingInfo(final DataBindingInfo info, String dataSourceName,
         String mappingUrl, boolean directUse, String name, String produces)
   {
      // Nothing changes unless a produced type is given and the element is either used directly,
      // or has both a name and a mapping URL.
      if (!directUse && StringUtilities.isEmpty(name))
      {
         return;
      }
      if (!StringUtilities.isEmpty(produces))
      {
         if (directUse || !StringUtilities.isEmpty(mappingUrl))
         {
            String dataSourceResourceName = null;
            // An empty source name falls back to the default name. A valid workspace resource path
            // is kept as the resource, and only its file name without extension is used as the
            // source name.
            if (StringUtilities.isEmpty(dataSourceName))
            {
               dataSourceName = DEFAULT_DATA_SOURCE_NAME;
            }
            else if (WorkspaceResourceUtils.isValidResourcePath(dataSourceName, mProject))
            {
               dataSourceResourceName = dataSourceName;
               dataSourceName = FileUtils.extractFilenameWithoutExt(dataSourceName);
            }
            DataSourceDefinition dataSource;
            if ((info != null) && (info.getDataSource() != null))
            {
               dataSource = info.getDataSource();
               /*
                * workaround: search for existing data source definitions with the same
                * name
                */
               List<DataSourceDefinition> sources = getDataSources(dataSource.getName());
               // Each same-named source is visited in turn. The info's own source is skipped only
               // while it still has a produces value. For any other match, the old mapping is
               // first removed from the source held so far, and that source is dropped from the
               // binding once it has no mappings left. The last source visited becomes the one
               // updated below.
               for (DataSourceDefinition ds : sources)
               {
                  if (ds.equals(dataSource)
                        && StringUtilities.isEmpty(ds.getProduces()) == false)
                  {
                     continue;
                  }
                  DataMappingDefinition oldMapping = info.getDataMapping();
                  if (oldMapping != null)
                  {
                     dataSource.removeMapping(oldMapping);
                     if (!dataSource.getMappings().hasNext())
                     {
                        mDataBinding.removeDataSource(dataSource.getName());
                     }
                  }
                  dataSource = ds;
               }
               dataSource.setDataSourceResourceName(dataSourceResourceName);
               dataSource.setName(dataSourceName);
               if (directUse)
               {
                  // Clearing the mappings is what makes isDirectUse() report true for this source
                  // from now on.
                  dataSource.setProduces(produces);
                  dataSource.removeMappings();
               }
               else
               {
                  DataMappingDefinition oldMapping = info.getDataMapping();
                  if (oldMapping != null)
                  {
                     dataSource.removeMapping(oldMapping);
                  }
                  dataSource.addMapping(new DataMappingDefinition(name, mappingUrl, produces));
                  // For a mapping, the produced type is kept on the mapping, not on the source.
                  dataSource.setProduces(null);
               }
               // The source chosen by the loop above may have been removed from the binding, or
               // may never have been in it, so it is added back here.
               if (!mDataBinding.hasDataSource(dataSource))
               {
                  mDataBinding.addDataSource(dataSource);
               }
            }
            else
            {
               dataSource = mDataBinding.getDataSource(dataSourceName);
               // Direct use always creates a new source, even when one with this name exists, so
               // several sources can share a name. A mapping is attached to the first existing
               // source with that name, or to a new one.
               if ((dataSource == null) || directUse)
               {
                  dataSource = new DataSourceDefinition(dataSourceName,
                        directUse ? produces : null, dataSourceResourceName);
                  mDataBinding.addDataSource(dataSource);
               }
               if (!directUse)
               {
                  dataSource.addMapping(new DataMappingDefinition(name, mappingUrl, produces));
               }
            }
            // The dirty flag is set only when the structure was actually changed.
            mDirty = true;
         }
      }
   }

   /**
    * Sets the project.
    * 
    * @param project
    *           the project
    */
   public void setProject(IProject project)
   {
      mProject = project;
   }

   /**
    * Returns all data binding infos for the specified element.
    * 
    * @param name
    *           the name of the data source or the data mapping
    * @return a list with all data binding infos found
    */
   public List<DataBindingInfo> getDataBindingInfos(String name)
   {
      List<DataBindingInfo> result = new ArrayList<DataBindingInfo>();
      if (StringUtilities.isEmpty(name))
      {
         return result;
      }
      name = normalizeName(name);
      Iterator<DataSourceDefinition> dataSources = mDataBinding.getDataSources();
      while (dataSources.hasNext())
      {
         DataSourceDefinition source = dataSources.next();
         Iterator<DataMappingDefinition> mappings = source.getMappings();
         while (mappings.hasNext())
         {
            DataMappingDefinition mapping = mappings.next();
            if (mapping.getName().equalsIgnoreCase(name))
            {
               result.add(new DataBindingInfo(source, mapping));
            }
         }
      }
      // Direct matches are appended after all mapping matches.
      List<DataSourceDefinition> sources = getDirectlyUsedDataSources(name);
      for (DataSourceDefinition source : sources)
      {
         result.add(new DataBindingInfo(source, null));
      }
      return result;
   }

   /**
    * Removes the data binding information for the specified element.
    * 
    * @param name
    *           the name of the data source or the data mapping
    */
   public void removeDataBindingInfo(String name)
   {
      DataBindingInfo info = getDataBindingInfo(name);
      // A not-found result always has a null data source, so nothing is changed for it.
      if ((info != null) && info.getDataSource() != null)
      {
         DataSourceDefinition dataSourceDef = info.getDataSource();
         if (!info.isDirectUse())
         {
            // The mapping is the one found by the lookup above.
            DataMappingDefinition mapping = info.getDataMapping();
            dataSourceDef.removeMapping(mapping);
         }
         // A directly used source has no mappings, so it is always removed here. A mapping's
         // source is removed only once its last mapping is gone.
         if (!dataSourceDef.getMappings().hasNext())
         {
            mDataBinding.removeDataSource(dataSourceDef.getName());
         }
         mDirty = true;
      }
      // else: Element is not bound to the data source
   }

   /**
    * Returns the dirty flag.
    * 
    * @return the dirty flag
    */
   public boolean isDirty()
   {
      return mDirty;
   }

   /**
    * Indicates whether the structure has changed.
    * 
    * @param dirty
    *           the dirty flag
    */
   public void setDirty(boolean dirty)
   {
      mDirty = dirty;
   }

   /**
    * Returns the project.
    * 
    * @return the project
    */
   public IProject getProject()
   {
      return mProject;
   }

   /**
    * Helper class for describing the information related to the binding of a data source
    * or a data mapping.
    */
   public class DataBindingInfo
   {
      /** The data source definition for this binding instance */
      private DataSourceDefinition mDataSource;

      /** The data mapping definition for this binding instance */
      private DataMappingDefinition mDataMapping;

      /**
       * Creates a new <code>DataBindingInfo</code> instance.
       */
      public DataBindingInfo()
      {
         super();
         mDataSource = null;
         mDataMapping = null;
      }

      /**
       * Creates a new <code>DataBindingInfo</code> instance.
       * 
       * @param dataSource
       *           the data source
       * @param dataMapping
       *           the data mapping
       */
      public DataBindingInfo(DataSourceDefinition dataSource,
            DataMappingDefinition dataMapping)
      {
         super();
         mDataSource = dataSource;
         mDataMapping = dataMapping;
      }

      /**
       * Returns the data source definition.
       * 
       * @return the data source definition
       */
      public DataSourceDefinition getDataSource()
      {
         return mDataSource;
      }

      /**
       * Sets the data source definition.
       * 
       * @param dataSource
       *           the data source definition
       */
      public void setDataSource(DataSourceDefinition dataSource)
      {
         mDataSource = dataSource;
      }

      /**
       * Returns the data mapping definition for this binding instance.
       * 
       * @return the data mapping definition
       */
      public DataMappingDefinition getDataMapping()
      {
         return mDataMapping;
      }

      /**
       * Sets the data mapping definition for this binding instance.
       * 
       * @param dataMapping
       *           the data mapping definition
       */
      public void setDataMapping(DataMappingDefinition dataMapping)
      {
         mDataMapping = dataMapping;
      }

      /**
       * Indicates whether this binding instance contains a data source definition that
       * is used directly by the output.
       * 
       * @return <code>true</code> if the data source definition is used directly
       */
      public boolean isDirectUse()
      {
         // A source with no mappings counts as direct use even if it has no produced type.
         return (mDataSource != null && mDataSource.getMappings().hasNext() == false);
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public int hashCode()
      {
         final int prime = 31;
         int result = 1;
         // getOuterType() is never null, so the hash always includes the owning access object.
         result = prime
               * result
               + ((getOuterType() == null) ? 0 : DataBindingInfoAccess.this.hashCode());
         result = prime * result
               + ((mDataMapping == null) ? 0 : mDataMapping.hashCode());
         result = prime * result
               + ((mDataSource == null) ? 0 : mDataSource.hashCode());
         return result;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean equals(Object obj)
      {
         if (this == obj)
         {
            return true;
         }
         if (obj == null)
         {
            return false;
         }
         // The class check keeps a NotFoundDataBindingInfo from ever equalling a plain
         // DataBindingInfo with the same null fields.
         if (getClass() != obj.getClass())
         {
            return false;
         }
         DataBindingInfo other = (DataBindingInfo) obj;
         // The owning access object does not override equals, so infos from different access
         // objects are never equal.
         if (!getOuterType().equals(other.getOuterType()))
         {
            return false;
         }
         if (mDataMapping == null)
         {
            if (other.mDataMapping != null)
            {
               return false;
            }
         }
         else if (!mDataMapping.equals(other.mDataMapping))
         {
            return false;
         }
         if (mDataSource == null)
         {
            if (other.mDataSource != null)
            {
               return false;
            }
         }
         else if (!mDataSource.equals(other.mDataSource))
         {
            return false;
         }
         return true;
      }

      private DataBindingInfoAccess getOuterType()
      {
         return DataBindingInfoAccess.this;
      }
   }

   /**
    * A <code>DataBindingInfo</code> instance used if no binding was found.
    */
   public class NotFoundDataBindingInfo extends DataBindingInfo
   {
      /**
       * Creates a new <code>NotFoundDataBindingInfo</code> instance.
       */
      public NotFoundDataBindingInfo()
      {
         super();
      }
   }

}
