/*
 * Wraps an inflated dialog_login root and looks up each child view once, exposing the views as
 * final fields; inflate is the only way to get an instance.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.View;

import com.ixlevan.sigma.R;

/** View binding of layout/dialog_login.xml. */
public final class DialogLoginBinding {
    private final LinearLayout rootView;
    public final TextView title;
    public final EditText accountInput;
    public final EditText passwordInput;
    public final View passwordToggle;
    public final ImageView passwordToggleIcon;
    public final Button submitButton;
    public final TextView register;
    public final TextView cancelButton;

    private DialogLoginBinding(LinearLayout root) {
        rootView = root;
        // findViewById gives null for an id absent from the layout, so any of these fields can be
        // null.
        title = root.findViewById(R.id.title);
        accountInput = root.findViewById(R.id.accountInput);
        passwordInput = root.findViewById(R.id.passwordInput);
        passwordToggle = root.findViewById(R.id.passwordToggle);
        passwordToggleIcon = root.findViewById(R.id.passwordToggleIcon);
        submitButton = root.findViewById(R.id.submitButton);
        register = root.findViewById(R.id.register);
        cancelButton = root.findViewById(R.id.cancelButton);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogLoginBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes are not applied and the view is not
        // attached, so the caller must add getRoot() to a window or container. The cast needs the
        // layout's root to be a LinearLayout.
        return new DialogLoginBinding((LinearLayout) inflater.inflate(R.layout.dialog_login, null, false));
    }
}
