/*
 * Holds plugin-relative icon paths as string constants, grouped by where they appear: tree node
 * states, editor titles, toolbar actions, content assist proposals, simulation items and
 * navigation arrows. The class has no methods and no state; callers pass a constant to an image
 * lookup, as DataSourceEditorComposite does with DataMappingPlugin.getImage and
 * IMG_DATA_SOURCE_EDITOR. Several constants share one path, so replacing an icon file changes
 * every constant that points at it.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

public class DataMappingPluginImages
{


    public static final String IMG_OBJ_ELEMENT = "icons/element_obj.gif";
    public static final String IMG_OBJ_ATTRIBUTE = "icons/attribute_obj.gif";
    /**
     * The folder variants differ only by suffix, so the computed, error and ref states each need
     * their own file under icons. The ref folder and invalid ref folder are PNG while the rest are
     * GIF, so each extension must match the file on disk.
     */
    public static final String IMG_OBJ_TREE_FOLDER = "icons/folder_open.gif";
    public static final String IMG_OBJ_TREE_FOLDER_COMPUTED = "icons/folder_open_computed.gif";
    public static final String IMG_OBJ_TREE_FOLDER_COMPUTED_ERROR = "icons/folder_open_computed_error.gif";
    public static final String IMG_OBJ_TREE_FOLDER_REF = "icons/folder_open_ref.png";
    public static final String IMG_OBJ_TREE_FOLDER_REF_COMPUTED = "icons/folder_open_ref_computed.gif";
    public static final String IMG_OBJ_TREE_FOLDER_REF_INVALID = "icons/folder_open_ref_invalid.png";
    /**
     * The same path is also used by IMG_PROPOSAL_ITEM_PARAMETER and IMG_SCENARIO_ITEM, so changing
     * this file changes all three.
     */
    public static final String IMG_OBJ_TREE_NODE = "icons/public.gif";
    public static final String IMG_OBJ_TREE_NODE_COMPUTED = "icons/public_computed.gif";
    public static final String IMG_OBJ_TREE_NODE_COMPUTED_ERROR = "icons/public_computed_error.gif";
    public static final String IMG_OBJ_TREE_NODE_ERROR = "icons/public_error.gif";
    public static final String IMG_OBJ_TREE_NODE_WARNING = "icons/public_warn.gif";
    public static final String IMG_OBJ_METADATA_TREE_NODE = "icons/metadataElement.gif";
    public static final String IMG_OBJ_METADATA_COMPUTED_TREE_NODE = "icons/metadata_computed.gif";
    public static final String IMG_OBJ_METADATA_COMPUTED_ERROR_TREE_NODE = "icons/metadata_errorcomputed.gif";
    public static final String IMG_HIERARCHY = "icons/hierarchy.gif";

    /**
     * Title images for the editors; IMG_DATA_SOURCE_EDITOR is the one set on the data source form
     * heading.
     */
    public static final String IMG_DATA_MODEL_EDITOR = "icons/datamodel.gif";
    public static final String IMG_DATA_MAPPING_EDITOR = "icons/datamapping.gif";
    public static final String IMG_DATA_SPLITTING_EDITOR = "icons/datasplitting.gif";
    public static final String IMG_METADATA_EDITOR = "icons/metadata.gif";
    public static final String IMG_DATA_SOURCE_EDITOR = "icons/datasource.gif";

    public static final String IMG_ACTION_ADD = "icons/add.gif";
    public static final String IMG_ACTION_SELECT = "icons/dots.gif";
    public static final String IMG_ACTION_ADD_REF = "icons/add_ref.gif";
    public static final String IMG_ACTION_DELETE = "icons/delete.gif";
    public static final String IMG_ACTION_RUN = "icons/run.gif";
    public static final String IMG_ACTION_UP = "icons/up.gif";
    public static final String IMG_ACTION_DOWN = "icons/down.gif";

    public static final String IMG_ACTION_EXTRACT_REF = "icons/extract_ref.gif";
    public static final String IMG_ACTION_OPEN_REF = "icons/open_ref.gif";
    public static final String IMG_ACTION_ADD_FROM_DATA_SOURCE = "icons/add_to_buildpath.gif";
    public static final String IMG_ACTION_RENAME = "icons/rename.gif";
    /**
     * The parentheses are part of the file name and must stay exactly as written for the lookup to
     * find the file.
     */
    public static final String IMG_ACTION_RELINK_REF = "icons/link_obj(3).gif";
    public static final String IMG_ACTION_RESET_TO_PARENT = "icons/defaults_ps.gif";
    public static final String IMG_ACTION_STEP_BY_STEP = "icons/stepbystep.gif";
    public static final String IMG_ACTION_VALIDATE_MODEL = "icons/validate.gif";
    public static final String IMG_ACTION_SET_SOURCE_ROOT_PATH = "icons/set_root_path.gif";

    // Content Assist: Mapping
    public static final String IMG_CONTENT_ASSIST = "icons/content_assist.gif";
    /**
     * Proposal icons reuse the tree icons: parameters take public.gif, and source elements and
     * attributes take the same files as IMG_OBJ_ELEMENT and IMG_OBJ_ATTRIBUTE.
     */
    public static final String IMG_PROPOSAL_ITEM_PARAMETER = "icons/public.gif";
    public static final String IMG_PROPOSAL_ITEM_SOURCE_ELEMENT = "icons/element_obj.gif";
    public static final String IMG_PROPOSAL_ITEM_SOURCE_ATTRIBUTE = "icons/attribute_obj.gif";

    // Apply parameters dialog
    public static final String IMG_APPLY_PARAMETERS = "icons/run.gif";

    // simulation
    public static final String IMG_SCENARIO_ITEM = "icons/public.gif";
    /**
     * The default scenario item has its own file, unlike IMG_SCENARIO_ITEM, which shares
     * public.gif.
     */
    public static final String IMG_DEFAULT_SCENARIO_ITEM = "icons/protected_co.gif";
    public static final String IMG_ACTION_ADD_COMPUTED = "icons/add_computed.gif";

    public static final String IMG_ACTION_ADD_INSTANCE = "icons/add_instance.gif";
    public static final String IMG_ACTION_REMOVE_INSTANCE = "icons/delete_instance.gif";

    public static final String IMG_ERROR = "icons/error.gif";

    public static final String IMG_ARROW_FIRST = "icons/arrow_first.gif";
    public static final String IMG_ARROW_LEFT = "icons/arrow_left.gif";
    public static final String IMG_ARROW_RIGHT = "icons/arrow_right.gif";

    public static final String IMG_ACTION_COLLAPSE_ALL_SUBNODES = "icons/expanded.gif";
    public static final String IMG_ACTION_EXPAND_ALL_SUBNODES = "icons/collapsed.gif";

    /**
     * The sibling-node and all-node collapse and expand actions point at the same two files,
     * collapse_all.gif and expand_all.gif.
     */
    public static final String IMG_ACTION_COLLAPSE_ALL_SIBLING_NODES = "icons/collapse_all.gif";
    public static final String IMG_ACTION_EXPAND_ALL_SIBLING_NODES = "icons/expand_all.gif";

    public static final String IMG_ACTION_COLLAPSE_ALL_NODES = "icons/collapse_all.gif";
    public static final String IMG_ACTION_EXPAND_ALL_NODES = "icons/expand_all.gif";

    public static final String IMG_METADATA_TREE_USER_OPTIONS_ICON = "icons/user.gif";
    public static final String IMG_ACTION_SAVE = "icons/save.gif";
    public static final String IMG_ACTION_SHOW_SEARCH = "icons/search.gif";

    public static final String IMG_ACTION_OPEN_JS_FILE = "icons/js_file.gif";

}
