/*
 * Binds the views of the activity_call layout to typed fields so calling code reaches them without
 * findViewById. Callers either inflate the layout through one of the inflate methods or hand an
 * already inflated root to bind, and both routes end in bind. bind looks each view up by id and
 * stops at the first required one that is missing and throws; otherwise it builds the binding
 * through the private constructor. Apart from guidelineLeft and guidelineRight, every field is
 * non-null once an instance exists, and all fields are final, so a binding keeps pointing at the
 * views of the one root it was built from.
 */
package com.example.novatalk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.novatalk.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityCallBinding implements ViewBinding {
  /**
   * The layout root, held as a ConstraintLayout because bind casts the root view to that type;
   * exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below is assigned once in the constructor from a lookup in bind that uses
   * the id of the same name in the layout.
   */
  @NonNull
  public final LinearLayout bottomActions;

  /**
   * The btn fields carry whatever types their lookups cast to: ImageView, LinearLayout,
   * MaterialButton or CardView. Changing a view's class in the layout therefore means changing its
   * field, its constructor parameter and its lookup together.
   */
  @NonNull
  public final ImageView btnAudioOutput;

  @NonNull
  public final ImageView btnCallback;

  @NonNull
  public final LinearLayout btnContacts;

  @NonNull
  public final LinearLayout btnEmergency;

  @NonNull
  public final ImageView btnEndEmergency;

  @NonNull
  public final LinearLayout btnFileTransfer;

  @NonNull
  public final MaterialButton btnHangup;

  @NonNull
  public final LinearLayout btnLocation;

  @NonNull
  public final MaterialButton btnPtt;

  @NonNull
  public final LinearLayout btnSearch;

  @NonNull
  public final CardView btnVideo;

  @NonNull
  public final ImageView btnVideoCall;

  @NonNull
  public final CardView callRecord;

  @NonNull
  public final CardView cvActiveSpeaker;

  @NonNull
  public final CardView emergencyStatus;

  /**
   * May be null, because bind looks it up without a null check; code reading it must test for null
   * first.
   */
  @Nullable
  public final Guideline guidelineLeft;

  /**
   * Same rule as guidelineLeft; the two are looked up independently, so either can be present
   * without the other.
   */
  @Nullable
  public final Guideline guidelineRight;

  @NonNull
  public final LinearLayout headerInfo;

  @NonNull
  public final ImageView ivUserAvatar;

  @NonNull
  public final LinearLayout quickActions;

  @NonNull
  public final TextView tvActiveSpeaker;

  @NonNull
  public final TextView tvCallInfo;

  @NonNull
  public final TextView tvCallRecordLabel;

  @NonNull
  public final TextView tvCallRecordName;

  @NonNull
  public final TextView tvCallRecordTime;

  @NonNull
  public final TextView tvCallsign;

  @NonNull
  public final TextView tvEmergencyStatusLabel;

  @NonNull
  public final TextView tvEmergencyStatusText;

  @NonNull
  public final TextView tvEmergencyTime;

  @NonNull
  public final TextView tvPttStatus;

  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final TextView tvWatchGroupStatus;

  @NonNull
  public final LinearLayout userInfoContainer;

  /**
   * Private so that bind is the only way to build a binding, which is what backs the NonNull
   * annotations on the fields.
   */
  private ActivityCallBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomActions, @NonNull ImageView btnAudioOutput,
      @NonNull ImageView btnCallback, @NonNull LinearLayout btnContacts,
      @NonNull LinearLayout btnEmergency, @NonNull ImageView btnEndEmergency,
      @NonNull LinearLayout btnFileTransfer, @NonNull MaterialButton btnHangup,
      @NonNull LinearLayout btnLocation, @NonNull MaterialButton btnPtt,
      @NonNull LinearLayout btnSearch, @NonNull CardView btnVideo, @NonNull ImageView btnVideoCall,
      @NonNull CardView callRecord, @NonNull CardView cvActiveSpeaker,
      @NonNull CardView emergencyStatus, @Nullable Guideline guidelineLeft,
      @Nullable Guideline guidelineRight, @NonNull LinearLayout headerInfo,
      @NonNull ImageView ivUserAvatar, @NonNull LinearLayout quickActions,
      @NonNull TextView tvActiveSpeaker, @NonNull TextView tvCallInfo,
      @NonNull TextView tvCallRecordLabel, @NonNull TextView tvCallRecordName,
      @NonNull TextView tvCallRecordTime, @NonNull TextView tvCallsign,
      @NonNull TextView tvEmergencyStatusLabel, @NonNull TextView tvEmergencyStatusText,
      @NonNull TextView tvEmergencyTime, @NonNull TextView tvPttStatus, @NonNull TextView tvUserName,
      @NonNull TextView tvWatchGroupStatus, @NonNull LinearLayout userInfoContainer) {
    // Plain field copies in parameter order. The argument order in bind's constructor call must
    // match this parameter list, because many parameters share a type and a swap would still
    // compile.
    this.rootView = rootView;
    this.bottomActions = bottomActions;
    this.btnAudioOutput = btnAudioOutput;
    this.btnCallback = btnCallback;
    this.btnContacts = btnContacts;
    this.btnEmergency = btnEmergency;
    this.btnEndEmergency = btnEndEmergency;
    this.btnFileTransfer = btnFileTransfer;
    this.btnHangup = btnHangup;
    this.btnLocation = btnLocation;
    this.btnPtt = btnPtt;
    this.btnSearch = btnSearch;
    this.btnVideo = btnVideo;
    this.btnVideoCall = btnVideoCall;
    this.callRecord = callRecord;
    this.cvActiveSpeaker = cvActiveSpeaker;
    this.emergencyStatus = emergencyStatus;
    this.guidelineLeft = guidelineLeft;
    this.guidelineRight = guidelineRight;
    this.headerInfo = headerInfo;
    this.ivUserAvatar = ivUserAvatar;
    this.quickActions = quickActions;
    this.tvActiveSpeaker = tvActiveSpeaker;
    this.tvCallInfo = tvCallInfo;
    this.tvCallRecordLabel = tvCallRecordLabel;
    this.tvCallRecordName = tvCallRecordName;
    this.tvCallRecordTime = tvCallRecordTime;
    this.tvCallsign = tvCallsign;
    this.tvEmergencyStatusLabel = tvEmergencyStatusLabel;
    this.tvEmergencyStatusText = tvEmergencyStatusText;
    this.tvEmergencyTime = tvEmergencyTime;
    this.tvPttStatus = tvPttStatus;
    this.tvUserName = tvUserName;
    this.tvWatchGroupStatus = tvWatchGroupStatus;
    this.userInfoContainer = userInfoContainer;
  }

  /**
   * Returns the root this binding was built from, the view an activity would pass to
   * setContentView.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so layout parameters on the root tag are not
   * resolved against any container.
   */
  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated unattached and then added by hand. Inflating with attach set to
    // true would return the parent rather than the layout root that bind needs.
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    // When attachToParent is true the parent must not be null, or addView throws a
    // NullPointerException before any binding happens.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so after a break it names the first required view that
    // was not found.
    int id;
    // Labeled block: each required lookup breaks out on null, and the return at its end runs only
    // when every required view was found. Falling out of the block therefore always means a
    // missing view.
    missingId: {
      id = R.id.bottomActions;
      // findChildViewById searches under the root and returns the view cast to the variable's
      // type. A view of another class with this id fails with a ClassCastException rather than the
      // missing-id error.
      LinearLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      id = R.id.btnAudioOutput;
      ImageView btnAudioOutput = ViewBindings.findChildViewById(rootView, id);
      if (btnAudioOutput == null) {
        break missingId;
      }

      id = R.id.btnCallback;
      ImageView btnCallback = ViewBindings.findChildViewById(rootView, id);
      if (btnCallback == null) {
        break missingId;
      }

      id = R.id.btnContacts;
      LinearLayout btnContacts = ViewBindings.findChildViewById(rootView, id);
      if (btnContacts == null) {
        break missingId;
      }

      id = R.id.btnEmergency;
      LinearLayout btnEmergency = ViewBindings.findChildViewById(rootView, id);
      if (btnEmergency == null) {
        break missingId;
      }

      id = R.id.btnEndEmergency;
      ImageView btnEndEmergency = ViewBindings.findChildViewById(rootView, id);
      if (btnEndEmergency == null) {
        break missingId;
      }

      id = R.id.btnFileTransfer;
      LinearLayout btnFileTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnFileTransfer == null) {
        break missingId;
      }

      id = R.id.btnHangup;
      MaterialButton btnHangup = ViewBindings.findChildViewById(rootView, id);
      if (btnHangup == null) {
        break missingId;
      }

      id = R.id.btnLocation;
      LinearLayout btnLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnLocation == null) {
        break missingId;
      }

      id = R.id.btnPtt;
      MaterialButton btnPtt = ViewBindings.findChildViewById(rootView, id);
      if (btnPtt == null) {
        break missingId;
      }

      id = R.id.btnSearch;
      LinearLayout btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btnVideo;
      CardView btnVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnVideo == null) {
        break missingId;
      }

      id = R.id.btnVideoCall;
      ImageView btnVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (btnVideoCall == null) {
        break missingId;
      }

      id = R.id.callRecord;
      CardView callRecord = ViewBindings.findChildViewById(rootView, id);
      if (callRecord == null) {
        break missingId;
      }

      id = R.id.cvActiveSpeaker;
      CardView cvActiveSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (cvActiveSpeaker == null) {
        break missingId;
      }

      id = R.id.emergencyStatus;
      CardView emergencyStatus = ViewBindings.findChildViewById(rootView, id);
      if (emergencyStatus == null) {
        break missingId;
      }

      // The guidelines are optional and may be absent from some layout variants
      Guideline guidelineLeft = ViewBindings.findChildViewById(rootView, R.id.guidelineLeft);

      // Neither guideline lookup assigns id, so the missing-id report can never name a guideline.
      Guideline guidelineRight = ViewBindings.findChildViewById(rootView, R.id.guidelineRight);

      // Required checks resume here in field order; if several views are missing, only the first
      // in this order is reported.
      id = R.id.headerInfo;
      LinearLayout headerInfo = ViewBindings.findChildViewById(rootView, id);
      if (headerInfo == null) {
        break missingId;
      }

      id = R.id.ivUserAvatar;
      ImageView ivUserAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivUserAvatar == null) {
        break missingId;
      }

      id = R.id.quickActions;
      LinearLayout quickActions = ViewBindings.findChildViewById(rootView, id);
      if (quickActions == null) {
        break missingId;
      }

      id = R.id.tvActiveSpeaker;
      TextView tvActiveSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveSpeaker == null) {
        break missingId;
      }

      id = R.id.tvCallInfo;
      TextView tvCallInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvCallInfo == null) {
        break missingId;
      }

      id = R.id.tvCallRecordLabel;
      TextView tvCallRecordLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvCallRecordLabel == null) {
        break missingId;
      }

      id = R.id.tvCallRecordName;
      TextView tvCallRecordName = ViewBindings.findChildViewById(rootView, id);
      if (tvCallRecordName == null) {
        break missingId;
      }

      id = R.id.tvCallRecordTime;
      TextView tvCallRecordTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCallRecordTime == null) {
        break missingId;
      }

      id = R.id.tvCallsign;
      TextView tvCallsign = ViewBindings.findChildViewById(rootView, id);
      if (tvCallsign == null) {
        break missingId;
      }

      id = R.id.tvEmergencyStatusLabel;
      TextView tvEmergencyStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvEmergencyStatusLabel == null) {
        break missingId;
      }

      id = R.id.tvEmergencyStatusText;
      TextView tvEmergencyStatusText = ViewBindings.findChildViewById(rootView, id);
      if (tvEmergencyStatusText == null) {
        break missingId;
      }

      id = R.id.tvEmergencyTime;
      TextView tvEmergencyTime = ViewBindings.findChildViewById(rootView, id);
      if (tvEmergencyTime == null) {
        break missingId;
      }

      id = R.id.tvPttStatus;
      TextView tvPttStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPttStatus == null) {
        break missingId;
      }

      id = R.id.tvUserName;
      TextView tvUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvUserName == null) {
        break missingId;
      }

      id = R.id.tvWatchGroupStatus;
      TextView tvWatchGroupStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvWatchGroupStatus == null) {
        break missingId;
      }

      id = R.id.userInfoContainer;
      LinearLayout userInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (userInfoContainer == null) {
        break missingId;
      }

      // The root is cast last, so a root that is not a ConstraintLayout passes all lookups and
      // then fails here with a ClassCastException.
      return new ActivityCallBinding((ConstraintLayout) rootView, bottomActions, btnAudioOutput,
          btnCallback, btnContacts, btnEmergency, btnEndEmergency, btnFileTransfer, btnHangup,
          btnLocation, btnPtt, btnSearch, btnVideo, btnVideoCall, callRecord, cvActiveSpeaker,
          emergencyStatus, guidelineLeft, guidelineRight, headerInfo, ivUserAvatar, quickActions,
          tvActiveSpeaker, tvCallInfo, tvCallRecordLabel, tvCallRecordName, tvCallRecordTime,
          tvCallsign, tvEmergencyStatusLabel, tvEmergencyStatusText, tvEmergencyTime, tvPttStatus,
          tvUserName, tvWatchGroupStatus, userInfoContainer);
    }
    // Reached only through a break. getResourceName turns the numeric id into its package:id/name
    // form for the message, such as one ending in id/tvPttStatus.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here makes a layout without a required view fail at bind time instead of at a later
    // use of a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
