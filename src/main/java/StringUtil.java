/**
 * String helpers CLDC lacks.
 */
public final class StringUtil
{
	/**
	 * Replace every occurrence of from in source by to.
	 */
	public static String replace(String source, String from, String to)
	{
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int index;
		while((index = source.indexOf(from, start)) != -1)
		{
			sb.append(source.substring(start, index));
			sb.append(to);
			start = index + from.length();
		}
		sb.append(source.substring(start));
		return sb.toString();
	}
}
