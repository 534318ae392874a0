/*
 * Custom trace sink that receives each timestamped line from ibtrace.println.
 */
package ibi.trace;

public interface ibwriter {
	void println(String message);
}
