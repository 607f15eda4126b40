package org.apache.http.entity.mime.content;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A binary content body that sends the contents of a file.
 */
public class FileBody extends AbstractContentBody {

    private final File file;
    private final String filename;
    private final String charset;

    /**
     * The file name is taken from the file.
     *
     * @param file     the <code>File</code>(<code>!= null</code>) to base the content on
     */
    public FileBody(final File file, final String mimeType) {
        this(file, mimeType, null);
    }

    /**
     * The file name is taken from the file.
     *
     * @param file     the <code>File</code>(<code>!= null</code>) to base the content on
     */
    public FileBody(final File file, final String mimeType, final String charset) {
        this(file, null, mimeType, charset);

    }

    /**
     * @param file     the <code>File</code>(<code>!= null</code>) to base the content on
     * @param filename an optional filename to override the file's name
     */
    public FileBody(final File file, final String filename, final String mimeType, final String charset) {
        // The file is required. The filename falls back to the file's own name, and charset may
        // stay null.
        super(mimeType);
        if (file == null) throw new IllegalArgumentException("File may not be null");

        this.file = file;
        if (filename != null) {
            this.filename = filename;
        } else {
            this.filename = file.getName();
        }
        this.charset = charset;
    }

    @Override
    public void writeTo(final OutputStream out) {
        try {
            if (out == null) throw new IllegalArgumentException("Output stream may not be null");

            // Copies the file in 4096-byte chunks, flushes, and closes the input even if a read or
            // write fails. The output stream is left open.
            final InputStream in = new FileInputStream(this.file);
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
    public String getFilename() {
        return filename;
    }

    /**
     * @return the charset or <code>null</code>
     */
    @Override
    public String getCharset() {
        return this.charset;
    }

    @Override
    public String getTransferEncoding() {
        return "binary";
    }

    @Override
    public long getContentLength() {
        // File.length is 0 for a missing file, so the size can be 0 while writing would fail to
        // open it.
        return this.file.length();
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
