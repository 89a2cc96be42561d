/*
 * Wraps binary content from one of three sources (a copied byte array, a file or an input stream)
 * behind java.sql.Blob, so it can be handed around as a blob value. length() reports the array
 * length or the size recorded at construction, getBytes reads only from the array, and
 * getBinaryStream tries the stream first, then the file, then the array.
 */
package jp.co.alnevik.powerql;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Blob
 * 
 * 
 */
public class PoqlBlob implements Blob, Serializable{

    /**
     * Set from the array length or from the file size at construction; stays 0 for the stream
     * constructor, where no size is known.
     */
    private long length;
    private File file;
    private byte[] bytes;
    private InputStream is;
    /**
     * constructor
     * 
     * @param bytes
     */
    public PoqlBlob(byte[] bytes) {
        // Copies the caller's array, so later changes to it do not alter this blob; a null array
        // becomes an empty one, giving length 0 and an empty stream.
        if(bytes != null){
            this.bytes = new byte[bytes.length];
            System.arraycopy(bytes, 0, this.bytes, 0, this.bytes.length);
        }else{
            this.bytes = new byte[0];
        }
        this.length = this.bytes.length;
    }
    /**
     * @param file
     */
    public PoqlBlob(File file) {
        // The size is read once here, so later changes to the file are not seen by length(); a
        // null file leaves every source null, so length is 0 and getBinaryStream returns null.
        if(file != null){
            this.file = file;
            this.length = file.length();
        }
    }
    /**
     * @param is
     */
    public PoqlBlob(InputStream is) {
        // The stream is kept without being read; bytes stays null, so getBytes returns null and
        // length returns 0.
        this.is = is;
    }
    public long length() throws SQLException {
        // bytes is non-null only after the byte-array constructor.
        if(bytes != null){
            return bytes.length;
        }else{
            return length;
        }
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        if(bytes != null){
            byte[] rb = new byte[length];
            // pos is one-based as in java.sql.Blob, so pos=2, length=3 returns bytes[1..3]. A
            // negative length or a range past the end throws at runtime.
            System.arraycopy(bytes, (int)pos - 1, rb, 0, rb.length);
            return rb;
        }else{
            return null;
        }
    }

    public InputStream getBinaryStream() throws SQLException {
        // The held stream itself is returned, so a second call gets the same, possibly partly read
        // stream.
        if(is != null){
            return is;
        }else if(file != null){
            try {
                // Opens a new stream on each call, which the caller must close. A missing file
                // throws SQLException.
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new SQLException(e.getMessage(), e);
            }
        }else if(bytes != null){
            return new ByteArrayInputStream(bytes);
        }else{
            return null;
        }
    }

    public InputStream getBinaryStream(long pos, long length)
            throws SQLException {
        return null;
    }

    public long position(byte[] pattern, long start) throws SQLException {
        return 0;
    }

    public long position(Blob pattern, long start) throws SQLException {
        return 0;
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return 0;
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len)
            throws SQLException {
        return 0;
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        return null;
    }

    public void truncate(long len) throws SQLException {
    }
    public void free() throws SQLException {
    }
}
