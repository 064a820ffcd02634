/*
 * Holds the sample rate, bits per sample and channel count of WAV PCM audio, fixed when created
 * through wavFormat.
 */
package com.selnevia.coderednext.sound;

/**
 * Format of little-endian PCM audio in a WAV file: 8-bit samples are unsigned, wider ones signed.
 */
public class WavAudioFormat {

    final int sampleRate;
    final int sampleSizeInBits;
    final int channels;

    private WavAudioFormat(int sampleRate, int sampleSizeInBits, int channels) {
        this.sampleRate = sampleRate;
        this.sampleSizeInBits = sampleSizeInBits;
        this.channels = channels;
    }

    /**
     * Stores the values as given; nothing checks their ranges, so zero or negative values pass
     * through unchanged.
     */
    public static WavAudioFormat wavFormat(int sampleRate, int sampleSizeInBits, int channels) {
        return new WavAudioFormat(sampleRate, sampleSizeInBits, channels);
    }
}
