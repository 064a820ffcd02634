/*
 * Turns a headerless PCM file into a WAV file by writing a 44-byte RIFF header and then streaming
 * the raw samples after it unchanged. The header is computed from the WavAudioFormat fields and
 * the source's byte length. putAscii, putInt and putShort fill the header at fixed offsets, with
 * numbers in little-endian order as RIFF requires.
 */
package com.selnevia.coderednext.sound;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PcmAudioHelper {

    private static final int HEADER_SIZE = 44;

    /**
     * Writes wavTarget (replacing it) as a 44-byte RIFF/WAVE header for the given format followed
     * by the bytes of rawSource unchanged.
     */
    public static void convertRawToWav(WavAudioFormat format, File rawSource, File wavTarget) throws IOException {
        // Taken before copying starts, so the header sizes assume the source does not change
        // during the copy.
        long dataLength = rawSource.length();
        // Example: 1 channel, 16 bits and 16000 Hz give blockAlign 1*16/8 = 2 bytes per frame and
        // byteRate 16000*2 = 32000 bytes per second.
        int blockAlign = format.channels * format.sampleSizeInBits / 8;
        int byteRate = format.sampleRate * blockAlign;

        byte[] header = new byte[HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        // The RIFF size excludes the 8 bytes of "RIFF" and this field itself, leaving 36 header
        // bytes plus the data; for example, 32000 data bytes give 32036.
        putInt(header, 4, (int) (36 + dataLength));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        // 16 is the fmt chunk size for plain PCM, and format tag 1 at offset 20 marks uncompressed
        // PCM.
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, format.channels);
        putInt(header, 24, format.sampleRate);
        putInt(header, 28, byteRate);
        putShort(header, 32, blockAlign);
        putShort(header, 34, format.sampleSizeInBits);
        putAscii(header, 36, "data");
        putInt(header, 40, (int) dataLength);

        // try-with-resources closes both streams even when a read or write throws, and
        // FileOutputStream truncates an existing target.
        try (InputStream in = new BufferedInputStream(new FileInputStream(rawSource));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(wavTarget))) {
            out.write(header);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private static void putAscii(byte[] b, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            // Each char is narrowed to one byte, which keeps the ASCII chunk tags intact.
            b[offset + i] = (byte) text.charAt(i);
        }
    }

    // little-endian
    private static void putInt(byte[] b, int offset, int value) {
        // Lowest byte first: for example, 32036 (0x7D24) is written as 24 7D 00 00.
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] b, int offset, int value) {
        // Only the low 16 bits are written; higher bits of value are dropped.
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }
}
