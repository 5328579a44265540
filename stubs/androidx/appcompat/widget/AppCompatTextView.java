// Stand-in for appcompat's AppCompatTextView: appcompat is served only as an AAR whose classes
// need its resources linked, so this is a plain TextView.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.TextView;

public class AppCompatTextView extends TextView {
    public AppCompatTextView(Context context) {
        super(context);
    }
}
