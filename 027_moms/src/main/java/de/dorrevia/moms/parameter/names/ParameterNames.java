package de.dorrevia.moms.parameter.names;

import java.util.Arrays;
import java.util.List;

/**
 * Diese Schnittstelle stellt alle Symbolischen Namen für Parameterwerte zur Verfügung
 *
 */
public interface ParameterNames
{

   /**
    * Der intern vergebene Primärschlüssel des Split
    */
   public static final String PARAM_SPLIT_ID = "KW_SPLIT_ID";
   /**
    * Der intern vergebene Primärschlüssel des Input
    */
   public static final String PARAM_INPUT_ID = "KW_INPUT_ID";
   /**
    * Zeitpunkt der Erzeugung
    */
   public static final String PARAM_SPLIT_TIME = "KW_SPLIT_TIME";
   /**
    * Status des Splits
    */
   public static final String PARAM_STATUS = "KW_STATUS";
   /**
    * Evtl. Fehlermeldung
    */
   public static final String PARAM_ERROR_MSG = "KW_ERROR_MSG";
   /**
    * Ausgabemedium wie: PRINT, FILE
    */
   public static final String PARAM_MEDIUM = "KW_MEDIUM";
   /**
    * Typ wie: P=Ausgabe auf Papier, S=Ausgabe online
    */
   public static final String PARAM_TYPE_FLAG = "KW_TYPE_FLAG";
   /**
    * Nummer bei online Typs
    */
   public static final String PARAM_TYPE_NUMBER = "KW_TYPE_NUM";
   /**
    * Anzahl der Seiten die berührt wurden
    */
   public static final String PARAM_SPLIT_PAGES = "KW_SPLIT_PAGES";
   /**
    * Anzahl der Blätter die berührt wurden
    */
   public static final String PARAM_SPLIT_SHEETS = "KW_SPLIT_SHEETS";
   /**
    * Anzahl der Seiten in MooseStack eines Splits
    */
   public static final String PARAM_STACK_SHEETS = "KW_STACK_SHEETS";
   /**
    * Mapping-ID im Collectfile
    */
   public static final String PARAM_COLLECTFILE_ID = "KW_COLLECTFILE_ID";
   /**
    * Reihenfolgenummer im MooseStack eines Splits
    */
   public static final String PARAM_STACK_POS = "KW_STACK_POS";
   /**
    * Zuordnung der Juteimpositionen
    */
   public static final String PARAM_ONLINESTACK_RUNID = "KW_ONLINESTACK_RUNID";
   /**
    * Druckformat, PDF oder AFP
    */
   public static final String PARAM_TYPE_FORMAT = "KW_TYPE_FORMAT";
   /**
    * Priority
    */
   public static final String PARAM_PRIORITY = "KW_PRIORITY";
   /**
    * Ziel für den PRODMOD
    */
   public static final String PARAM_RENDERER_DESTINATION = "KW_RENDERER_DESTINATION";
   /**
    * Formular
    */
   public static final String PARAM_FORM = "KW_FORM";
   /**
    * Nummer des Spoolers für pdf.moms, zum Mapping
    * Inputcollect->Print oder Inputcollect->Multi
    */
   public static final String PARAM_SPOOLER_ID = "KW_SPOOLER_ID";
   /**
    * Splits werden analog wie Runs präsentiert, um das ETS anzusprechen
    */
   public static final String PARAM_RUN_ID = "KW_RUN_ID";
   /**
    * Gruppenkennzeichen innerhalb eines Lauf für die ETS
    */
   public static final String PARAM_GROUP_ID = "KW_GROUP_ID";
   /**
    * Gruppenpositions im Lauf für die ETS
    */
   public static final String PARAM_GROUP_POS = "KW_GROUP_POS";
   /**
    * Online/Batch Bestimmung
    */
   public static final String PARAM_BATCH = "KW_BATCH";
   /**
    * Batch ID für den Mop
    */
   public static final String PARAM_BATCH_ID = "KW_BATCH_ID";
   /**
    * Batch Type für den Mop
    */
   public static final String PARAM_BATCH_TYPE = "KW_BATCH_TYP";
   /**
    * Doc Number innerhalb des Batches
    */
   public static final String PARAM_BATCH_DOC_NR = "KW_BATCH_DOKNR";
   /**
    * Anzahl der Blätter in der Gruppe
    */
   public static final String PARAM_GROUP_SHEET_COUNT = "KW_GROUP_SHEETS";
   /**
    * Anzahl der Dokumente in der Gruppe
    */
   public static final String PARAM_GROUP_DOC_COUNT = "KW_GROUP_DOCS";

   /**
    * Holds every KW_ name above, 28 in all. A new KW_ constant only counts as a system name once
    * it is added here too. Arrays.asList gives a fixed-size list, so add or remove throws
    * UnsupportedOperationException, while set would change this shared constant. Matching goes by
    * the string values, which do not always follow the constant names: PARAM_BATCH_TYPE is
    * "KW_BATCH_TYP" and PARAM_TYPE_NUMBER is "KW_TYPE_NUM".
    */
   public static final List<String> SYSTEM_MOMS_PARAMETER_NAMES = Arrays.asList(PARAM_SPLIT_ID, PARAM_INPUT_ID, PARAM_SPLIT_TIME, PARAM_STATUS,
         PARAM_ERROR_MSG, PARAM_MEDIUM, PARAM_TYPE_FLAG, PARAM_TYPE_NUMBER, PARAM_SPLIT_PAGES, PARAM_SPLIT_SHEETS, PARAM_STACK_SHEETS, PARAM_COLLECTFILE_ID,
         PARAM_STACK_POS, PARAM_ONLINESTACK_RUNID, PARAM_TYPE_FORMAT, PARAM_PRIORITY, PARAM_RENDERER_DESTINATION, PARAM_FORM, PARAM_SPOOLER_ID, PARAM_RUN_ID,
         PARAM_GROUP_ID, PARAM_GROUP_POS, PARAM_BATCH, PARAM_BATCH_ID, PARAM_BATCH_TYPE, PARAM_BATCH_DOC_NR, PARAM_GROUP_SHEET_COUNT, PARAM_GROUP_DOC_COUNT);

   //Für Groupjoin
   public static final String PARAM_ORIG_START_SHEET_NO = "ORIG_START_SHEET_NO";
   /**
    * Both ORIG_ names lack the KW_ prefix and are not in SYSTEM_MOMS_PARAMETER_NAMES, so a
    * contains check against that list returns false for them.
    */
   public static final String PARAM_ORIG_SPLIT_ID = "ORIG_SPLIT_ID";
}
