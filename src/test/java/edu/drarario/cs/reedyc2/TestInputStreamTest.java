/*
 * Checks that TestInputStream, reading lines from a Reader, gives back each line's default-charset
 * bytes plus the platform line separator, then -1.
 */
package edu.drarario.cs.reedyc2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import org.junit.jupiter.api.Test;

/**
 * Rules of TestInputStream that the jobs' tests do not reach.
 */
class TestInputStreamTest {
    @Test
    void readGivesEachByteAsZeroTo255ThenEnd() throws Exception {
        String line = "h\u00e9\u00ff";
        TestInputStream in = new TestInputStream(new StringReader(line), null);
        for (byte b : (line + System.lineSeparator()).getBytes()) {
            // Java bytes are signed, so non-ASCII characters may encode to negative values;
            // masking with 0xFF gives the 0 to 255 value read must return.
            assertEquals(b & 0xFF, in.read());
        }
        assertEquals(-1, in.read());
    }
}
