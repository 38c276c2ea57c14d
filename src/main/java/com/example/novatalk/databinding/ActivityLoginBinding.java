/*
 * Binds the activity_login layout's login button, remember-me checkbox and two text fields, with
 * their wrapping layouts, to typed final fields. inflate leads into bind, which looks up six views
 * in order and either builds the binding or throws for the first id it cannot find. Unlike the
 * call bindings, the root is held as a plain View and never cast, so the layout's root element may
 * be of any class.
 */
package com.example.novatalk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.novatalk.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Declared as View rather than a specific layout class, which is why bind passes the root
   * through without a cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final CheckBox cbRememberMe;

  /**
   * The entry fields and their TextInputLayout wrappers are separate fields, each looked up by its
   * own id, so both must exist in the layout.
   */
  @NonNull
  public final TextInputEditText etDmrId;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputLayout tilDmrId;

  @NonNull
  public final TextInputLayout tilPassword;

  private ActivityLoginBinding(@NonNull View rootView, @NonNull MaterialButton btnLogin,
      @NonNull CheckBox cbRememberMe, @NonNull TextInputEditText etDmrId,
      @NonNull TextInputEditText etPassword, @NonNull TextInputLayout tilDmrId,
      @NonNull TextInputLayout tilPassword) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.cbRememberMe = cbRememberMe;
    this.etDmrId = etDmrId;
    this.etPassword = etPassword;
    this.tilDmrId = tilDmrId;
    this.tilPassword = tilPassword;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added afterwards, so bind always gets the layout root. A
    // null parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Names the id of the lookup in progress; it is read after the block to report which required
    // view was missing.
    int id;
    missingId: {
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.cbRememberMe;
      CheckBox cbRememberMe = ViewBindings.findChildViewById(rootView, id);
      if (cbRememberMe == null) {
        break missingId;
      }

      id = R.id.etDmrId;
      TextInputEditText etDmrId = ViewBindings.findChildViewById(rootView, id);
      if (etDmrId == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.tilDmrId;
      TextInputLayout tilDmrId = ViewBindings.findChildViewById(rootView, id);
      if (tilDmrId == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      return new ActivityLoginBinding(rootView, btnLogin, cbRememberMe, etDmrId, etPassword,
          tilDmrId, tilPassword);
    }
    // Falling out of the labeled block means a lookup broke out; the message gives the missing
    // view's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
