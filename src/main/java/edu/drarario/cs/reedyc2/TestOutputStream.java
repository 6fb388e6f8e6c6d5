package edu.drarario.cs.reedyc2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Output stream wrapper that both copies output to a report file,
 * and keeps track of the size of output, and may enforce a limit.
 */
class TestOutputStream extends FilterOutputStream {
    PrintStream report;                 // Log file, or null
    int outputLimit;                    // Limit on size of output
    int totalOutput = 0;                // Current output size

    /**
     * Set up output stream.
     * @param out   The stream to actually write the output on.
     * @param report  The stream to record the output on.
     * @param limit   Limit on number of bytes of output, use -1 for no limit.
     */
    public TestOutputStream(PrintStream out, PrintStream report, int limit) {
        super(out);
        this.report = report;
        outputLimit = limit;
    }

    /**
     * Update the total output count, and check the limit, if any.
     * @param numBytes the number of bytes written
     *
     * @exception OutputLimitException if total bytes written now exceeds the limit.
     */
    private void checkOutput(int numBytes) {
        totalOutput += numBytes;
        // A limit of 0 or below means unlimited; the check follows the write, so the byte that
        // crosses the limit is still emitted.
        if ( outputLimit > 0 && totalOutput > outputLimit) {
            throw new OutputLimitException("Output limit exceeded.");
        }
    }

    @Override
    public void close() throws IOException {
        // out is null when output has no destination, which FilterOutputStream would not handle.
        if (out != null) {
            out.close();
        }
    }

    @Override
    public void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    @Override
    public void write(int b) throws IOException {
        if ( report != null ) {
            // Each byte is copied to the log before the real output, so the log holds it even if
            // the real write fails.
            report.write(b);
        }
        if (out != null) {
            out.write(b);
        }
        checkOutput(1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        if ( report != null ) {
            // Passes offset and length explicitly so the log sees the bytes themselves and not a
            // second call routed back through write(int).
            report.write(b, 0, b.length);
        }
        if (out != null) {
            // Calls out directly rather than super, which would fall back to byte-by-byte writes.
            out.write(b);
        }
        checkOutput(b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if ( report != null ) {
            report.write(b, off, len);
        }
        if (out != null) {
            out.write(b, off, len);
        }
        checkOutput(len);
    }
}
