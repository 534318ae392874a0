// Stand-in for the Java side of the native host program's log, which is not part of this project.
// It writes each message as one line to standard error. It is on the test and example classpath only.
package ibi.r1java;

public class R1hJni {
	public static void logwrt(String msg) {
		System.err.println(msg);
	}
}
