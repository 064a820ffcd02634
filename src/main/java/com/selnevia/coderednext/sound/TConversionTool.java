/*
 * Turns mu-law audio into 8-bit PCM, one output byte per input byte: ulaw2linear expands each byte
 * to a 16-bit sample, and ulaw2pcm8 keeps its top 8 bits.
 */
package com.selnevia.coderednext.sound;

/**
 * G.711 mu-law decoding.
 */
public class TConversionTool {

    /**
     * Decodes sampleCount mu-law bytes from byteOffset to 8-bit linear PCM: the high byte of the
     * 16-bit sample, offset by 128 when signed is false (the unsigned form of 8-bit WAV).
     */
    public static byte[] ulaw2pcm8(byte[] buffer, int byteOffset, int sampleCount, boolean signed) {
        // byteOffset + sampleCount must not pass buffer.length, or the loop throws
        // ArrayIndexOutOfBoundsException.
        byte[] pcm = new byte[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            // The arithmetic shift floors negative values, so results run from -126 to 125. The
            // unsigned form adds 128, giving 2 to 253, and the byte cast keeps that bit pattern.
            int sample = ulaw2linear(buffer[byteOffset + i]) >> 8;
            pcm[i] = (byte) (signed ? sample : sample + 128);
        }
        return pcm;
    }

    /**
     * One mu-law byte to a 16-bit linear sample. The byte is stored inverted; its bits are sign,
     * 3 bits of exponent and 4 bits of mantissa.
     */
    private static int ulaw2linear(byte ulawByte) {
        int u = ~ulawByte & 0xFF;
        int exponent = (u >> 4) & 0x07;
        int mantissa = u & 0x0F;
        // Byte 0x00 gives u = 0xFF, exponent 7 and mantissa 15, so magnitude = ((120 + 132) << 7)
        // - 132 = 32124; the sign bit is set, so the result is -32124. Byte 0xFF gives 0.
        int magnitude = (((mantissa << 3) + 0x84) << exponent) - 0x84;
        return (u & 0x80) != 0 ? -magnitude : magnitude;
    }
}
