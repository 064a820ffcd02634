/*
 * Contract through which the arguments bundle for a chosen saved message is passed along.
 */
package com.selnevia.coderednext.fragments.existingMessages;

import android.os.Bundle;

public interface OnMessageSelectedListener {
    void onMessageSelected(Bundle bundle);
}
