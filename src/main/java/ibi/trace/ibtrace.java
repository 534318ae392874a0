/*
 * Writes trace lines to a destination chosen per thread by the thread's name, and copies exception
 * stack traces to an optional logger class loaded by reflection. Each initTrace variant registers
 * a destination for the current thread name only if it has none yet: System.out, a PrintWriter, an
 * ibwriter, or a file spec held as a Vector. println looks the destination up and opens a file
 * spec's file on first use, replacing the Vector with the writer. closeTrace drops the entry.
 * Nothing reaches a trace destination until traceOn sets the global flag.
 */
package ibi.trace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class ibtrace {
	/**
	 * Maps thread name to destination; a Vector holds basename, jscomid and append until the first
	 * println opens the file.
	 */
	private static Hashtable thrMap = new Hashtable();
	public static boolean traceon = false;
	/**
	 * Shared by every thread, so the latest _initTrace call sets the charset for all files opened
	 * later; empty means the platform default encoding.
	 */
	private static String charsetName = "";

	/**
	 * Stays null when the class cannot be loaded, which turns logwrt into a no-op.
	 */
	private static Class logClass = null;

	static {
		try {
			logClass = Class.forName("ibi.r1java.R1hJni");
		}
		catch (ClassNotFoundException e) {
		}
	}

	private static void logwrt(String msg) {
		if (logClass == null) return;
		Class[] parmTypes = { String.class };
		Object[] args = { msg };
		try {
			// The method is looked up on every call; the target argument is ignored for a static
			// method, and any failure, including a missing method, is swallowed.
			logClass.getDeclaredMethod("logwrt", parmTypes).invoke(logClass, args);
		}
		catch (Exception e) {
		}
	}

	public synchronized static void writelog(String msg) {
		logwrt(msg);
	}

	public synchronized static void println(Exception e) { println(e, ""); }
	public synchronized static void println(Error e) { println(e, ""); }

	/**
	 * The log gets the message and frames even with tracing off; the trace gets the full
	 * printStackTrace text, prefixed with time and id.
	 */
	public synchronized static void println(Exception e, String id) {
		// Write to log
		if (logClass != null) {
			logwrt("Java exception: " + e.getMessage());
			StackTraceElement[] ste = e.getStackTrace();
			for (int i = 0; i < ste.length; ++i) {
				logwrt("    " + ste[i].toString());
			}
		}

		// write to trace
		if (!traceon) return;
		StringWriter sw = new StringWriter(256);
		PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		ibtrace.println(getFormattedTime() + id + " Exception message:" + sw.toString());
	}

	public synchronized static void println(Error e, String id) {
		// Write to log
		if (logClass != null) {
			logwrt("Java exception: " + e.getMessage());
			StackTraceElement[] ste = e.getStackTrace();
			for (int i = 0; i < ste.length; ++i) {
				logwrt("    " + ste[i].toString());
			}
		}

		// write to trace
		if (!traceon) return;
		StringWriter sw = new StringWriter(256);
		PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		ibtrace.println(getFormattedTime() + id + " Exception message:" + sw.toString());
	}

	/**
	 * Hex dump with 16 bytes per line in groups of 4, followed by the decoded text between
	 * asterisks; off+len must stay within b or arraycopy throws.
	 */
	public synchronized static void printbytes(byte[] b, String enc, int off, int len) {
		if (b == null) {
			ibtrace.println("Array is null");
			return;
		}
		int grouplen, llen, cycles = len;
		byte[] tbuff;
		String hexString, printString;

		while (cycles > 0) {
			llen = (cycles >= 16) ? 16 : cycles;
			tbuff = new byte[llen];
			hexString = new String();
			printString = new String();
			String sbuff;

			System.arraycopy(b, off, tbuff, 0, llen);
			for (int i = 0; i < llen; i++) {
				String s0 = Integer.toHexString(tbuff[i] & 0xFF);
				if (s0.length() == 1) hexString += "0";
				hexString += s0;
				if ((i + 1) % 4 == 0 || i == llen - 1) {
					if (hexString.length() > 0) hexString += " ";
					// Full groups have 4 bytes and a short last group keeps the remainder, e.g.
					// llen 6 at i=5 gives 2.
					grouplen = ((i + 1) % 4 == 0) ? 4 : (i + 1) % 4;
					byte[] charBytes = new byte[grouplen];
					System.arraycopy(tbuff, i - grouplen + 1, charBytes, 0, grouplen);

					try {
						// Each group is decoded on its own, so a multibyte character split across
						// groups does not decode as one.
						sbuff = new String(charBytes, enc);
						for (int z = 0; z < sbuff.length(); z++)
							if (isPrintable(sbuff.charAt(z)))
								printString += sbuff.charAt(z);
							else
								printString += ".";
					}
					catch (UnsupportedEncodingException uee) {
						for (int z = 0; z < grouplen; z++)
							printString += ".";
					}
				}
			}
			// Pads a short line to the 36 characters of a full one, 2 per missing byte plus 1 per
			// group gap; e.g. llen 6 gives 14 characters and 22 of padding.
			for (int i = 0; i < 16 - llen; i++) {
				if (llen % 4 != 0 && i == 0 || i % 4 != 0)
					hexString += "  ";
				else
					hexString += "   ";
			}
			hexString += " *";
			sbuff = hexString + printString + "*";
			off += 16;
			cycles -= 16;
			ibtrace.println(sbuff);
		}
	}

	public static boolean isPrintable(char c) {
        // Only letters and digits count, so spaces and punctuation print as dots.
        if (Character.isLetterOrDigit(c)) return true;
        return false;
    }

	public synchronized static void printbytes(byte[] b, int off, int len) {
		// ISO-8859-1 decodes each byte to one character, which keeps the text column in step with
		// the hex column.
		printbytes(b, "iso8859_1", off, len);
	}

	public synchronized static void println(String message) {
		if (!traceon) return;
		// Null or empty messages are dropped, as are messages from threads with no registered
		// destination.
		if (message == null || message.length() == 0) return;

		PrintWriter pw = null;
		String thid = Thread.currentThread().getName();
		Object destination = thrMap.get(thid);
		if (destination == null)
			return;
		else if (destination instanceof Vector) {
			// delayed creation of log writer
			String basename = (String)((Vector)destination).elementAt(0);
			int jscomid = ((Integer)((Vector)destination).elementAt(1)).intValue();
			boolean append = ((Boolean)((Vector)destination).elementAt(2)).booleanValue();
			pw = null;
			FileOutputStream fos = null;
			try {
				// The file is opened only here, so a thread that registers a file but never traces
				// creates no file.
				fos = new FileOutputStream(basename, append);
				if (charsetName.length() == 0)
					pw = new PrintWriter(fos, true);
				else {
					OutputStreamWriter osw = new OutputStreamWriter(fos, charsetName);
					pw = new PrintWriter(osw, true);
				}
			}
			catch (IOException ioex) {
				// The stream opened before an unknown charset failed is closed; the Vector stays in
				// the map, so the next println tries to open the file again.
				if (fos != null) try { fos.close(); } catch (IOException cex) {}
				System.err.println("ibtrace delayed initialisation error: " + ioex.getMessage());
				return;
			}

			// Once the Vector is replaced, later calls take the PrintWriter branch, so the header
			// line is written once.
			thrMap.put(thid, pw);
			if (pw != null) {
				pw.println("Start logging for jscomid=" + jscomid + ", trace: " + thid);
				pw.println(getFormattedTime() + message);
			}
		}
		else if (destination instanceof PrintWriter) {
			pw = (PrintWriter)destination;
			pw.println(getFormattedTime() + message);
			pw.flush();
		}
		else if (destination instanceof PrintStream) {
			PrintStream ps = (PrintStream)destination;
			ps.println(getFormattedTime() + message);
			ps.flush();
		}
		else if (destination instanceof ibwriter) {
			((ibwriter)destination).println(getFormattedTime() + message);
		}
	}

	public synchronized static void initTrace(ibwriter obj) {
		String thid = Thread.currentThread().getName();
		// The first registration wins; later ones for the same thread name are ignored until
		// closeTrace.
		if (thrMap.get(thid) == null) thrMap.put(thid, obj);
	}

	public synchronized static void initTrace(PrintWriter obj) {
		String thid = Thread.currentThread().getName();
		if (thrMap.get(thid) == null) thrMap.put(thid, obj);
	}

	public synchronized static void initTrace(String basename) {
		_initTrace(basename, 0, "", false);
	}

	public synchronized static void initTrace(String basename, int jscomid) {
		_initTrace(basename, jscomid, "", false);
	}


	public synchronized static void initTrace(String basename, boolean append) {
		_initTrace(basename, 0, "", append);
	}

	public synchronized static void initTrace(String basename, int jscomid, boolean append) {
		_initTrace(basename, jscomid, "", append);
	}

	public synchronized static void initTrace(String basename, String charsetname, boolean append) {
		_initTrace(basename, 0, charsetname, append);
	}

	/**
	 *  If append is false, the current thread is renamed to basename, so the trace
	 *  entry is registered (and later found in closeTrace()) under that name.
	 *  The log file itself is opened lazily on the first println(), in append mode
	 *  if append is true.
	 */
	private synchronized static void _initTrace(String basename, int jscomid, String charsetname, boolean append) {
		// Set even when the thread already has an entry, which changes the charset of files still
		// unopened.
		charsetName = charsetname;
		Thread current = Thread.currentThread();
		if (append == false) current.setName(basename);
		String thid = current.getName();
		if (thrMap.get(thid) == null) {
			if (basename == null)
				throw new IllegalArgumentException("File name is null");
			else {
				Vector value = new Vector(3); // logfile/jscomid/append
				value.add(0, basename);
				value.add(1, new Integer(jscomid));
				value.add(2, new Boolean(append));
				thrMap.put(thid, value);
			}
		}
	}

	public synchronized static void initTrace() {
		String thid = Thread.currentThread().getName();
		// System.out goes through the PrintStream branch of println.
		if (thrMap.get(thid) == null) thrMap.put(thid, System.out);
	}

	public synchronized static void closeTrace() {
		String thid = Thread.currentThread().getName();
		// The entry is removed whatever its type, but only a PrintWriter is closed; an unopened
		// file spec is simply discarded.
		Object ow = thrMap.remove(thid);
		if (ow instanceof PrintWriter) {
			((PrintWriter)ow).close();
		}
	}

	public static void traceOn() {
		// A single flag for all threads.
		traceon = true;
	}

	public static void traceOff() {
		traceon = false;
	}

	public static boolean isTraceOn() {
		return traceon;
	}

	private static String getFormattedTime() {
		// The hh pattern is a 12-hour clock with no AM/PM marker; the surrounding spaces separate
		// the time from the id and the message.
		SimpleDateFormat sdf = new SimpleDateFormat(" hh.mm.ss.SSS ");
		return sdf.format(new Date());
	}
}
