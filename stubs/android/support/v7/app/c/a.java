// Stand-in for the support library's AlertDialog.Builder (obfuscated as c.a): hands on to android.app.AlertDialog.Builder.
package android.support.v7.app.c;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class a {
    private final AlertDialog.Builder builder;

    public a(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** Makes the dialog cancelable. */
    public a a() {
        builder.setCancelable(true);
        return this;
    }

    /** Sets the dialog's view. */
    public a a(View view) {
        builder.setView(view);
        return this;
    }

    /** Sets the message. */
    public a b(String message) {
        builder.setMessage(message);
        return this;
    }

    /** Sets the positive button. */
    public a a(DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(android.R.string.ok, listener);
        return this;
    }

    /** Sets the negative button. */
    public a b(DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(android.R.string.cancel, listener);
        return this;
    }

    public a a(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
        return this;
    }

    /** Creates the dialog. */
    public AlertDialog b() {
        return builder.create();
    }
}
