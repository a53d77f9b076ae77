package org.cymerex.iii.Client;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Reads the content of a DCF file at any position: AES-128 in CTR mode, with the DCF's IV as the first counter block
public class ContentRndAccessor implements Serializable {

    private static final long serialVersionUID = 1L;

    private String contentPath;
    private byte[] key;
    private byte[] iv;
    private int offset;
    private int contentLen;

    ContentRndAccessor(String contentPath, byte[] key, byte[] iv, int offset, int contentLen) {
        this.contentPath = contentPath;
        this.key = key;
        this.iv = iv;
        this.offset = offset;
        this.contentLen = contentLen;
    }

    public int ContentLen() {
        return contentLen;
    }

    // Puts the plain bytes startidx .. startidx+length-1 into bytes[0 .. length-1]
    public void Read(int startidx, int length, byte[] bytes) {
        int skip = startidx % 16;
        byte[] data = new byte[skip + length];
        try (RandomAccessFile file = new RandomAccessFile(contentPath, "r")) {
            file.seek((long) offset + startidx - skip);
            file.readFully(data);
            // the counter block of the 16-byte block that holds startidx
            byte[] counter = iv.clone();
            long carry = startidx / 16;
            for (int i = counter.length - 1; i >= 0 && carry != 0; i--) {
                carry += counter[i] & 0xFF;
                counter[i] = (byte) carry;
                carry >>>= 8;
            }
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
            System.arraycopy(cipher.doFinal(data), skip, bytes, 0, length);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public byte[] Serialize() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream os = new ObjectOutputStream(bos)) {
            os.writeObject(this);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
        return bos.toByteArray();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
