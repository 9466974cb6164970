// Stand-in for the Matrix server's client library, which no registry serves. A deployment puts
// the real client library on the classpath in its place.
package matrix.db;

/**
 * Runs a method of a JPO program on the server. This stand-in prints the call to standard output
 * instead.
 */
public class JPO
{
	/**
	 * Prints the program, the method and the context's URL, then each argument, and returns the
	 * program's status 0.
	 */
	public static Object invoke(Context ctx, String jpo, String[] initArgs, String method, String[] args)
	{
		StringBuilder b = new StringBuilder("JPO " + jpo + " method " + method + " on " + ctx._url);
		for (String a : args)
		{
			b.append(System.lineSeparator()).append(a);
		}
		// One call, so that the lines of listener threads that invoke at once do not mix.
		System.out.println(b);
		return Integer.valueOf(0);
	}
}
