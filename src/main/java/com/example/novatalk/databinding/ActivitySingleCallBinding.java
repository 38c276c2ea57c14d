/*
 * Binds the single-call screen. inflate builds activity_single_call and passes its root to bind.
 * bind looks up the hang-up and push-to-talk buttons, a video-call image, an active-speaker card
 * with its text, and the duration, status and target texts. Lookups run in a fixed order, and the
 * first missing view ends binding with an exception. A returned binding therefore always holds all
 * eight views, and callers use the public fields directly.
 */
package com.example.novatalk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.novatalk.R;
import com.google.android.material.button.MaterialButton;

/**
 * View binding for activity_single_call. All eight views are required, and the root must be a
 * ConstraintLayout.
 */
public final class ActivitySingleCallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnHangup;

  @NonNull
  public final MaterialButton btnPtt;

  /**
   * Held as an ImageView, so only ImageView and View methods are available on it without a cast.
   */
  @NonNull
  public final ImageView btnVideoCall;

  @NonNull
  public final CardView cvActiveSpeaker;

  @NonNull
  public final TextView tvActiveSpeaker;

  @NonNull
  public final TextView tvCallDuration;

  @NonNull
  public final TextView tvCallStatus;

  @NonNull
  public final TextView tvCallTarget;

  /**
   * Private: instances come only from bind, after all eight lookups have succeeded.
   */
  private ActivitySingleCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnHangup, @NonNull MaterialButton btnPtt,
      @NonNull ImageView btnVideoCall, @NonNull CardView cvActiveSpeaker,
      @NonNull TextView tvActiveSpeaker, @NonNull TextView tvCallDuration,
      @NonNull TextView tvCallStatus, @NonNull TextView tvCallTarget) {
    this.rootView = rootView;
    this.btnHangup = btnHangup;
    this.btnPtt = btnPtt;
    this.btnVideoCall = btnVideoCall;
    this.cvActiveSpeaker = cvActiveSpeaker;
    this.tvActiveSpeaker = tvActiveSpeaker;
    this.tvCallDuration = tvCallDuration;
    this.tvCallStatus = tvCallStatus;
    this.tvCallTarget = tvCallTarget;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySingleCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with no parent: no layout params from a parent and nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySingleCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params but is not attached through inflate. Attaching there would
    // make inflate return the parent rather than the root that bind needs.
    View root = inflater.inflate(R.layout.activity_single_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySingleCallBinding bind(@NonNull View rootView) {
    // Set before each lookup so that, after a break, it names the view that was not found.
    int id;
    // Checks run in field order. The first missing ID leaves the block and is named in the
    // exception.
    missingId: {
      id = R.id.btnHangup;
      MaterialButton btnHangup = ViewBindings.findChildViewById(rootView, id);
      if (btnHangup == null) {
        break missingId;
      }

      id = R.id.btnPtt;
      MaterialButton btnPtt = ViewBindings.findChildViewById(rootView, id);
      if (btnPtt == null) {
        break missingId;
      }

      id = R.id.btnVideoCall;
      ImageView btnVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoCall == null) {
        break missingId;
      }

      id = R.id.cvActiveSpeaker;
      CardView cvActiveSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (cvActiveSpeaker == null) {
        break missingId;
      }

      id = R.id.tvActiveSpeaker;
      TextView tvActiveSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveSpeaker == null) {
        break missingId;
      }

      id = R.id.tvCallDuration;
      TextView tvCallDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvCallDuration == null) {
        break missingId;
      }

      id = R.id.tvCallStatus;
      TextView tvCallStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCallStatus == null) {
        break missingId;
      }

      id = R.id.tvCallTarget;
      TextView tvCallTarget = ViewBindings.findChildViewById(rootView, id);
      if (tvCallTarget == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned views. A root that is not a ConstraintLayout
      // makes the cast throw ClassCastException.
      return new ActivitySingleCallBinding((ConstraintLayout) rootView, btnHangup, btnPtt,
          btnVideoCall, cvActiveSpeaker, tvActiveSpeaker, tvCallDuration, tvCallStatus,
          tvCallTarget);
    }
    // Turns the failed ID into its resource name for the message. For example, a layout without
    // tvCallDuration gets here after the first five views were found, and the message names
    // tvCallDuration.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
