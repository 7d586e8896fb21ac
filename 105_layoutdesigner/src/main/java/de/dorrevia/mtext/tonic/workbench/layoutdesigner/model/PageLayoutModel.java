/*
 * Models a page layout whose bounds come from its page size and orientation, and whose regions
 * merge those inherited from a parent PageLayout with its own. getOrderedRegions puts the cached
 * parent regions first and local ones after them. When a region order is set, it rearranges them
 * by the last "//" segment of each order path. setParent clears the parent-region cache so that
 * the next ordering rebuilds it. Setting page size, landscape or background image fires a
 * properties change, and setting the region order fires a structure change.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayoutRegionFilterOptions;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.PrecisionRectangle;

public class PageLayoutModel extends AbstractBoundsModel {

  private PageLayout mParent;
  private ArrayList<ParentRegionModel> mParentRegions;

  /**
   * Supplies only the BACKGROUND_IMAGE name that getPropertyNames appends to the inherited ones.
   */
  private PageLayoutAdditionalProperties mPageLayoutAdditionalProperties = new PageLayoutAdditionalProperties();

  public PageLayoutModel() {
    super(new PageLayoutProperties());
  }

  /**
   * Width and height are the page size in mpt, swapped when landscape is true, so a 100 by 200
   * size yields a 200 by 100 rectangle. A missing size falls back to PageSize.DEFAULT, and a null
   * landscape counts as portrait.
   */
  public PrecisionRectangle getBounds(AbstractBoundsModel parent) {
    PageSize pageSize = (PageSize) get(PageLayoutProperties.PAGESIZE);
    if (pageSize == null) {
      pageSize = PageSize.DEFAULT;
    }

    Boolean pageLandscape = (Boolean) get(PageLayoutProperties.LANDSCAPE);
    if ((pageLandscape != null) && pageLandscape) {
      return new PrecisionRectangle(0, 0, pageSize.getHeight().getMpt(), pageSize.getWidth().getMpt());
    } else {
      return new PrecisionRectangle(0, 0, pageSize.getWidth().getMpt(), pageSize.getHeight().getMpt());
    }
  }

  /**
   * Page bounds follow only from page size and orientation, so both setBounds overloads ignore
   * their input.
   */
  public void setBounds(AbstractBoundsModel parent, PrecisionRectangle bounds) {
    // Not supported.
  }

  public void setBounds(AbstractBoundsModel parent, PrecisionRectangle bounds, int align) {
    // Not supported.
  }

  @Override
  public <T> void set(Property<T> property, T newValue) {
    super.set(property, newValue);

    // These three alter the page's size, orientation or background, so a properties change is
    // fired after the value is stored.
    if (PageLayoutProperties.PAGESIZE.equals(property) || (PageLayoutProperties.LANDSCAPE.equals(property)
        || PageLayoutAdditionalProperties.BACKGROUND_IMAGE.equals(property))) {
      firePropertiesChanged(true);
    }
    // A new region order changes the sequence getOrderedRegions returns, so a structure change is
    // fired as well.
    if (PageLayoutProperties.REGIONORDER.equals(property)) {
      fireStructureChanged();
    }
  }

  public void setParent(PageLayout parent) {
    // Dropping the cache makes getParentRegions rebuild the parent regions from the new parent on
    // its next call.
    mParentRegions = null;
    mParent = parent;
    // Walks up the ancestor chain until getParent returns null, asking each layout to resolve its
    // parent reference with false.
    while (parent != null) {
      parent.resolveParentRef(false);
      parent = parent.getParent();
    }
  }

  public PageLayout getParent() {
    return mParent;
  }

  public void updateStructure() {
    fireStructureChanged();
  }

  /**
   * Builds one ParentRegionModel per region of the parent layout and caches the list until
   * setParent is called again. Without a parent it returns an empty list. The kids list only
   * matters while the cache is being built.
   */
  private List<ParentRegionModel> getParentRegions(List<RegionModel> kids) {
    if (mParent != null) {
      if (mParentRegions == null) {
        RegionInfoProvider regionInfoProvider = new RegionInfoProvider(mParent);

        mParentRegions = new ArrayList<>();
        // Only include the default body when there is no body at all
        boolean hasBody = false;
        if (kids != null) {
          for (RegionModel region : kids) {
            if ("Body".equals(region.get(RegionProperties.NAME))) {
              hasBody = true;
              break;
            }
          }
        }

        // If a local region is named "Body", the parent's default body is left out; otherwise the
        // filter asks for it to be included.
        PageLayoutRegionFilterOptions regionFilterOptions = hasBody ? new PageLayoutRegionFilterOptions()
            : new PageLayoutRegionFilterOptions(PageLayoutRegionFilterOptions.RegionFilterOptions.INCLUDE_DEFAULT_BODY_REGION);

        for (Region r : mParent.getRegions(regionFilterOptions)) {
          ParentRegionModel model = new ParentRegionModel();
          // Each parent region shares this model's root.
          model.setRoot(getRoot());

          // The name comes from the ancestor layout that declares the region locally, falling back
          // to the parent's own resolved name when the region is not in that map.
          DocumentName resolvedDocumentName = regionInfoProvider.getResolvedDocumentName(r);
          model.setResolvedDocumentName(resolvedDocumentName != null ? resolvedDocumentName : mParent.getResolvedDocumentName());

          // Properties are copied before width and height are derived from the region's bounds
          // against this layout.
          RegionProperties.copyProperties(r, model);
          RegionAdditionalProperties.createAdditionalProperties(model, this);
          mParentRegions.add(model);
        }
      }
      return mParentRegions;
    } else {
      return Collections.emptyList();
    }
  }

  @SuppressWarnings("unchecked")
  public List<RegionModel> getOrderedRegions() {
    List<RegionModel> kids = get(PageLayoutProperties.REGIONS);
    List<ParentRegionModel> kidsFromParent = getParentRegions(kids);
    List<RegionModel> allKidsList = new ArrayList<>();
    if (kidsFromParent != null) {
      for (RegionModel kidFromParent : kidsFromParent) {
        allKidsList.add(kidFromParent);
      }
    }
    if (kids != null) {
      for (RegionModel kid : kids) {
        allKidsList.add(kid);
      }
    }
    List<String> regionOrder = get(PageLayoutProperties.REGIONORDER);
    if (regionOrder != null && !regionOrder.isEmpty()) {
      List ordered = new ArrayList();
      for (String regionPath : regionOrder) {
        // Only the part after the last "//" is compared with the region name, so a path without
        // "//" is matched whole.
        String[] split = regionPath.split("//");
        for (RegionModel child : allKidsList) {
          String name = child.get(RegionProperties.NAME);
          if (name != null) {
            if (name.equals(split[split.length - 1])) {
              // this child should be at this position
              if (!ordered.contains(child)) {
                ordered.add(child);
                break;
              }
            }
          }
        }
      }
      // Regions the order does not mention are added afterwards in parent-then-local sequence.
      for (RegionModel object : allKidsList) {
        if (!ordered.contains(object)) {
          addNotInListRegion(kidsFromParent, ordered, object);
        }
      }
      allKidsList = ordered;
    }
    return allKidsList;
  }

  /**
   * An unlisted parent region goes right after the parent region before it in the parent list, or
   * at the front if it is the first one; an unlisted local region goes at the end.
   */
  private void addNotInListRegion(List<ParentRegionModel> kidsFromParent, List ordered, RegionModel object) {
    if (kidsFromParent.contains(object)) {
      // the parent regions should be first
      int indexOf = kidsFromParent.indexOf(object);
      // Parent regions are visited in list order, so the preceding one is already in ordered by
      // now.
      if (indexOf > 0) {
        ParentRegionModel parentRegionModel = kidsFromParent.get(indexOf - 1);
        int indexOf2 = ordered.indexOf(parentRegionModel);
        if (indexOf2 > -1) {
          ordered.add(indexOf2 + 1, object);
        }
      } else {
        ordered.add(0, object);
      }
    } else {
      ordered.add(object);
    }
  }

  /**
   * Maps each region to the resolved document name of the layout that declares it locally, walking
   * from the given layout through every ancestor. If the same Region key is met at several levels,
   * the outermost ancestor's name wins, because later puts overwrite earlier ones.
   */
  private class RegionInfoProvider {
    Map<Region, DocumentName> mRegionResolvedDocumentNameMap = new HashMap<>();

    public RegionInfoProvider(PageLayout parentLayout) {
      init(parentLayout);
    }

    public DocumentName getResolvedDocumentName(Region r) {
      return mRegionResolvedDocumentNameMap.get(r);
    }

    private void init(PageLayout parentLayout) {
      while (parentLayout != null) {
        for (Region region : parentLayout.getLocalRegions()) {
          mRegionResolvedDocumentNameMap.put(region, parentLayout.getResolvedDocumentName());
        }
        parentLayout = parentLayout.getParent();
      }
    }
  }

  /**
   * Appends BACKGROUND_IMAGE after the inherited property names into a new array on each call.
   */
  @Override
  public Property[] getPropertyNames() {
    List<Property> arrayList = new ArrayList<Property>();
    arrayList.addAll(Arrays.asList(super.getPropertyNames()));
    arrayList.addAll(Arrays.asList(mPageLayoutAdditionalProperties.getPropertyNames()));
    Property[] array = arrayList.toArray(new Property[arrayList.size()]);
    return array;
  }
}
