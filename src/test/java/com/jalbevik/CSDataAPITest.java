/*
 * Runs CSDataAPI against a local stub server that is started as a separate process once before all
 * tests and destroyed after them. The tests check what main prints, the rows getCSData returns for
 * a date range, and the rows getCSCurve returns after an earlier getCSData call. Each result row
 * is read as a date string followed by a number stored as text.
 */
package com.jalbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeromq.ZMQ;

public class CSDataAPITest {

	static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Locates the ZeroMQ jar through the code source of the ZMQ class, so the child process
		// gets the same library on its classpath.
		String jar = new File(ZMQ.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// Runs the single source file directly with the current JDK's java launcher; inheritIO
		// sends the server's output to the test's console.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", jar, "stubs/CSServer.java")
				.inheritIO().start();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/**
	 * The expected values alternate date and Double, so ("02-Jan-2019", 54.5, "03-Jan-2019", 55.0)
	 * means two rows; the numbers must be Double literals or the cast fails.
	 */
	static void assertRows(String[][] rows, Object... expected) {
		assertEquals(expected.length / 2, rows.length);
		for (int i = 0; i < rows.length; i++) {
			assertEquals(expected[2 * i], rows[i][0]);
			assertEquals((Double) expected[2 * i + 1], Double.parseDouble(rows[i][1]), 1e-9);
		}
	}

	@Test
	public void mainPrintsTheFirstRowsOf2019() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures stdout; the finally block restores it even if main throws.
		System.setOut(new PrintStream(printed));
		try {
			CSDataAPI.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().startsWith("[02-Jan-2019, 8.856"));
	}

	@Test
	public void getCSDataGivesEachDayInRange() {
		assertRows(CSDataAPI.getCSData("[Swap_Dated_Brent_1]", "01-Jan-2019", "03-Jan-2019"),
				"02-Jan-2019", 54.5, "03-Jan-2019", 55.0);
	}

	@Test
	public void getCSCurveWorksAfterEarlierCalls() {
		CSDataAPI.getCSData("[Swap_Dated_Brent_1]", "02-Jan-2019", "02-Jan-2019");
		assertRows(CSDataAPI.getCSCurve("[Swap_Dated_Brent_1]*2", "03-Jan-2019", "01-Mar-2019"),
				"01-Feb-2019", 110.0, "01-Mar-2019", 112.0);
		// The end date lies years later, yet only three monthly rows are expected, so the curve
		// must stop before the end date.
		assertRows(CSDataAPI.getCSCurve("[Swap_Dated_Brent_1]*2", "03-Jan-2019", "06-Jul-2022"),
				"01-Feb-2019", 110.0, "01-Mar-2019", 112.0, "01-Apr-2019", 114.0);
	}
}
