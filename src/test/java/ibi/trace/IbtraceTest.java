/*
 * Checks the behaviour of ibtrace through its public calls. File destinations are opened only on
 * the first traced line, start with a header line, can be appended to and can use a given charset.
 * Writers, ibwriters and standard output receive timestamped lines, and nothing is written while
 * tracing is off or after closeTrace. Exceptions also reach the host log, which the stub prints to
 * standard error. Tests that name a file run inside onOwnThread, and @Before turns tracing on
 * before each test because some tests switch it off.
 */
package ibi.trace;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IbtraceTest {
	private static final String TIME = " \\d\\d\\.\\d\\d\\.\\d\\d\\.\\d{3} ";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Like Runnable, but may throw checked exceptions, so test lambdas can call methods that
	 * declare throws Exception.
	 */
	interface Body { void run() throws Exception; }

	/** initTrace(String ...) renames the current thread, so those calls run on a thread of their own. */
	private static void onOwnThread(Body body) throws Exception {
		// A one-element array lets the lambda hand its failure back, since a lambda may only
		// capture effectively final locals.
		Throwable[] failure = new Throwable[1];
		Thread t = new Thread(() -> {
			try { body.run(); } catch (Throwable e) { failure[0] = e; }
		});
		t.start();
		t.join();
		// Assertion failures are Errors, so they are rethrown as they are and fail the test on the
		// JUnit thread.
		if (failure[0] instanceof Error) throw (Error)failure[0];
		if (failure[0] != null) throw (Exception)failure[0];
	}

	/** Runs body with standard error (or standard output) captured, and returns what it printed there. */
	private static String capture(boolean err, Body body) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream old = err ? System.err : System.out;
		PrintStream to = new PrintStream(bytes, true);
		if (err) System.setErr(to); else System.setOut(to);
		// The finally block restores the stream even when body throws, so later tests print to the
		// real stream again.
		try { body.run(); } finally { if (err) System.setErr(old); else System.setOut(old); }
		return bytes.toString();
	}

	private static List<String> lines(File f) throws Exception {
		// ISO-8859-1 maps every byte to one char, so reading never fails on malformed input.
		return Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1);
	}

	@Before
	public void on() {
		ibtrace.traceOn();
	}

	@Test
	public void fileTraceOpensOnFirstLineAppendsAndUsesCharset() throws Exception {
		File f = new File(tmp.getRoot(), "a.trc");
		String name = f.getPath();
		onOwnThread(() -> {
			ibtrace.initTrace(name, 7, false);
			assertEquals(name, Thread.currentThread().getName());
			assertFalse(f.exists());
			ibtrace.println("one");
			ibtrace.println("two");
			ibtrace.closeTrace();
		});
		List<String> first = lines(f);
		assertEquals("Start logging for jscomid=7, trace: " + name, first.get(0));
		assertTrue(first.get(1).matches(TIME + "one"));
		assertTrue(first.get(2).matches(TIME + "two"));
		// One header line plus the two traced lines.
		assertEquals(3, first.size());

		onOwnThread(() -> {
			// true appends to the existing file instead of replacing it.
			ibtrace.initTrace(name, true);
			ibtrace.println("three");
			ibtrace.closeTrace();
		});
		List<String> appended = lines(f);
		assertEquals(first, appended.subList(0, 3));
		// The three earlier lines are kept, and the new traced line is expected one line after
		// them.
		assertTrue(appended.get(4).matches(TIME + "three"));

		File u = new File(tmp.getRoot(), "u.trc");
		onOwnThread(() -> {
			ibtrace.initTrace(u.getPath(), "UTF-16", false);
			ibtrace.println("\u00e9t\u00e9");
			ibtrace.closeTrace();
		});
		// Index 1 skips the header, and the accented text only reads back correctly if the file
		// was written in UTF-16.
		assertTrue(Files.readAllLines(u.toPath(), StandardCharsets.UTF_16).get(1).matches(TIME + "\u00e9t\u00e9"));
	}

	@Test
	public void callerDestinationsGetTimestampedLines() throws Exception {
		StringWriter sw = new StringWriter();
		ibtrace.initTrace(new PrintWriter(sw));
		ibtrace.println("to writer");
		ibtrace.closeTrace();
		// The whole output is a single line ending in a line break (\R), so a writer destination
		// gets no header.
		assertTrue(sw.toString().matches(TIME + "to writer\\R"));

		List<String> got = new ArrayList<>();
		// Each line reaches the ibwriter without a line terminator, because the assertion has no
		// \R.
		ibtrace.initTrace((ibwriter)got::add);
		ibtrace.println("to ibwriter");
		ibtrace.closeTrace();
		assertTrue(got.get(0).matches(TIME + "to ibwriter"));

		String out = capture(false, () -> {
			ibtrace.initTrace();
			ibtrace.println("to stdout");
			ibtrace.closeTrace();
		});
		assertTrue(out.matches(TIME + "to stdout\\R"));
	}

	@Test
	public void nothingIsWrittenWhileTracingIsOff() {
		StringWriter sw = new StringWriter();
		ibtrace.initTrace(new PrintWriter(sw));
		ibtrace.traceOff();
		assertFalse(ibtrace.isTraceOn());
		ibtrace.println("hidden");
		ibtrace.traceOn();
		assertTrue(ibtrace.isTraceOn());
		ibtrace.println("shown");
		ibtrace.closeTrace();
		assertTrue(sw.toString().matches(TIME + "shown\\R"));
	}

	@Test
	public void hexDumpLinesUpAShortLastLine() throws Exception {
		List<String> got = new ArrayList<>();
		ibtrace.initTrace((ibwriter)got::add);
		// Seventeen bytes give a full line of 16 (four 4-byte hex groups, 35 characters, then two
		// spaces before the asterisk). They also give a second line whose "51" is padded to 36
		// characters, so both ASCII columns start at the same place.
		ibtrace.printbytes("ABCDEFGHIJKLMNOPQ".getBytes("ISO-8859-1"), 0, 17);
		ibtrace.closeTrace();
		assertEquals(2, got.size());
		// substring(14) drops the timestamp prefix.
		assertEquals("41424344 45464748 494a4b4c 4d4e4f50  *ABCDEFGHIJKLMNOP*", got.get(0).substring(14));
		assertEquals(String.format("%-36s *Q*", "51"), got.get(1).substring(14));
	}

	@Test
	public void exceptionGoesToTraceAndHostLogEvenWhenOff() throws Exception {
		StringWriter sw = new StringWriter();
		ibtrace.initTrace(new PrintWriter(sw));
		String err = capture(true, () -> {
			ibtrace.println(new Exception("boom"), "id1");
			ibtrace.println(new Error("bad"));
			ibtrace.traceOff();
			ibtrace.println(new Exception("quiet"));
		});
		ibtrace.closeTrace();
		String trace = sw.toString();
		assertTrue(trace.contains("id1 Exception message:java.lang.Exception: boom"));
		assertTrue(trace.contains(" Exception message:java.lang.Error: bad"));
		// Stack frames appear in the trace as "\tat", but in the host log they are indented with
		// four spaces.
		assertTrue(trace.contains("\tat ibi.trace.IbtraceTest"));
		// After traceOff, an exception still reaches the host log but not the trace.
		assertFalse(trace.contains("quiet"));
		assertTrue(err.contains("Java exception: boom"));
		assertTrue(err.contains("Java exception: bad"));
		assertTrue(err.contains("Java exception: quiet"));
		assertTrue(err.contains("    ibi.trace.IbtraceTest"));
	}

	@Test
	public void writelogReachesHostLog() throws Exception {
		String nl = System.lineSeparator();
		// writelog adds no timestamp: each message is exactly one line on standard error.
		assertEquals("a" + nl + "b" + nl, capture(true, () -> {
			ibtrace.writelog("a");
			ibtrace.writelog("b");
		}));
	}

	@Test
	public void closeTraceClosesWriterAndStopsTracing() {
		boolean[] closed = new boolean[1];
		StringWriter sw = new StringWriter() {
			// Records the close without discarding the text written so far.
			@Override public void close() { closed[0] = true; }
		};
		ibtrace.initTrace(new PrintWriter(sw));
		ibtrace.println("before");
		ibtrace.closeTrace();
		ibtrace.println("after");
		assertTrue(closed[0]);
		assertFalse(sw.toString().contains("after"));
	}

	@Test
	public void registrationRulesAndIgnoredMessages() throws Exception {
		StringWriter first = new StringWriter();
		StringWriter second = new StringWriter();
		ibtrace.initTrace(new PrintWriter(first));
		ibtrace.initTrace(new PrintWriter(second));
		ibtrace.println("");
		ibtrace.println((String)null);
		ibtrace.println("kept");
		ibtrace.closeTrace();
		assertTrue(first.toString().matches(TIME + "kept\\R"));
		// The second initTrace is ignored while a destination is registered, and the empty and
		// null messages are skipped.
		assertEquals("", second.toString());

		// A new thread that never called initTrace writes nothing, not even to standard output.
		assertEquals("", capture(false, () -> onOwnThread(() -> ibtrace.println("no destination"))));
	}

	@Test
	public void fileThatCannotBeOpenedIsTriedAgain() throws Exception {
		File dir = new File(tmp.getRoot(), "later");
		File f = new File(dir, "t.trc");
		onOwnThread(() -> {
			// The parent directory does not exist yet, so the first println cannot open the file.
			// It reports an error and loses the line, and a later println opens the file once the
			// directory exists.
			ibtrace.initTrace(f.getPath(), false);
			assertTrue(capture(true, () -> ibtrace.println("lost")).startsWith("ibtrace delayed initialisation error"));
			assertTrue(dir.mkdir());
			ibtrace.println("found");
			ibtrace.closeTrace();
		});
		assertTrue(lines(f).get(1).matches(TIME + "found"));
	}

	@Test
	public void printbytesUnknownEncodingAndNullArray() {
		List<String> got = new ArrayList<>();
		ibtrace.initTrace((ibwriter)got::add);
		// An unknown encoding shows each character as a dot instead of throwing.
		ibtrace.printbytes(new byte[] { 'A', 'B' }, "no-such-encoding", 0, 2);
		ibtrace.printbytes(null, 0, 0);
		ibtrace.closeTrace();
		assertTrue(got.get(0).endsWith(" *..*"));
		assertTrue(got.get(1).matches(TIME + "Array is null"));
	}
}
