/*
 * Computes a 64-bit CRC, most significant bit first, behind java.util.zip.Checksum, using a
 * 256-entry table built once in the static block. crc starts as all ones, each byte updates it
 * through the table, and getValue returns its complement. getCrc64fromFile feeds a whole file
 * through a fresh instance and returns that value.
 */
package com.valsania.free_security.av.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.Checksum;

public class CRC64 implements Checksum {
    private static final long[] CRC_TABLE = new long[256];

    static {
        // Each entry is byte i moved to the top and shifted eight times, XORing the polynomial
        // whenever the top bit, the sign, was set.
        for (int i = 0; i < 256; i++) {
            long r = (long) i << 56;
            for (int j = 0; j < 8; j++)
                r = (r << 1) ^ (r < 0 ? 0x42F0E1EBA9EA3693L : 0);
            CRC_TABLE[i] = r;
        }
    }

    private final long INIT = 0xFFFFFFFF_FFFFFFFFL;
    private final long XOROUT = 0xFFFFFFFF_FFFFFFFFL;

    private long crc = INIT;

    @Override
    public void update(int b) {
        // Masking keeps the low 8 bits, so 0x1FF is treated as byte 0xFF.
        update((byte) (b & 0xFF));
    }

    public void update(byte b) {
        // The top byte of crc XORed with the input byte picks the entry; the & 0xFF undoes sign
        // extension, so byte -1 indexes entry 255.
        int t = ((int) (crc >> 56) ^ b) & 0xFF;
        crc = CRC_TABLE[t] ^ (crc << 8);
    }

    @Override
    public void update(byte[] b, int off, int len) {
        while (len > 0) {
            update(b[off]);
            len--;
            off++;
        }
    }

    public static long getCrc64fromFile(File fileToRead){
        CRC64 crc64 = new CRC64();
        byte buffer[] = new byte[1024*1024];
        int bytesRead;
        try (FileInputStream fis = new FileInputStream(fileToRead)) {
            while((bytesRead = fis.read(buffer)) > 0){
                for(int i=0;i<bytesRead;i++)
                    crc64.update(buffer[i]);
            }
        } catch (IOException e) {
            // A missing or unreadable file has no checksum, so the scan fails instead of matching partial data.
            throw new RuntimeException(e);
        }

        return  crc64.getValue();
    }

    @Override
    public void update(byte[] b) {
        for (int i = 0; i < b.length; i++)
            update(b[i]);
    }

    @Override
    public long getValue() {
        // Complementing equals XOR with the all-ones XOROUT; an instance given no input returns 0.
        return (~crc);
    }

    @Override
    public void reset() {
        crc = INIT;
    }
}
