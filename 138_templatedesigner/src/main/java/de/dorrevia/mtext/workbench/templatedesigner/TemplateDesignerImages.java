/*
 * Gathers the icon file paths of the template designer, each relative to the plugin bundle root,
 * in the form TemplateDesignerPlugin.getImageDescriptor passes on to imageDescriptorFromPlugin.
 * Many items have both a plain and a _big variant, and several constants point to the same file.
 */
package de.dorrevia.mtext.workbench.templatedesigner;

public class TemplateDesignerImages {

	public static final String IMG_ACTION_ADD = "icons/add.gif";

	public static final String IMG_ACTION_DELETE = "icons/delete.gif";

	public static final String IMG_ACTION_UP = "icons/up.gif";

	public static final String IMG_ACTION_DOWN = "icons/down.gif";

	public static final String IMG_ACTION_EDIT = "icons/edit.gif";

	public static final String IMG_DATA_PROVIDER = "icons/datamodel.gif";

	/**
	 * Error variant of the data provider icon, a separate file alongside datamodel.gif.
	 */
	public static final String IMG_DATA_PROVIDER_ERR = "icons/datamodel_err.gif";
	
	public static final String IMG_VARIABLE = "icons/variable.gif";

	public static final String IMG_EMPTY_COND = "icons/empty.gif";

	public static final String IMG_NOT_EMPTY_COND = "icons/not_empty.gif";

	public static final String IMG_EQUALS_COND = "icons/equals.gif";

	public static final String IMG_TEMPLATE = "icons/dynamicDocumentTemplate.gif";

	public static final String IMG_MODEL = "icons/mtextModel.gif";

	public static final String IMG_LOOP = "icons/loop.gif";

	public static final String IMG_SET = "icons/setVar.gif";
	
	public static final String IMG_WITH = "icons/with.gif";

	public static final String IMG_CONDITION = "icons/condition.gif";

	/**
	 * Switch reuses the condition icon, so changing condition.gif changes both.
	 */
	public static final String IMG_SWITCH = "icons/condition.gif";

	/**
	 * Case and default case reuse the then and else icons defined further down as
	 * IMG_CONDITION_THEN and IMG_CONDITION_ELSE.
	 */
	public static final String IMG_CASE = "icons/condition_then.gif";

	public static final String IMG_CASE_DEFAULT = "icons/condition_else.gif";

	/**
	 * Same file as IMG_TEMPLATE.
	 */
	public static final String IMG_MAIN = "icons/dynamicDocumentTemplate.gif";
	
	public static final String IMG_PARAMETER = "icons/parameter.gif"; 

	public static final String IMG_RUN = "icons/run.gif";

	/**
	 * The _big constants name the big variants of the icons above, going by the file name pattern.
	 * IMG_SWITCH_BIG, IMG_CASE_BIG and IMG_CASE_DEFAULT_BIG again share files with the condition
	 * icons.
	 */
	public static final String IMG_TEMPLATE_BIG = "icons/dynamicDocumentTemplate_big.gif";

	public static final String IMG_MODEL_BIG = "icons/mtextModel_big.gif";

	public static final String IMG_LOOP_BIG = "icons/loop_big.gif";

	public static final String IMG_SET_BIG = "icons/setVar_big.gif";
	
	public static final String IMG_WITH_BIG = "icons/with_big.gif";

	public static final String IMG_CONDITION_BIG = "icons/condition_big.gif";

	public static final String IMG_SWITCH_BIG = "icons/condition_big.gif";

	public static final String IMG_CASE_BIG = "icons/condition_then_big.gif";

	public static final String IMG_CASE_DEFAULT_BIG = "icons/condition_else_big.gif";

	/**
	 * Unlike the _big constants, this one has no plain counterpart here.
	 */
	public static final String IMG_LARGE_ICONS = "icons/large_icons.gif";

	/**
	 * These four duplicate the files of IMG_CASE_BIG, IMG_CASE_DEFAULT_BIG, IMG_CASE and
	 * IMG_CASE_DEFAULT.
	 */
	public static final String IMG_CONDITION_THEN_BIG = "icons/condition_then_big.gif";

	public static final String IMG_CONDITION_ELSE_BIG = "icons/condition_else_big.gif";

	public static final String IMG_CONDITION_THEN = "icons/condition_then.gif";

	public static final String IMG_CONDITION_ELSE = "icons/condition_else.gif";

	public static final String IMG_INSERTION_POINT = "icons/insertion_point.gif";

	public static final String IMG_INSERTION_POINT_BIG = "icons/insertion_point_big.gif";

	public static final String IMG_INCLUDE_MODEL = "icons/includedModel.gif";

	public static final String IMG_INCLUDE_MODEL_BIG = "icons/includedModel_big.gif";

	public static final String IMG_INCLUDE_DOC = "icons/includedDocument.gif";

	public static final String IMG_INCLUDE_DOC_BIG = "icons/includedDocument_big.gif";

}
