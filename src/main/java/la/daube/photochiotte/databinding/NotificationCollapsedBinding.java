/*
 * Wraps the notification_collapsed layout: a RelativeLayout root, one LinearLayout and nine
 * ImageViews, held as typed references. The inflate overloads build the tree and delegate to bind.
 * bind looks the ten children up one at a time in a fixed order and stops at the first that is
 * absent, so a binding always has every field set. When two or more are missing, only the earliest
 * in that order is reported.
 */
package la.daube.photochiotte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import la.daube.photochiotte.R;

public final class NotificationCollapsedBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView discoverquit;

  @NonNull
  public final ImageView mediacollection;

  /**
   * Unlike the other nine children, this one is a LinearLayout.
   */
  @NonNull
  public final LinearLayout medialinear;

  @NonNull
  public final ImageView medianext;

  @NonNull
  public final ImageView mediapause;

  @NonNull
  public final ImageView mediaprevious;

  @NonNull
  public final ImageView mediaquit;

  @NonNull
  public final ImageView mediarandom;

  @NonNull
  public final ImageView mediasearch;

  @NonNull
  public final ImageView mediatitle;

  /**
   * Private, so instances come only from bind, where each argument has passed its null check.
   */
  private NotificationCollapsedBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView discoverquit, @NonNull ImageView mediacollection,
      @NonNull LinearLayout medialinear, @NonNull ImageView medianext,
      @NonNull ImageView mediapause, @NonNull ImageView mediaprevious, @NonNull ImageView mediaquit,
      @NonNull ImageView mediarandom, @NonNull ImageView mediasearch,
      @NonNull ImageView mediatitle) {
    this.rootView = rootView;
    this.discoverquit = discoverquit;
    this.mediacollection = mediacollection;
    this.medialinear = medialinear;
    this.medianext = medianext;
    this.mediapause = mediapause;
    this.mediaprevious = mediaprevious;
    this.mediaquit = mediaquit;
    this.mediarandom = mediarandom;
    this.mediasearch = mediasearch;
    this.mediatitle = mediatitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationCollapsedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationCollapsedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflated view detached while still taking layout parameters from parent;
    // addView below attaches it and needs a non-null parent.
    View root = inflater.inflate(R.layout.notification_collapsed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationCollapsedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each break leaves id set to the lookup that failed; reaching the return means all ten
    // succeeded.
    missingId: {
      id = R.id.discoverquit;
      // findChildViewById is generic, so a view with this id of a different type fails with
      // ClassCastException at this assignment, not with the missing-view error.
      ImageView discoverquit = ViewBindings.findChildViewById(rootView, id);
      if (discoverquit == null) {
        break missingId;
      }

      id = R.id.mediacollection;
      ImageView mediacollection = ViewBindings.findChildViewById(rootView, id);
      if (mediacollection == null) {
        break missingId;
      }

      // For example, if medialinear and mediatitle were both absent, the loop of checks would stop
      // here and the message would name only medialinear.
      id = R.id.medialinear;
      LinearLayout medialinear = ViewBindings.findChildViewById(rootView, id);
      if (medialinear == null) {
        break missingId;
      }

      id = R.id.medianext;
      ImageView medianext = ViewBindings.findChildViewById(rootView, id);
      if (medianext == null) {
        break missingId;
      }

      id = R.id.mediapause;
      ImageView mediapause = ViewBindings.findChildViewById(rootView, id);
      if (mediapause == null) {
        break missingId;
      }

      id = R.id.mediaprevious;
      ImageView mediaprevious = ViewBindings.findChildViewById(rootView, id);
      if (mediaprevious == null) {
        break missingId;
      }

      id = R.id.mediaquit;
      ImageView mediaquit = ViewBindings.findChildViewById(rootView, id);
      if (mediaquit == null) {
        break missingId;
      }

      id = R.id.mediarandom;
      ImageView mediarandom = ViewBindings.findChildViewById(rootView, id);
      if (mediarandom == null) {
        break missingId;
      }

      id = R.id.mediasearch;
      ImageView mediasearch = ViewBindings.findChildViewById(rootView, id);
      if (mediasearch == null) {
        break missingId;
      }

      id = R.id.mediatitle;
      ImageView mediatitle = ViewBindings.findChildViewById(rootView, id);
      if (mediatitle == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameters; several are ImageViews, so a swap
      // would still compile.
      return new NotificationCollapsedBinding((RelativeLayout) rootView, discoverquit,
          mediacollection, medialinear, medianext, mediapause, mediaprevious, mediaquit,
          mediarandom, mediasearch, mediatitle);
    }
    // The numeric id left by the break becomes a name of the form package:id/entry for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
