/*
 * Collects ResultPackageInfo entries in a ParseableList and sends them after the inherited
 * TaskResult fields. The anonymous list subclass supplies empty ResultPackageInfo objects through
 * createItemInstance, which the list can fill while reading. add, get and getCount pass straight
 * through to that list.
 */
package de.dorrevia.mtext.clientserver;

/**
 * A task result containing a list of package infos.
 */
public class TaskResultPackageInfo
	extends TaskResult
{
	private final ParseableList<ResultPackageInfo> mList
		= new ParseableList<ResultPackageInfo>()
	{
		public ResultPackageInfo createItemInstance()
		{
			return new ResultPackageInfo();
		}
	};

	public TaskResultPackageInfo(String ident)
	{
		super(ident);
	}

	public void add(ResultPackageInfo info)
	{
		mList.add(info);
	}

	public int getCount()
	{
		return mList.size();
	}

	public ResultPackageInfo get(int index)
	{
		return mList.get(index);
	}

	public void writeToStreamParser(StreamParser parser)
		throws StreamParserException
	{
		super.writeToStreamParser(parser);
		mList.writeToStreamParser(parser);
	}

	public void readFromStreamParser(StreamParser parser)
		throws StreamParserException
	{
		super.readFromStreamParser(parser);
		mList.readFromStreamParser(parser);
	}

	@Override
	public int getStreamParseableId()
	{
		return 3033;
	}
}
