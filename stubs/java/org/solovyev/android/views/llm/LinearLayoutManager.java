// Stand-in for the wrap-content org.solovyev.android.views.llm.LinearLayoutManager, written from the app's call.
package org.solovyev.android.views.llm;

import android.content.Context;

/**
 * This adds no measuring of its own, so sizing is whatever the androidx class does, unlike the
 * library class, which measures its items so the list can wrap its content.
 */
public class LinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
