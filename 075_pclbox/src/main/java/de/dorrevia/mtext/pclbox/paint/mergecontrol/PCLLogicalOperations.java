/*
 * Looks up logical operations by their numeric id and turns them into PCLLogicalOperation objects.
 * The id is used directly as an index into a name table, and the same id is passed to
 * PCLLogicalOperation, which derives the pixel math from its bits. getCompiledLogicalOperation
 * hands out one shared instance for the default id and builds a new object for every other id.
 */
package de.dorrevia.mtext.pclbox.paint.mergecontrol;

public class PCLLogicalOperations
{

  /**
   * The array position of each string is its operation id, so inserting, removing or reordering an
   * entry would attach every later id to a different name.
   */
  private static String[] OPERATIONS =
    { "0", "DTSoon", "DTSona", "TSon", "SDTona", "DTon", "TDSxnon", "TDSaon", "SDTnaa", "TDSxon",
        "DTna", "TSDnaon", "STna", "TDSnaon", "TDSonon", "Tn", "TDSona", "DSon", "SDTxnon",
        "SDTaon", "DTSxnon", "DTSaon", "TSDTSanaxx", "SSTxDSxaxn", "STxTDxa", "SDTSanaxn",
        "TDSTaox", "SDTSxaxn", "TSDTaox", "DSTDxaxn", "TDSox", "TDSoan", "DTSnaa", "SDTxon",
        "DSna", "STDnaon", "STxDSxa", "TDSTanaxn", "SDTSaox", "SDTSxnox", "DTSxa", "TSDTSaoxxn",
        "DTSana", "SSTxTDxaxn", "STDSoax", "TSDnox", "TSDTxox", "TSDnoan", "TSna", "SDTnaon",
        "SDTSoox", "Sn", "STDSaox", "STDSxnox", "SDTox", "SDToan", "TSDToax", "STDnox", "STDSxox",
        "STDnoan", "TSx", "STDSonox", "STDSnaox", "TSan", "TSDnaa", "DTSxon", "SDxTDxa",
        "STDSanaxn", "SDna", "DTSnaon", "DSTDaox", "TSDTxaxn", "SDTxa", "TDSTDaoxxn", "DTSDoax",
        "TDSnox", "SDTana", "SSTxDSxoxn", "TDSTxox", "TDSnoan", "TDna", "DSTnaon", "DTSDaox",
        "STDSxaxn", "DTSonon", "Dn", "DTSox", "DTSoan", "TDSToax", "DTSnox", "DTx", "DTSDonox",
        "DTSDxox", "DTSnoan", "DTSDnaox", "DTan", "TDSxa", "DSTDSaoxxn", "DSTDoax", "SDTnox",
        "SDTSoax", "DSTnox", "DSx", "SDTSonox", "DSTDSonoxxn", "TDSxxn", "DTSax", "TSDTSoaxxn",
        "SDTax", "TDSTDoaxxn", "SDTSnoax", "TDSxnan", "TDSana", "SSDxTDxaxn", "SDTSxox", "SDTnoan",
        "DSTDxox", "DSTnoan", "SDTSnaox", "DSan", "TDSax", "DSTDSoaxxn", "DTSDnoax", "SDTxnan",
        "STDSnoax", "DTSxnan", "STxDSxo", "DTSaan", "DTSaa", "STxDSxon", "DTSxna", "STDSnoaxn",
        "SDTxna", "TDSTnoaxn", "DSTDSoaxx", "TDSaxn", "DSa", "SDTSnaoxn", "DSTnoa", "DSTDxoxn",
        "SDTnoa", "SDTSxoxn", "SSDxTDxax", "TDSanan", "TDSxna", "SDTSnoaxn", "DTSDToaxx", "STDaxn",
        "TSDTSoaxx", "DTSaxn", "DTSxx", "TSDTSonoxx", "SDTSonoxn", "DSxn", "DTSnax", "SDTSoaxn",
        "STDnax", "DSTDoaxn", "DSTDSaoxx", "TDSxan", "DTa", "TDSTnaoxn", "DTSnoa", "DTSDxoxn",
        "TDSTonoxn", "TDxn", "DSTnax", "TDSToaxn", "DTSoa", "DTSoxn", "D", "DTSono", "STDSxax",
        "DTSDaoxn", "DSTnao", "DTno", "TDSnoa", "TDSTxoxn", "SSTxDSxox", "SDTanan", "TSDnax",
        "DTSDoaxn", "DTSDTaoxx", "SDTxan", "TSDTxax", "DSTDaoxn", "DTSnao", "DSno", "STDSanax",
        "SDxTDxan", "DTSxo", "DTSano", "TSa", "STDSnaoxn", "STDSonoxn", "TSxn", "STDnoa",
        "STDSxoxn", "SDTnax", "TSDToaxn", "SDToa", "STDoxn", "DTSDxax", "STDSaoxn", "S", "SDTono",
        "SDTnao", "STno", "TSDnoa", "TSDTxoxn", "TDSnax", "STDSoaxn", "SSTxTDxax", "DTSanan",
        "TSDTSaoxx", "DTSxan", "TDSTxax", "SDTSaoxn", "DTSDanax", "STxDSxan", "STDnao", "SDno",
        "SDTxo", "SDTano", "TDSoa", "TDSoxn", "DSTDxax", "TSDTaoxn", "SDTSxax", "TDSTaoxn",
        "SDTSanax", "STxTDxan", "SSTxDSxax", "DSTDSanaxxn", "DTSao", "DTSxno", "SDTao", "SDTxno",
        "DSo", "SDTnoo", "T", "TDSono", "TDSnao", "TSno", "TSDnao", "TDno", "TDSxo", "TDSano",
        "TDSao", "TDSxno", "DTo", "DTSnoo", "TSo", "TSDnoo", "DTSoo", "1" };

  /**
   * The id of the default logical operation.
   */
  public static final int DEFAULT_LOGICAL_OPERATION_ID = 252;

  /**
   * Created once when the class loads; the name comes from the table at index 252. Traced through
   * the PCLLogicalOperation constructor, 252 (0xFC) gives texture needed (0xFC ^ 0x0F = 0xF3, & 15
   * = 3), source needed (0xFC ^ 0x3F = 0xC3, & 0x33 = 3) and destination not needed (0xFC ^ 0x7E =
   * 0x82, & 0x55 = 0).
   */
  public static final PCLLogicalOperation DEFAULT_LOGICAL_OPERATION = new PCLLogicalOperation(
      DEFAULT_LOGICAL_OPERATION_ID,
      getLogicalOperation(DEFAULT_LOGICAL_OPERATION_ID));

  /**
   * Provides the logical operation represented by the provided id.
   */
  public static String getLogicalOperation(int id)
  {
    // No range check is made here, so a negative id or an id at or past the table length throws
    // ArrayIndexOutOfBoundsException.
    return OPERATIONS[id];
  }

  public static PCLLogicalOperation getCompiledLogicalOperation(int id)
  {
    // Because PCLLogicalOperation.equals and hashCode compare only mId, a freshly built operation
    // with id 252 would still equal this shared instance.
    if (id == DEFAULT_LOGICAL_OPERATION_ID)
      return DEFAULT_LOGICAL_OPERATION;

    String operation = getLogicalOperation(id);
    // A new object is built on each call for non-default ids.
    return new PCLLogicalOperation(id, operation);
  }

}
