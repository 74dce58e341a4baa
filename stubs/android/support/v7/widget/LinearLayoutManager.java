// Stand-in for the support library's LinearLayoutManager: androidx's under the old name.
package android.support.v7.widget;

import android.content.Context;

/**
 * Only the Context constructor exists, unlike the library class.
 */
public class LinearLayoutManager extends androidx.recyclerview.widget.LinearLayoutManager {
    public LinearLayoutManager(Context context) {
        super(context);
    }
}
