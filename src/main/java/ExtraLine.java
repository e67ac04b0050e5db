import com.apple.cocoa.foundation.NSPoint;

/**
 * A line LuxView draws on the map, such as a link across water.
 */
public class ExtraLine
{
	private NSPoint start;
	private NSPoint end;

	public ExtraLine(NSPoint start, NSPoint end)
	{
		this.start = start;
		this.end = end;
	}

	public NSPoint start(){return start;}
	public NSPoint end(){return end;}
}
