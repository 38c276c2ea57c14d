/*
 * Binds the activity_incoming_call layout's two buttons and three text views to typed final
 * fields. inflate always leads into bind, which looks up btnAccept, btnReject, tvCallType,
 * tvCallerName and tvCallerNumber in that order. It either builds the binding or throws, naming
 * the first id it could not find.
 */
package com.example.novatalk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.novatalk.R;

public final class ActivityIncomingCallBinding implements ViewBinding {
  /**
   * Kept as a ConstraintLayout because bind casts the root to it; a layout whose root is another
   * class fails at that cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnAccept;

  @NonNull
  public final Button btnReject;

  @NonNull
  public final TextView tvCallType;

  @NonNull
  public final TextView tvCallerName;

  @NonNull
  public final TextView tvCallerNumber;

  /**
   * Private, so every instance comes from bind and all five view fields are non-null.
   */
  private ActivityIncomingCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnAccept, @NonNull Button btnReject, @NonNull TextView tvCallType,
      @NonNull TextView tvCallerName, @NonNull TextView tvCallerNumber) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.btnReject = btnReject;
    this.tvCallType = tvCallType;
    this.tvCallerName = tvCallerName;
    this.tvCallerNumber = tvCallerNumber;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityIncomingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached and then added, so bind receives the layout root itself rather than the
    // parent. A true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_incoming_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityIncomingCallBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this block with id still set to the missing view, skipping
    // the constructor call.
    missingId: {
      id = R.id.btnAccept;
      Button btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.btnReject;
      Button btnReject = ViewBindings.findChildViewById(rootView, id);
      if (btnReject == null) {
        break missingId;
      }

      id = R.id.tvCallType;
      TextView tvCallType = ViewBindings.findChildViewById(rootView, id);
      if (tvCallType == null) {
        break missingId;
      }

      id = R.id.tvCallerName;
      TextView tvCallerName = ViewBindings.findChildViewById(rootView, id);
      if (tvCallerName == null) {
        break missingId;
      }

      id = R.id.tvCallerNumber;
      TextView tvCallerNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvCallerNumber == null) {
        break missingId;
      }

      return new ActivityIncomingCallBinding((ConstraintLayout) rootView, btnAccept, btnReject,
          tvCallType, tvCallerName, tvCallerNumber);
    }
    // Runs only after a break; the message carries the resource name of the missing id, not its
    // number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
