/*
 * Builds a tree of property value objects from style values. Each factory wraps one value in a
 * model node and adds that node to a given parent. For compound values such as page layouts,
 * regions, anchors, levels, tabs, line styles, column definitions and HTML events, it then walks
 * the value's parts and recurses into the matching factory for each part. getFactory picks the
 * factory, first by the value's runtime class and then by a declared class when the value is null
 * or its class is unregistered; iterables and unit values go through separate tables. Three static
 * maps, filled once in the static initializer, hold shared factory instances, so the factories
 * keep no state of their own. Each compound factory adds its own node to the parent before
 * building that node's children, so sub-nodes always attach to a node already in the tree.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.factories;

import de.dorrevia.mtext.tonic.dom.marker.PageNumberScope;
import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.HTMLEvent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionProduceOnLastPage;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpacingResolution;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnderlineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.BulletSymbol;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SeparatorType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleManager;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AnchorSideValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.BooleanPropertyValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.CharacterValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ColorValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ColumnDefinitionValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.FontFamilyValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.FontSizeValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.FontStyleValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.HTMLEventValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ImageUriValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IntegerValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.LevelImageDefinitionValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.LevelNumberValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.LevelSymbolDefinitionValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.LevelTextDefinitionValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.LevelValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.LineSpacingTypeValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.LineStyleValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.LineTypeValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.NumberingFormatValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.NumberingPatternValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.NumberingTypeValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PageLayoutParentValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PageLayoutValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PageLayoutsParentValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PageNumberScopeValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PageSizeValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ParentedPropertyValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.PropertyValueObjectParent;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.RegionAnchorValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.RegionNameValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.RegionProduceOnLastPageValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.RegionRoleTypeValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.RegionValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.RegionsPropertyValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.RendererMetadataKeysValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.RotationValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.ScriptValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.SeparatorTypeValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.SpacingResolutionValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.StringValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.SymbolValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.TabTypeValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.TabValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.TextDirectionValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.UnderlineStyleValueObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.UnitValueValueObject;

import java.util.HashMap;
import java.util.List;

/**
 * Has no instance state; everything is reached through the static methods and the static maps
 * below.
 */
public class PropertyValueObjectFactories {

	/**
	 * Selects among the three unit-value factories in mUnitValuePropertyValueFactories. UNIT_VALUE
	 * forbids relative values, RELATIVE_UNIT_VALUE allows them, and NULLABLE_RELATIVE_UNIT_VALUE
	 * also allows an empty value. It is package-private, so only code in this package can ask
	 * getUnitValueFactory for a specific variant.
	 */
	enum UnitValueType {UNIT_VALUE, RELATIVE_UNIT_VALUE, NULLABLE_RELATIVE_UNIT_VALUE}
	
	/**
	 * Base for every factory: an implementation wraps value under the given display name, adds the
	 * result to parent and may recurse for sub-values. Most implementations accept a null value,
	 * but the regions factory iterates it and needs a non-null one. The Integer and String
	 * factories compare name, so it must not be null for them. Only the Color and NumberingPattern
	 * factories call methods on manager; the rest pass it down to child factories or ignore it.
	 */
	protected static abstract class PropertyValueObjectFactory<T> {
		
		public abstract void createPropertyValueObject(PropertyValueObjectParent parent, 
				T value, String name, AbstractStyleManager manager);
		
		/**
		 * Shorthand for the lookup-then-create pattern. The type parameter X ties value to its
		 * declared class at compile time. Passing type lets getFactory still find a factory when
		 * value is null, so a null property becomes an empty node rather than no node. When no
		 * factory matches, nothing is added.
		 */
		protected <X> void addProperty(ParentedPropertyValueObject parent, String propertyName, 
				Class<X> type, X value, AbstractStyleManager manager) {
			
			// Raw type, because getFactory serves every value type; the call below therefore
			// compiles for any value and is only checked at run time.
			PropertyValueObjectFactory factory = getFactory(value, type);
			if (factory != null) {
				factory.createPropertyValueObject(parent, value, propertyName, manager);
			}
		}
	}
	
	/**
	 * Wraps a region's name as a RegionNameValueObject rather than a plain string node. It is
	 * handed out only by getRegionNamePropertyValueObjectFactory and is not in the type maps,
	 * where String maps to the generic string factory.
	 */
	private static class RegionNamePropertyValueObjectFactory extends PropertyValueObjectFactory<String> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent,
				String value, String name, AbstractStyleManager manager) {
			
			RegionNameValueObject stringPropertyValueChild = new RegionNameValueObject(parent, value, name);
			parent.addChild(stringPropertyValueChild);
		}
	}
	
	/**
	 * Wraps a page layout's parent reference as a PageLayoutParentValueObject. It is kept out of
	 * the type maps because String there resolves to StringPropertyValueObjectFactory; it is
	 * obtained through getPageLayoutParentPropertyValueObjectFactory.
	 */
	private static class PageLayoutParentPropertyValueObjectFactory extends PropertyValueObjectFactory<String> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent,
				String value, String name, AbstractStyleManager manager) {
			
			PageLayoutParentValueObject pageLayoutsParentValueChild = new PageLayoutParentValueObject(parent, value, name);
			parent.addChild(pageLayoutsParentValueChild);
		}
	}

	/**
	 * Wraps a string as a PageLayoutsParentValueObject; it is not registered in any map and is
	 * only handed out by getPageLayoutsParentPropertyValueObjectFactory.
	 */
	private static class PageLayoutsParentPropertyValueObjectFactory extends PropertyValueObjectFactory<String> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent,
				String value, String name, AbstractStyleManager manager) {
			
			PageLayoutsParentValueObject pageLayoutsParentValueChild = new PageLayoutsParentValueObject(parent, value, name);
			parent.addChild(pageLayoutsParentValueChild);
		}
	}

	/**
	 * Produces the Uri child of an image level definition. It is obtained through
	 * getFactoryImageUriFactory, so the URI gets its own node kind instead of a generic string
	 * node.
	 */
	private static class ImageUriValueObjectFactory extends PropertyValueObjectFactory<String> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, String value, 
				String name, AbstractStyleManager manager) {
			
			ImageUriValueObject intValueChild = new ImageUriValueObject(parent, value, name);
			parent.addChild(intValueChild);
		}
	}
	
	/**
	 * Adds a RegionValueObject and, for a non-null region, one child per attribute in a fixed
	 * order: Name, Role, Left, Right, Top, Bottom, Rotation, ProduceOnLastPage, LastPageScope.
	 * Each lookup passes the attribute's declared class, and every one of those classes is
	 * registered, so an unset attribute still gets an empty node of the right kind. A null region
	 * produces the bare node with no children.
	 */
	private static class RegionPropertyValueObjectFactory extends PropertyValueObjectFactory<Region> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, Region value, 
				String name, AbstractStyleManager manager) {

			RegionValueObject regionPropertyValueObject = new RegionValueObject(parent, value, name);
			parent.addChild(regionPropertyValueObject);
				
			//TODO: If upper is disabled then sub valueobjects should be disabled
			if (value != null) {
				String regionName = value.getName();
				// A fresh instance is created on each call, so the null check below cannot fail.
				// The name gets a RegionNameValueObject instead of the plain string node that
				// getFactory would choose for a String.
				PropertyValueObjectFactory factory = PropertyValueObjectFactories.getRegionNamePropertyValueObjectFactory();
				if (factory != null) {
					factory.createPropertyValueObject(regionPropertyValueObject, regionName, "Name", manager);
				}
				
				// Each attribute below follows the same steps: fetch it, resolve its factory with
				// its declared class, then build it under the region node. A missing factory only
				// skips that one child.
				RoleType role = value.getRole();
				factory = getFactory(role, RoleType.class);
				if (factory != null) {
					factory.createPropertyValueObject(regionPropertyValueObject, role, "Role", manager);
				}
				
				RegionAnchor left = value.getLeft();
				factory = getFactory(left, RegionAnchor.class);
				if (factory != null) {
					factory.createPropertyValueObject(regionPropertyValueObject, left, "Left", manager);
				}
				
				RegionAnchor right = value.getRight();
				factory = getFactory(right, RegionAnchor.class);
				if (factory != null) {
					factory.createPropertyValueObject(regionPropertyValueObject, right, "Right", manager);
				}

				RegionAnchor top = value.getTop();
				factory = getFactory(top, RegionAnchor.class);
				if (factory != null) {
					factory.createPropertyValueObject(regionPropertyValueObject, top, "Top", manager);
				}
				
				RegionAnchor bottom = value.getBottom();
				factory = getFactory(bottom, RegionAnchor.class);
				if (factory != null) {
					factory.createPropertyValueObject(regionPropertyValueObject, bottom, "Bottom", manager);
				}

				Rotation contentRotation = value.getContentRotation();
				factory = getFactory(contentRotation, Rotation.class);
				if (factory != null) {
					factory.createPropertyValueObject(regionPropertyValueObject, contentRotation, "Rotation", manager);
				}
				
				RegionProduceOnLastPage produceOnLastPage = value.getProduceOnLastPage();
				factory = getFactory(produceOnLastPage, RegionProduceOnLastPage.class);
				if (factory != null) {
					factory.createPropertyValueObject(regionPropertyValueObject, produceOnLastPage, "ProduceOnLastPage", manager);
				}
				
				PageNumberScope lastPageScope = value.getLastPageScope();
				factory = getFactory(lastPageScope, PageNumberScope.class);
				if (factory != null) {
					factory.createPropertyValueObject(regionPropertyValueObject, lastPageScope, "LastPageScope", manager);
				}				
			}
		}		
	}
	
	/**
	 * Leaf factory: wraps the produce-on-last-page setting in a single node with no children.
	 */
	private static class RegionProduceOnLastPagePropertyValueObjectFactory extends PropertyValueObjectFactory<RegionProduceOnLastPage> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent,
				RegionProduceOnLastPage value, String name, AbstractStyleManager manager) {

			RegionProduceOnLastPageValueObject produceOnLastPageValueChild = new RegionProduceOnLastPageValueObject(parent, value, name);
			parent.addChild(produceOnLastPageValueChild);
		}
	}
		
	/**
	 * Adds one RegionsPropertyValueObject for the whole collection, then one child named "Region"
	 * per element, so siblings share a name and differ only by position. value must not be null,
	 * since the for-each loop would throw; PageLayoutPropertyValueObjectFactory checks for null
	 * before calling. A null element still resolves through Region.class to the region factory and
	 * becomes a childless node. Example: a layout with two regions yields a Regions node with two
	 * Region children, each carrying nine attribute nodes.
	 */
	private static class RegionsPropertyValueObjectFactory extends PropertyValueObjectFactory<Iterable<Region>> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				Iterable<Region> value, String name, AbstractStyleManager manager) {
			
			RegionsPropertyValueObject regionsPropertyValueObject = new RegionsPropertyValueObject(parent, value, name);
			parent.addChild(regionsPropertyValueObject);
			
			for (Region region : value) {
				// A non-null element is matched first by its runtime class and then by
				// Region.class.
				PropertyValueObjectFactory factory = getFactory(region, Region.class);
				if (factory != null) {
					factory.createPropertyValueObject(regionsPropertyValueObject, region, "Region", manager);
				}
			}
		}
	}
	
	/**
	 * Leaf factory for a region's role; it adds one node and no children.
	 */
	private static class RegionRolePropertyValueObjectFactory extends PropertyValueObjectFactory<RoleType> {
		
		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				RoleType value, String name, AbstractStyleManager manager) {
			
			RegionRoleTypeValueObject rotationValueChild = new RegionRoleTypeValueObject(parent, value, name);
			parent.addChild(rotationValueChild);
		}
	}

	/**
	 * Adds the anchor node and, when the anchor is set, a Distance child and an Anchor child.
	 * Distance is looked up with UnitValue.class, so a set distance gets the factory that allows
	 * relative values. A null distance falls to the plain UnitValue entry in the by-type map,
	 * which does not allow them.
	 */
	private static class RegionAnchorPropertyValueObjectFactory extends PropertyValueObjectFactory<RegionAnchor> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				RegionAnchor value, String name, AbstractStyleManager manager) {
			
			RegionAnchorValueObject regionAnchorLeftValueChild = new RegionAnchorValueObject(parent, value, name);
			parent.addChild(regionAnchorLeftValueChild);
			
			if (value != null) {
				RegionAnchor regionArchor = value; 
				UnitValue distance = regionArchor.getDistance();
				PropertyValueObjectFactory factory = getFactory(distance, UnitValue.class);
				if (factory != null) {
					factory.createPropertyValueObject(regionAnchorLeftValueChild, distance, "Distance", manager);
				}
				
				AnchorSide anchorSide = regionArchor.getAnchorSide();
				factory = getFactory(anchorSide, AnchorSide.class);
				if (factory != null) {
					factory.createPropertyValueObject(regionAnchorLeftValueChild, anchorSide, "Anchor", manager);
				}
			}	
		}

	}
	
	private static class PageNumberScopePropertyValueObjectFactory extends PropertyValueObjectFactory<PageNumberScope> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				PageNumberScope value, String name, AbstractStyleManager manager) {
			
			parent.addChild(new PageNumberScopeValueObject(parent, value, name));
		}
		
	}
	
	/**
	 * Adds the page-size node with Height and then Width children. Both go through getFactory with
	 * UnitValue.class, so, as with anchors, a set dimension accepts relative values and an unset
	 * one gets the absolute-only factory.
	 */
	private static class PageSizePropertyValueObjectFactory extends PropertyValueObjectFactory<PageSize> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, PageSize value, 
				String name, AbstractStyleManager manager) {
			
			PageSizeValueObject pageLayoutFrontValueChild = new PageSizeValueObject(parent, value, name);
			parent.addChild(pageLayoutFrontValueChild);
			
			if (value != null) {
				UnitValue height = value.getHeight();
				PropertyValueObjectFactory factory = getFactory(height, UnitValue.class);
				if (factory != null) {
					factory.createPropertyValueObject(pageLayoutFrontValueChild, height, "Height", manager);
				}
				UnitValue width = value.getWidth();
				factory = getFactory(width, UnitValue.class);
				if (factory != null) {
					factory.createPropertyValueObject(pageLayoutFrontValueChild, width, "Width", manager);
				}
			}
		}
	}
	
	/**
	 * Adds the page-layout node and, for a non-null layout, children for the parent reference,
	 * landscape flag, page size, output tray, regions, paper source and renderer metadata keys, in
	 * that order. Unset scalar attributes still appear as empty nodes because their declared class
	 * is passed to getFactory. Unset regions and unset metadata keys are left out entirely.
	 */
	private static class PageLayoutPropertyValueObjectFactory extends PropertyValueObjectFactory<PageLayout> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, PageLayout value, 
				String name, AbstractStyleManager manager) {

			PageLayoutValueObject pageLayoutValueChild = new PageLayoutValueObject(parent, value, name);
			parent.addChild(pageLayoutValueChild);
			
			//TODO: If upper is disabled then sub valueobjects should be disabled
			if (value != null) {
				String parentRef = value.getParentRef();
				// The parent reference is a String but needs a PageLayoutParentValueObject, so the
				// dedicated factory is used instead of getFactory, which would return the generic
				// string factory.
				PropertyValueObjectFactory factory = getPageLayoutParentPropertyValueObjectFactory();
				if (factory != null) {
					factory.createPropertyValueObject(pageLayoutValueChild, parentRef, "ParentLayout", manager);
				}
				
				// A null flag still gets a BooleanPropertyValueObject, because getFactory falls
				// back to Boolean.class.
				Boolean localLandscape = value.getLocalLandscape();
				factory = getFactory(localLandscape, Boolean.class);
				if (factory != null) {
					factory.createPropertyValueObject(pageLayoutValueChild, localLandscape, "Landscape", manager);
				}
				
				PageSize pageSize = value.getLocalPageSize();
				factory = getFactory(pageSize, PageSize.class);
				if (factory != null) {
					factory.createPropertyValueObject(pageLayoutValueChild, pageSize, "PageSize", manager);
				}
				
				String localOutputTray = value.getLocalOutputTray();
				factory = getFactory(localOutputTray, String.class);
				if (factory != null) {
					factory.createPropertyValueObject(pageLayoutValueChild, localOutputTray, "OutputTray", manager);
				}

				Iterable<Region> regions = value.getLocalRegions();
				// Without this check, getFactory(null, Region.class) would return the
				// single-region factory from the by-type map, and a bare Region node named
				// "Regions" would be added. With the check, an unset collection adds nothing,
				// while a set one takes the Iterable branch to the regions factory.
				factory = regions != null ? getFactory(regions, Region.class) : null;
				if (factory != null) {
					factory.createPropertyValueObject(pageLayoutValueChild, regions, "Regions", manager);
				}

				String paperSource = value.getLocalPaperSource();
				factory = getFactory(paperSource, String.class);
				if (factory != null) {
					factory.createPropertyValueObject(pageLayoutValueChild, paperSource, "PaperSource", manager);
				}
				
				List<Key> rendererMetadataKeys = value.getLocalRendererMetadataKeys();
				// A List is Iterable, so a non-null list resolves through the additional-type map
				// under Key.class to the metadata-keys factory. A null list finds nothing, because
				// Key.class is not in the by-type map, so no node is added.
				factory = getFactory(rendererMetadataKeys, Key.class);
				if (factory != null) {
					factory.createPropertyValueObject(pageLayoutValueChild, rendererMetadataKeys, "RendererMetadataKeys", manager);
				}
			}
		}
	}
	
	/**
	 * Leaf factory for the numbering format of a text level definition.
	 */
	private static class NumberingFormatPropertyValueObjectFactory extends PropertyValueObjectFactory<NumberingFormat> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, NumberingFormat value, 
				String name, AbstractStyleManager manager) {
			NumberingFormatValueObject numberingTypeValueChild = new NumberingFormatValueObject(parent, value, name);
			parent.addChild(numberingTypeValueChild);
		}
	}

	/**
	 * Unlike most leaf factories, this one needs manager and passes its current project to the
	 * value object. It is reached even for a null pattern through NumberingPattern.class, so
	 * manager must not be null whenever a text level definition is expanded.
	 */
	private static class NumberingPatternPropertyValueObjectFactory extends PropertyValueObjectFactory<NumberingPattern> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, NumberingPattern value, 
				String name, AbstractStyleManager manager) {
			
			NumberingPatternValueObject numberingTypeValueChild = new NumberingPatternValueObject(parent, value, name, manager.getCurrentProject());
			parent.addChild(numberingTypeValueChild);
		}
	}
	
	/**
	 * Leaf factory; adds a single NumberingTypeValueObject.
	 */
	private static class NumberingTypePropertyValueObjectFactory extends PropertyValueObjectFactory<NumberingType> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, NumberingType value, 
				String name, AbstractStyleManager manager) {
			
			NumberingTypeValueObject numberingTypeValueChild = new NumberingTypeValueObject(parent, value, name);
			parent.addChild(numberingTypeValueChild);
		}
	}
	
	/**
	 * Adds the level node and, for a non-null level, children in this order: Definition,
	 * FirstLineIndent, Indent, Number, Separator, Tab, then FontFamily, FontSize, FontStyle and
	 * Color through addProperty.
	 */
	private static class LevelPropertyValueObjectFactory extends PropertyValueObjectFactory<Level> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, Level value, 
				String name, AbstractStyleManager manager) {
			
			LevelValueObject levelPropertyValueChild = new LevelValueObject(parent, value, name);
			parent.addChild(levelPropertyValueChild);
			
			if (value != null) {
				LevelDefinition definition = value.getDefinition();
				// LevelDefinition.class itself is not registered; only its three subclasses are. A
				// null definition therefore finds no factory and adds no Definition node, while a
				// set one is matched by its exact runtime class.
				PropertyValueObjectFactory factory = getFactory(definition, LevelDefinition.class);
				if (factory != null) {
					factory.createPropertyValueObject(levelPropertyValueChild, definition, "Definition", manager);
				}
				UnitValue firstLineIndent = value.getFirstLineIndent();
				factory = getFactory(firstLineIndent, UnitValue.class);
				if (factory != null) {
					factory.createPropertyValueObject(levelPropertyValueChild, firstLineIndent, "FirstLineIndent", manager);
				}
				UnitValue indent = value.getIndent();
				factory = getFactory(indent, UnitValue.class);
				if (factory != null) {
					factory.createPropertyValueObject(levelPropertyValueChild, indent, "Indent", manager);
				}
				// The name "Number" makes IntegerValueObjectFactory build a LevelNumberValueObject
				// instead of a plain integer node.
				Integer number = value.getNumber();
				factory = getFactory(number, Integer.class);
				if (factory != null) {
					factory.createPropertyValueObject(levelPropertyValueChild, number, "Number", manager);
				}
				SeparatorType separator = value.getSeparator();
				factory = getFactory(separator, SeparatorType.class);
				if (factory != null) {
					factory.createPropertyValueObject(levelPropertyValueChild, separator, "Separator", manager);
				}
				Tab tab = value.getTab();
				// No declared class is passed, so a null tab finds no factory and no Tab node is
				// added, unlike the slots above. A set tab is matched by its runtime class in the
				// by-type map.
				factory = getFactory(tab, null);
				if (factory != null) {
					factory.createPropertyValueObject(levelPropertyValueChild, tab, "Tab", manager);
				}
				
				// addProperty passes the declared class, so these four nodes appear even when the
				// level leaves font or colour unset. The Color node reads the manager's predefined
				// colours.
				addProperty(levelPropertyValueChild, "FontFamily", FontFamily.class, value.getFontFamily(), manager);
				addProperty(levelPropertyValueChild, "FontSize", FontSize.class, value.getFontSize(), manager);
				addProperty(levelPropertyValueChild, "FontStyle", FontStyleValue.class, value.getFontStyle(), manager);
				addProperty(levelPropertyValueChild, "Color", Color.class, value.getTextColor(), manager);
			}
		}
	}

	/**
	 * Dispatches on the concrete definition type. Symbol definitions get a Symbol child, image
	 * definitions a Uri child, and text definitions Pattern, NumberingFormat, StartValue and
	 * RestartValue children. A value that is none of the three, including null, adds nothing at
	 * all, not even an empty node.
	 */
	private static class LevelDefinitionValueObjectFactory extends PropertyValueObjectFactory<LevelDefinition> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, LevelDefinition value, 
				String name, AbstractStyleManager manager) {
			
			// Declared as the common parent type so that each branch can use it as the parent of
			// its own sub-nodes.
			ParentedPropertyValueObject levelDefinitionValueChild = null;
			if (value instanceof SymbolDefinition) {
				levelDefinitionValueChild = new LevelSymbolDefinitionValueObject(parent, (SymbolDefinition)value, name);
				parent.addChild(levelDefinitionValueChild);
				
				BulletSymbol bulletSymbol = ((SymbolDefinition)value).getBulletSymbol();
				PropertyValueObjectFactory factory = getFactory(bulletSymbol, BulletSymbol.class);
				if (factory != null) {
					factory.createPropertyValueObject(levelDefinitionValueChild, bulletSymbol, "Symbol", manager);
				}
			}
			else if (value instanceof ImageDefinition) {
				levelDefinitionValueChild = new LevelImageDefinitionValueObject(parent, (ImageDefinition)value, name);
				parent.addChild(levelDefinitionValueChild);

				String imageUri = ((ImageDefinition)value).getUri();
				// The URI goes through the image-URI factory rather than getFactory, which would
				// pick the generic string factory for a String.
				PropertyValueObjectFactory factory = getFactoryImageUriFactory();
				if (factory != null) {
					factory.createPropertyValueObject(levelDefinitionValueChild, imageUri, "Uri", manager);
				}
			}
			else if (value instanceof TextDefinition) {
				levelDefinitionValueChild = new LevelTextDefinitionValueObject(parent, (TextDefinition)value, name);
				parent.addChild(levelDefinitionValueChild);
				
				TextDefinition textDefinition = (TextDefinition)value;
				NumberingPattern pattern = textDefinition.getPattern();
				PropertyValueObjectFactory factory = getFactory(pattern, NumberingPattern.class);
				if (factory != null) {
					factory.createPropertyValueObject(levelDefinitionValueChild, pattern, "Pattern", manager);
				}
				NumberingFormat format = textDefinition.getFormat();
				factory = getFactory(format, NumberingFormat.class);
				if (factory != null) {
					factory.createPropertyValueObject(levelDefinitionValueChild, format, "NumberingFormat", manager);
				}
				// Both numbers go through IntegerValueObjectFactory. Their names differ from
				// "Number", so they become plain IntegerValueObject nodes.
				Integer startValue = textDefinition.getStartValue();
				factory = getFactory(startValue, Integer.class);
				if (factory != null) {
					factory.createPropertyValueObject(levelDefinitionValueChild, startValue, "StartValue", manager);
				}
				Integer restartValue = textDefinition.getRestartValue();
				factory = getFactory(restartValue, Integer.class);
				if (factory != null) {
					factory.createPropertyValueObject(levelDefinitionValueChild, restartValue, "RestartValue", manager);
				}
			}
		}
	}
	
	/**
	 * Leaf factory for the line-spacing type.
	 */
	private static class LineSpacingTypePropertyValueObjectFactory extends PropertyValueObjectFactory<LineSpacingType> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, LineSpacingType value, 
				String name, AbstractStyleManager manager) {
			
			LineSpacingTypeValueObject lineSpacingTypeValueObject = new LineSpacingTypeValueObject(parent, value, name);
			parent.addChild(lineSpacingTypeValueObject);
		}
	}
	
	/**
	 * Adds the line-style node, then fills its Color, LineType and Width children from the value.
	 * When the value is null, they are filled from the node's default value instead. An unset line
	 * style thus still shows the default colour, type and width, while the node itself keeps null.
	 * Only if the default is also null are the children left out.
	 */
	private static class LineStylePropertyValueObjectFactory extends PropertyValueObjectFactory<LineStyle> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, LineStyle value, 
				String name, AbstractStyleManager manager) {
			
			LineStyleValueObject childLineStyle = new LineStyleValueObject(parent, value, name);
			parent.addChild(childLineStyle);
			
			if (value == null) {
				// Reassigning the parameter only changes which values the children are built from;
				// childLineStyle was already created with the original null.
				value = childLineStyle.getDefaultValue(); 
			}
			
			if (value != null) {
				Color color = value.getColor();
				PropertyValueObjectFactory factory = getFactory(color, Color.class);
				if (factory != null) {
					factory.createPropertyValueObject(childLineStyle, color, "Color", manager);
				}
				
				LineType style = value.getStyle();
				factory = getFactory(style, LineType.class);
				if (factory != null) {
					factory.createPropertyValueObject(childLineStyle, style, "LineType", manager);
				}
				
				// Width is looked up with UnitValue.class, so a set width accepts relative values
				// and a null one gets the absolute-only factory.
				UnitValue width = value.getWidth();
				factory = getFactory(width, UnitValue.class);
				if (factory != null) {
					factory.createPropertyValueObject(childLineStyle, width, "Width", manager);
				}
			}
		}
	}
	
	/**
	 * Unit-value node that accepts relative as well as absolute values. getFactory returns it for
	 * a non-null UnitValue looked up with a declared class, and it is also the RELATIVE_UNIT_VALUE
	 * entry.
	 */
	private static class DualUnitValuePropertyValueObjectFactory extends PropertyValueObjectFactory<UnitValue> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, UnitValue value, 
				String name, AbstractStyleManager manager) {
			
			UnitValueValueObject unitValueChild = new UnitValueValueObject(parent, value, name);
			unitValueChild.setAllowRelative(true);
			parent.addChild(unitValueChild);
		}
	}
	
	/**
	 * Same as the relative factory, but the node may also hold an empty value. It is reached
	 * through NULLABLE_RELATIVE_UNIT_VALUE, which the column-definition width uses.
	 */
	private static class NullableDualUnitValuePropertyValueObjectFactory extends PropertyValueObjectFactory<UnitValue> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, UnitValue value, 
				String name, AbstractStyleManager manager) {
			
			UnitValueValueObject unitValueChild = new UnitValueValueObject(parent, value, name);
			unitValueChild.setAllowRelative(true);
			unitValueChild.setAllowEmptyValue(true);
			parent.addChild(unitValueChild);
		}
	}
	
	/**
	 * Absolute-only unit-value node. It is registered under UnitValue.class in the by-type map, so
	 * getFactory returns it for a null UnitValue looked up with UnitValue.class. It is also
	 * returned for a value whose runtime class is UnitValue when no declared class is given, and
	 * it serves as the UNIT_VALUE entry.
	 */
	private static class UnitValuePropertyValueObjectFactory extends PropertyValueObjectFactory<UnitValue> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, UnitValue value, 
				String name, AbstractStyleManager manager) {
			
			UnitValueValueObject unitValueChild = new UnitValueValueObject(parent, value, name);
			unitValueChild.setAllowRelative(false);
			parent.addChild(unitValueChild);
		}	
	}
	
	/**
	 * Leaf factory for the line type inside a line style.
	 */
	private static class LineTypePropertyValueObjectFactory extends PropertyValueObjectFactory<LineType> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, LineType value, 
				String name, AbstractStyleManager manager) {
			
			LineTypeValueObject styleChild = new LineTypeValueObject(parent, value, name);
			parent.addChild(styleChild);
		}	
	}
	
	/**
	 * Chooses the node kind by name. "Number", which LevelPropertyValueObjectFactory passes for a
	 * level's number, gives a LevelNumberValueObject; any other name gives a plain
	 * IntegerValueObject. name.equals throws on a null name, so every caller must supply one.
	 * Example: a StartValue of 1 becomes an IntegerValueObject named StartValue.
	 */
	private static class IntegerValueObjectFactory extends PropertyValueObjectFactory<Integer> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				Integer value, String name, AbstractStyleManager manager) {
			
			IntegerValueObject intValueChild = null;
			if (name.equals("Number")) {
				intValueChild = new LevelNumberValueObject(parent, value, name);
			}
			else {
				intValueChild = new IntegerValueObject(parent, value, name);
			}
			parent.addChild(intValueChild);
		}
	}

	/**
	 * Adds the event node and, when the event is set, its name and script as string children. Both
	 * go through the String factory, where the child name "HTMLEventScript" makes the script a
	 * ScriptValueObject while the name becomes a plain StringValueObject. A null name or script
	 * still produces a node, since String.class is passed.
	 */
	private static class HTMLEventValueObjectFactory extends PropertyValueObjectFactory<HTMLEvent> {
		
		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, HTMLEvent value, 
				String name, AbstractStyleManager manager) {
			
			HTMLEventValueObject htmlEventValueObject = new HTMLEventValueObject(parent, value, name);
			parent.addChild(htmlEventValueObject);

			if (value != null) {
				String htmlEventName = value.getName();
				PropertyValueObjectFactory factory = getFactory(htmlEventName, String.class);
				if (factory != null) {
					factory.createPropertyValueObject(htmlEventValueObject, htmlEventName, "HTMLEventName", manager);
				}
				
				String htmlEventScript = value.getScript();
				factory = getFactory(htmlEventScript, String.class);
				if (factory != null) {
					factory.createPropertyValueObject(htmlEventValueObject, htmlEventScript, "HTMLEventScript", manager);
				}
			}
		}
	}
	
	/**
	 * Adds the column-definition node with Gap, Rule and Width children for a set definition. The
	 * unit values bypass getFactory and pick a variant directly, whether or not the value is null:
	 * Gap allows relative values, and Width also allows an empty value. Rule goes through the
	 * line-style factory, which fills in defaults when no rule is set.
	 */
	private static class ColumnDefinitionPropertyValueObjectFactory extends PropertyValueObjectFactory<ColumnDefinition> {
		
		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, ColumnDefinition value, 
				String name, AbstractStyleManager manager) {
			
			ColumnDefinitionValueObject columnDefinitionValueObject = new ColumnDefinitionValueObject(parent, value, name);
			parent.addChild(columnDefinitionValueObject);

			if (value != null) {
				UnitValue gap = value.getGap();
				PropertyValueObjectFactory factory = getUnitValueFactory(UnitValueType.RELATIVE_UNIT_VALUE);
				if (factory != null) {
					factory.createPropertyValueObject(columnDefinitionValueObject, gap, "Gap", manager);
				}
				
				LineStyle rule = value.getRule();
				factory = getFactory(rule, LineStyle.class);
				if (factory != null) {
					factory.createPropertyValueObject(columnDefinitionValueObject, rule, "Rule", manager);
				}
				
				UnitValue width = value.getWidth();
				factory = getUnitValueFactory(UnitValueType.NULLABLE_RELATIVE_UNIT_VALUE);
				if (factory != null) {
					factory.createPropertyValueObject(columnDefinitionValueObject, width, "Width", manager);
				}
			}
		}
	}
	
	/**
	 * Font family, size and style each add a single leaf node. LevelPropertyValueObjectFactory
	 * reaches these three factories through addProperty.
	 */
	private static class FontFamilyValueObjectFactory extends PropertyValueObjectFactory<FontFamily> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				FontFamily value, String name, AbstractStyleManager manager) {
			
			parent.addChild(new FontFamilyValueObject(parent, value, name));
		}	
	}

	private static class FontSizeValueObjectFactory extends PropertyValueObjectFactory<FontSize> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				FontSize value, String name, AbstractStyleManager manager) {
			
			parent.addChild(new FontSizeValueObject(parent, value, name));
		}	
	}
	
	private static class FontStyleValueObjectFactory extends PropertyValueObjectFactory<FontStyleValue> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				FontStyleValue value, String name, AbstractStyleManager manager) {
			
			parent.addChild(new FontStyleValueObject(parent, value, name));
		}	
	}
	
	/**
	 * Passes the manager's predefined colours to the node, so manager must not be null wherever a
	 * colour slot is expanded, including levels and line styles.
	 */
	private static class ColorPropertyValueObjectFactory extends PropertyValueObjectFactory<Color> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, Color value, 
				String name, AbstractStyleManager manager) {
			
			parent.addChild(new ColorValueObject(parent, value, name, manager.getPredefinedColors()));
		}	
	}
	
	private static class BooleanPropertyValueObjectFactory extends PropertyValueObjectFactory<Boolean> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, Boolean value, 
				String name, AbstractStyleManager manager) {
			
			BooleanPropertyValueObject booleanPropertyValueChild = new BooleanPropertyValueObject(parent, value, name);
			parent.addChild(booleanPropertyValueChild);
		}	
	}
	
	private static class AnchorSidePropertyValueObjectFactory extends PropertyValueObjectFactory<AnchorSide> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				AnchorSide value, String name, AbstractStyleManager manager) {
			
			AnchorSideValueObject anchorSideValueChild = new AnchorSideValueObject(parent, value, name);
			parent.addChild(anchorSideValueChild);
		}	
	}
	
	private static class CharacterValueObjectFactory extends PropertyValueObjectFactory<Character> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				Character value, String name, AbstractStyleManager manager) {
			
			CharacterValueObject charPropertyValueChild = new CharacterValueObject(parent, value, name);
			parent.addChild(charPropertyValueChild);
		}	
	}
	
	/**
	 * Adds the tab node with TabType, Position and UnderlineStyle children for a set tab. Position
	 * is looked up with UnitValue.class, so a set position allows relative values and an unset one
	 * does not.
	 */
	private static class TabPropertyValueObjectFactory extends PropertyValueObjectFactory<Tab> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, Tab value, 
				String name, AbstractStyleManager manager) {
			
			TabValueObject tabChild = new TabValueObject(parent, value, name);
			parent.addChild(tabChild);
			
			if (value != null) {
				Tab tab = value;
				TabType tabType = tab.getTabType();
				PropertyValueObjectFactory factory = getFactory(tabType, TabType.class);
				if (factory != null) {
					factory.createPropertyValueObject(tabChild, tabType, "TabType", manager);
				}
				UnitValue position = tab.getPosition();
				factory = getFactory(position, UnitValue.class);
				if (factory != null) {
					factory.createPropertyValueObject(tabChild, position, "Position", manager);
				}
				 
				UnderlineStyle underlineStyle = tab.getUnderlineStyle();
				factory = getFactory(underlineStyle, UnderlineStyle.class);
				if (factory != null) {
					factory.createPropertyValueObject(tabChild, underlineStyle, "UnderlineStyle", manager);
				}
			}
		}	
	}
	
	private static class TabTypePropertyValueObjectFactory extends PropertyValueObjectFactory<TabType> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, TabType value, 
				String name, AbstractStyleManager manager) {
			
			TabTypeValueObject tabTypeValueChild = new TabTypeValueObject(parent, value, name);
			parent.addChild(tabTypeValueChild);
		}	
	}
	
	private static class UnderlineStylePropertyValueObjectFactory extends PropertyValueObjectFactory<UnderlineStyle> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, UnderlineStyle value, 
				String name, AbstractStyleManager manager) {
			
			UnderlineStyleValueObject underlineStyleValueChild = new UnderlineStyleValueObject(parent, value, name);
			parent.addChild(underlineStyleValueChild);
		}	
	}
	
	/**
	 * Leaf for a bullet symbol, reached as the Symbol child of a symbol level definition.
	 */
	private static class SymbolPropertyValueObjectFactory extends PropertyValueObjectFactory<BulletSymbol> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				BulletSymbol value, String name, AbstractStyleManager manager) {
			
			SymbolValueObject symbolPropertyValueChild = new SymbolValueObject(parent, value, name);
			parent.addChild(symbolPropertyValueChild);
		}	
	}
	
	private static class TextDirectionPropertyValueObjectFactory extends PropertyValueObjectFactory<TextDirection> {
		
		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				TextDirection value, String name, AbstractStyleManager manager) {
			
			TextDirectionValueObject rotationValueChild = new TextDirectionValueObject(parent, value, name);
			parent.addChild(rotationValueChild);
		}
	}

	
	private static class RotationPropertyValueObjectFactory extends PropertyValueObjectFactory<Rotation> {
		
		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				Rotation value, String name, AbstractStyleManager manager) {
			
			RotationValueObject rotationValueChild = new RotationValueObject(parent, value, name);
			parent.addChild(rotationValueChild);
		}
	}

	private static class SeparatorTypePropertyValueObjectFactory extends PropertyValueObjectFactory<SeparatorType> {
		
		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				SeparatorType value, String name, AbstractStyleManager manager) {
			
			SeparatorTypeValueObject separatorTypeChild = new SeparatorTypeValueObject(parent, value, name);
			parent.addChild(separatorTypeChild);
		}
	}

	private static class SpacingResolutionPropertyValueObjectFactory extends PropertyValueObjectFactory<SpacingResolution> {
		
		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				SpacingResolution value, String name, AbstractStyleManager manager) {
			
			SpacingResolutionValueObject spacingResolutionValueChild = new SpacingResolutionValueObject(parent, value, name);
			parent.addChild(spacingResolutionValueChild);
		}
	}

	/**
	 * Default factory for String values found by getFactory, and the child name decides the node
	 * kind. "HTMLEventScript", as passed by the HTML-event factory, gives a ScriptValueObject;
	 * anything else gives a StringValueObject. name must not be null.
	 */
	private static class StringPropertyValueObjectFactory extends PropertyValueObjectFactory<String> {
		
		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent, 
				String value, String name, AbstractStyleManager manager) {
			
			PropertyValueObject stringPropertyValueChild = null;
			if (name.equals("HTMLEventScript")) {
				stringPropertyValueChild = new ScriptValueObject(parent, value, name, true);
			}
			else {
				stringPropertyValueChild = new StringValueObject(parent, value, name);
			}
			parent.addChild(stringPropertyValueChild);
		}
	}
	
	/**
	 * Wraps the whole key list in one node with no per-key children. It is reached through the
	 * additional-type map under Key.class when getFactory is given a non-null list.
	 */
	private static class RendererMetadataKeyPropertyValueObjectFactory extends PropertyValueObjectFactory<List<Key>> {

		@Override
		public void createPropertyValueObject(PropertyValueObjectParent parent,
				List<Key> value, String name, AbstractStyleManager manager) {
			
			RendererMetadataKeysValueObject keysObject = new RendererMetadataKeysValueObject(parent, value, name);
			parent.addChild(keysObject);
		}
	}

	/**
	 * Main lookup table from a class to its factory, queried with a value's runtime class, its
	 * declared class, or, for converter-based constants, its direct superclass. Lookups are exact;
	 * a subclass is not matched to its parent's entry.
	 */
	static HashMap<Class, PropertyValueObjectFactory> mPropertyValueFactoriesByType;
	/**
	 * Factories for collections, keyed by the element class rather than the collection class;
	 * getFactory consults this map only when the value is Iterable.
	 */
	static HashMap<Class, PropertyValueObjectFactory> mPropertyValueFactoriesByAdditionalType;
	/**
	 * Unit-value factories by variant; read only by getUnitValueFactory.
	 */
	static HashMap<UnitValueType, PropertyValueObjectFactory> mUnitValuePropertyValueFactories;
	
	static {
		// Filled once during class initialization and written nowhere else in this class; each
		// factory instance here is shared by every caller.
		mPropertyValueFactoriesByType = new HashMap<>();
		mPropertyValueFactoriesByType.put(AnchorSide.class, new AnchorSidePropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(Boolean.class, new BooleanPropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(Color.class, new ColorPropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(FontFamily.class, new FontFamilyValueObjectFactory());
		mPropertyValueFactoriesByType.put(FontSize.class, new FontSizeValueObjectFactory());
		mPropertyValueFactoriesByType.put(FontStyleValue.class, new FontStyleValueObjectFactory());
		mPropertyValueFactoriesByType.put(ColumnDefinition.class, new ColumnDefinitionPropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(Character.class, new CharacterValueObjectFactory());
		mPropertyValueFactoriesByType.put(HTMLEvent.class, new HTMLEventValueObjectFactory());
		mPropertyValueFactoriesByType.put(Integer.class, new IntegerValueObjectFactory());
		mPropertyValueFactoriesByType.put(Level.class, new LevelPropertyValueObjectFactory());
		// The three definition subclasses map to separate instances of one factory, which
		// dispatches on the subtype itself. LevelDefinition.class is left out, so a null
		// definition finds no factory.
		mPropertyValueFactoriesByType.put(SymbolDefinition.class, new LevelDefinitionValueObjectFactory());
		mPropertyValueFactoriesByType.put(ImageDefinition.class, new LevelDefinitionValueObjectFactory());
		mPropertyValueFactoriesByType.put(TextDefinition.class, new LevelDefinitionValueObjectFactory());
		mPropertyValueFactoriesByType.put(LineSpacingType.class, new LineSpacingTypePropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(LineStyle.class, new LineStylePropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(LineType.class, new LineTypePropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(NumberingFormat.class, new NumberingFormatPropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(NumberingPattern.class, new NumberingPatternPropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(NumberingType.class, new NumberingTypePropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(PageLayout.class, new PageLayoutPropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(PageNumberScope.class, new PageNumberScopePropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(PageSize.class, new PageSizePropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(Region.class, new RegionPropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(RegionAnchor.class, new RegionAnchorPropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(RegionProduceOnLastPage.class, new RegionProduceOnLastPagePropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(RoleType.class, new RegionRolePropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(Rotation.class, new RotationPropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(SeparatorType.class, new SeparatorTypePropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(SpacingResolution.class, new SpacingResolutionPropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(String.class, new StringPropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(BulletSymbol.class, new SymbolPropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(Tab.class, new TabPropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(TabType.class, new TabTypePropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(UnderlineStyle.class, new UnderlineStylePropertyValueObjectFactory());
		// getFactory reaches this absolute-only entry for a null UnitValue looked up by
		// UnitValue.class, because non-null values with a declared class are sent to the relative
		// variant first.
		mPropertyValueFactoriesByType.put(UnitValue.class, new UnitValuePropertyValueObjectFactory());
		mPropertyValueFactoriesByType.put(TextDirection.class, new TextDirectionPropertyValueObjectFactory());

		mPropertyValueFactoriesByAdditionalType = new HashMap<>();
		// Keyed by element class, so getFactory(list, Region.class) with a non-null Iterable lands
		// here.
		mPropertyValueFactoriesByAdditionalType.put(Region.class, new RegionsPropertyValueObjectFactory());
		mPropertyValueFactoriesByAdditionalType.put(Key.class, new RendererMetadataKeyPropertyValueObjectFactory());
		
		mUnitValuePropertyValueFactories = new HashMap<>();
		// UNIT_VALUE gets its own instance of the absolute-only factory, separate from the one in
		// the by-type map.
		mUnitValuePropertyValueFactories.put(UnitValueType.UNIT_VALUE, new UnitValuePropertyValueObjectFactory());
		mUnitValuePropertyValueFactories.put(UnitValueType.RELATIVE_UNIT_VALUE, new DualUnitValuePropertyValueObjectFactory());
		mUnitValuePropertyValueFactories.put(UnitValueType.NULLABLE_RELATIVE_UNIT_VALUE, new NullableDualUnitValuePropertyValueObjectFactory());
	}
	
	/**
	 * Resolves a factory in four steps. With a null value, only the declared class is looked up in
	 * the by-type map, and no declared class means no factory. An Iterable value is looked up by
	 * element class in the additional-type map. A UnitValue with a declared class gets the
	 * relative variant. Otherwise the value's exact runtime class is tried, then the declared
	 * class, then, for converter-based constants, the direct superclass. Example: getFactory(null,
	 * Boolean.class) gives the Boolean factory. A null result means the caller adds no node.
	 */
	public static PropertyValueObjectFactory getFactory(Object type, Class additionalType) {
		
		if (type == null) {
			if (additionalType != null) {
				return mPropertyValueFactoriesByType.get(additionalType);
			}
			return null;
		}
		
		// Checked before any by-type lookup, so a collection never reaches the single-value
		// factories, even when its element class is registered there.
		if (type instanceof Iterable) {
			return mPropertyValueFactoriesByAdditionalType.get(additionalType);
		}
		
		// UnitValues here are corresponding to dual unit values
		if (type instanceof UnitValue && additionalType != null) {
			return getUnitValueFactory(UnitValueType.RELATIVE_UNIT_VALUE);
		}
		
		// Exact-class lookup; a subclass instance misses here and relies on the declared class or
		// on the superclass step below.
		PropertyValueObjectFactory result = mPropertyValueFactoriesByType.get(type.getClass());
		result = result != null ? result : mPropertyValueFactoriesByType.get(additionalType);
		
		// converter based constants are registered under their superclass
		if (result == null && type instanceof Constants.ConverterBasedSupportsConstants) {
			// Only one level up is checked, so a constant two subclasses below the registered type
			// finds nothing.
			Class parentClass = type.getClass().getSuperclass();
			result = mPropertyValueFactoriesByType.get(parentClass);
		}
		
		return result;
	}
	
	/**
	 * Returns a new instance on every call rather than a shared one, unlike the map-based
	 * factories.
	 */
	public static RegionNamePropertyValueObjectFactory getRegionNamePropertyValueObjectFactory() {
		return new RegionNamePropertyValueObjectFactory();
	}
	
	public static PageLayoutsParentPropertyValueObjectFactory getPageLayoutsParentPropertyValueObjectFactory() {
		return new PageLayoutsParentPropertyValueObjectFactory();
	}
	
	public static PropertyValueObjectFactory getPageLayoutParentPropertyValueObjectFactory() {
		return new PageLayoutParentPropertyValueObjectFactory();
	}
	
	public static PropertyValueObjectFactory getFactoryImageUriFactory() {
		return new ImageUriValueObjectFactory();
	}
	
	/**
	 * Returns null for a null type, since the map holds no null key.
	 */
	public static PropertyValueObjectFactory getUnitValueFactory(UnitValueType type) {
		return mUnitValuePropertyValueFactories.get(type);
	}
}
