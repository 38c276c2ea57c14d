/*
 * Binds the settings screen's views once. inflate builds the layout and hands its root to bind.
 * bind looks up a back button, a PTT-key reset button, a PTT-key switch and a status text by ID
 * and keeps them in final fields. A layout missing any of them fails at bind time, not at first
 * use, so callers read the public fields without null checks.
 */
package com.example.novatalk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.novatalk.R;
import com.google.android.material.button.MaterialButton;

/**
 * View binding for activity_settings. All four views are required, and the root must be a
 * LinearLayout.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnResetPttKey;

  @NonNull
  public final SwitchCompat switchPttKey;

  @NonNull
  public final TextView tvPttStatus;

  /**
   * Only bind calls this, after every view has been found, so none of the fields is ever null.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnResetPttKey, @NonNull SwitchCompat switchPttKey,
      @NonNull TextView tvPttStatus) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnResetPttKey = btnResetPttKey;
    this.switchPttKey = switchPttKey;
    this.tvPttStatus = tvPttStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from one and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToParent false lets it supply layout params while inflate
    // still returns the root itself. Attaching here would return the parent instead, so the root
    // is added by hand afterwards.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in field order. The first missing ID leaves the block and is named in the
    // exception.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnResetPttKey;
      MaterialButton btnResetPttKey = ViewBindings.findChildViewById(rootView, id);
      if (btnResetPttKey == null) {
        break missingId;
      }

      id = R.id.switchPttKey;
      SwitchCompat switchPttKey = ViewBindings.findChildViewById(rootView, id);
      if (switchPttKey == null) {
        break missingId;
      }

      id = R.id.tvPttStatus;
      TextView tvPttStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPttStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnBack, btnResetPttKey,
          switchPttKey, tvPttStatus);
    }
    // id still holds the lookup that failed, e.g. btnResetPttKey when the back button exists but
    // the reset button does not. Its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
