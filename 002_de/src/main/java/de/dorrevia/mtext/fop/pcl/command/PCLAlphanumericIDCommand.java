/*
 * Builds a 'W' command from PCLAmpersandHandler.nHandler that carries an operation byte followed
 * by an ASCII string id, and needs PCL version 5. The constructor sets the command value to the
 * payload length, and getData produces that payload.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.pcl.command.load.PCLAmpersandHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLExtendedCommandHandler;

import java.nio.charset.StandardCharsets;

public class PCLAlphanumericIDCommand extends PCLAmpersandHandler.nHandler implements PCLExtendedCommandHandler 
{
	public enum Operation
	{
		CODE_0((byte) 0),
		CODE_1((byte) 1),
		CODE_2((byte) 2),
		CODE_3((byte) 3),
		CODE_4((byte) 4),
		CODE_5((byte) 5),
		CODE_20((byte) 20),
		CODE_21((byte) 21),
		CODE_100((byte) 100);
		byte mType;
		private Operation(byte type)
		{
			mType = type;
		}
	}
	private Operation mOperation;
	private String mStringId;
	@Override
	public char getCommand()
	{
		return 'W';
	}
	@Override
	public int getMinimalPCLVersion()
	{
		return 5;
	}
	public PCLAlphanumericIDCommand(PCLCommand parent)
	{
		super(parent);
	}
	public PCLAlphanumericIDCommand(Operation op, String id)
	{
		// The value counts the operation byte plus one byte per character, so an id of "abc" gives
		// 4, which matches the array built in getData.
		setValue(id.length() + 1);
		mOperation = op;
		mStringId = id;
	}
	@Override
	public byte[] getData() 
	{
		// getData reads both fields, and only the (op, id) constructor sets them. Example: CODE_1
		// with "abc" yields {1, 'a', 'b', 'c'}.
		byte[] result = new byte[1 + mStringId.length()];
		result[0] = mOperation.mType;
		System.arraycopy(mStringId.getBytes(StandardCharsets.US_ASCII), 0, result, 1, mStringId.length());
		return result;
	}
}
