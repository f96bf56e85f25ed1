// Stands in for the old support library's AppCompatDialog, which RatingDialog 1.0.8 extends:
// it is the androidx class under the old name.
package android.support.v7.app;

import android.content.Context;

public class AppCompatDialog extends androidx.appcompat.app.AppCompatDialog {
    public AppCompatDialog(Context context) {
        super(context);
    }
}
