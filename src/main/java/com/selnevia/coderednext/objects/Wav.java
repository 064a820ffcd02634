/*
 * Holds audio content from the WavData or VoxData key. getWavData prefers WavData and falls back
 * to VoxData, so it returns null only when both are absent.
 */
package com.selnevia.coderednext.objects;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Wav implements Serializable {

    @SerializedName("WavData")
    public String wavData;
    @SerializedName("VoxData")
    public String voxData;

    public String getWavData() {
        // A present but empty WavData still wins over VoxData, because only null triggers the
        // fallback.
        if (wavData != null)
            return wavData;
        else
            return voxData;
    }
}
