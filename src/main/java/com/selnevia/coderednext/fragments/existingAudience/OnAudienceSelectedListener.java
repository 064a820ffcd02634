/*
 * Callback contract through which a listener receives a selected audience packed into a Bundle.
 */
package com.selnevia.coderednext.fragments.existingAudience;

import android.os.Bundle;

public interface OnAudienceSelectedListener {
    public void onAudienceSelected(Bundle bundle);
}
