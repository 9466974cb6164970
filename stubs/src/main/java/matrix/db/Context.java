// Stand-in for the Matrix server's client library, which no registry serves. A deployment puts
// the real client library on the classpath in its place.
package matrix.db;

/**
 * A connection to the Matrix server at a URL.
 */
public class Context
{
	// read by JPO.invoke
	final String _url;

	public Context(String url)
	{
		_url = url;
	}

	/**
	 * True when no server URL is given.
	 */
	public boolean isLocal()
	{
		return _url == null || _url.length() == 0;
	}
}
