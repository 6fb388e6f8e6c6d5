package edu.drarario.cs.reedyc2;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.ByteBuffer;

/**
 * TestInputStream is an input stream for the program under test to read from,
 * one line at a time, while logging all input to a PrintStream, such as
 * standard out.
 */
class TestInputStream extends InputStream {
    /*** end of line characters */
    private static final String LINE_END =
                                    System.getProperty("line.separator");
    private boolean closed = false;
    private boolean eof = false;
    private final PrintStream report;
    private Reader in;
    private BufferedReader linereader;
    private ByteBuffer linebuffer;

    /**
     * Constructor.
     *
     * @param in The text Reader to turn into an input stream
     * @param report Print stream to record the input as it it used.
     */
    public TestInputStream(Reader in, PrintStream report) {
        this.report = report;
        this.in = in;
        this.linereader = new BufferedReader(in);
    }

    @Override
    public int available() throws IOException {
        if (closed) throw new IOException("Stream is closed");
        // Only bytes of the current line count; unread lines in the reader are not reported, so 0
        // does not mean end of input.
        return linebuffer == null ? 0 : linebuffer.remaining();
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            in.close();
            in = null;
            linereader = null;
            linebuffer = null;
            closed = true;
        }
    }

    @Override
    public void mark(int readlimit) {
        // unsupported
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void reset() throws IOException {
        if (closed) throw new IOException("Stream is closed");
        throw new IOException("Reset is not supported");
    }

    @Override
    public int read() throws IOException {
        ensureLine();
        if (eof) return -1;
        // get returns a signed byte; the mask gives the 0 to 255 the InputStream contract requires.
        return linebuffer.get() & 0xFF;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        ensureLine();
        if (eof) return -1;
        // A read never crosses a line end, so callers get at most one line per call even when len
        // is larger.
        int result = linebuffer.remaining();
        if (result > len) result = len;
        linebuffer.get(b, off, result);
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        if (closed || eof) return 0;
        int avail = available();
        if (avail == 0) return 0;
        assert linebuffer != null && avail == linebuffer.remaining();
        // Skips at most n bytes, and never past the end of the current line.
        int count = (int) Math.max(0, Math.min(n, avail));
        linebuffer.position(linebuffer.position() + count);
        return count;
    }

    /**
     * Get the next line from the input reader, add the line to the record
     * files, and enqueue the contents for the use of the program under test.
     * A new line is only read once the current one has been used up.
     *
     * @throws IOException if there is a problem reading text from the
     *              originating reader.
     */
    private void ensureLine() throws IOException {
        if (closed) throw new IOException("Stream is closed");
        if (eof) return;
        // A new line is pulled only when the previous one is used up, so input is logged just as
        // the program consumes it.
        if (linebuffer == null || linebuffer.remaining() == 0) {
            String line = linereader.readLine();
            if (line == null) {
                eof = true;
                linebuffer = null;
                return;
            }
            if (report != null) {
                // The report gets the line as it is consumed, interleaving input with output in
                // the log.
                report.println(line);
            }
            ByteArrayOutputStream outbytes = new ByteArrayOutputStream();
            // Encodes with the platform default charset, the same one the program under test will
            // decode with by default.
            OutputStreamWriter outstream = new OutputStreamWriter(outbytes);
            outstream.write(line, 0, line.length());
            // readLine strips the terminator, so the platform line separator is added back for the
            // program to see.
            outstream.write(LINE_END, 0, LINE_END.length());
            outstream.flush();

            linebuffer = ByteBuffer.wrap(outbytes.toByteArray());
            // Even an empty line is non-empty here, since LINE_END is always appended.
            assert linebuffer != null && linebuffer.remaining() > 0;
        }
    }
}
