/*
 * Checks the exact text Version.main prints by swapping System.out for a buffer while it runs.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class VersionTest
{
	@Test
	public void printsVersionAndCopyright()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		Version.main(new String[0]);
		// Restored before asserting, so later prints go to the console again.
		System.setOut(out);
		assertEquals("\nVersion: 3.2\nCopyright(c) 2003 ACME CORP. All Rights Reserved.\n",
			printed.toString());
	}
}
