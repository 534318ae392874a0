/*
 * Traces each word argument, then all of them joined as a hex dump, then a caught parse exception,
 * to the file named by the first argument, and logs a word count to the host log.
 */
import ibi.trace.ibtrace;

/** Traces this thread to a file: java TraceExample <trace file> <word>... */
public class TraceExample {
	public static void main(String[] args) throws Exception {
		ibtrace.initTrace(args[0], 1, false);
		ibtrace.traceOn();
		StringBuilder words = new StringBuilder();
		for (int i = 1; i < args.length; i++) {
			ibtrace.println(args[i]);
			words.append(args[i]);
		}
		byte[] bytes = words.toString().getBytes("ISO-8859-1");
		ibtrace.printbytes(bytes, 0, bytes.length);
		try {
			Integer.parseInt("not a number");
		}
		catch (NumberFormatException e) {
			ibtrace.println(e, "example");
		}
		ibtrace.writelog("example done: " + (args.length - 1) + " words traced to " + args[0]);
		ibtrace.closeTrace();
	}
}
