package org.apache.http.a.a.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A binary content body that sends the contents of a file.
 */
public class d extends a {

    private final File a;
    private final String b;
    private final String c;

    /**
     * The file name is taken from the file.
     *
     * @param file     the <code>File</code>(<code>!= null</code>) to base the content on
     */
    public d(final File file, final String mimeType) {
        this(file, mimeType, null);
    }

    /**
     * The file name is taken from the file.
     *
     * @param file     the <code>File</code>(<code>!= null</code>) to base the content on
     */
    public d(final File file, final String mimeType, final String charset) {
        this(file, null, mimeType, charset);

    }

    /**
     * @param file     the <code>File</code>(<code>!= null</code>) to base the content on
     * @param filename an optional filename to override the file's name
     */
    public d(final File file, final String filename, final String mimeType, final String charset) {
        // The file is required. The filename falls back to the file's own name, and charset may
        // stay null.
        super(mimeType);
        if (file == null) throw new IllegalArgumentException("File may not be null");

        this.a = file;
        if (filename != null) {
            this.b = filename;
        } else {
            this.b = file.getName();
        }
        this.c = charset;
    }

    @Override
    public void a(final OutputStream out) {
        try {
            if (out == null) throw new IllegalArgumentException("Output stream may not be null");

            // Copies the file in 4096-byte chunks, flushes, and closes the input even if a read or
            // write fails. The output stream is left open.
            final InputStream in = new FileInputStream(this.a);
            try {
                final byte[] tmp = new byte[4096];
                int l;
                while ((l = in.read(tmp)) != -1) {
                    out.write(tmp, 0, l);
                }
                out.flush();
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            // rethrows checked I/O errors without declaring them
            throw sneakyThrow(t);
        }
    }

    /**
     * The filename is determined either by the value passed into the constructor
     * or, if this value has not been set, from the file itself.
     */
    @Override
    public String b() {
        return b;
    }

    /**
     * @return the charset or <code>null</code>
     */
    @Override
    public String c() {
        return this.c;
    }

    @Override
    public String d() {
        return "binary";
    }

    @Override
    public long e() {
        // File.length is 0 for a missing file, so the size can be 0 while writing would fail to
        // open it.
        return this.a.length();
    }

    /**
     * The cast to T is erased at run time, so any Throwable, including checked ones, is rethrown
     * unchanged without a throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
