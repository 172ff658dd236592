/*
 * Wraps the notification_expanded layout, a LinearLayout root with four ImageViews, in an object
 * holding typed references to all five. Either inflate overload builds the tree and passes it to
 * bind. bind checks the four ImageViews in a fixed order and returns only if all are found;
 * otherwise it throws naming the first missing one.
 */
package la.daube.photochiotte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import la.daube.photochiotte.R;

public final class NotificationExpandedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView medianext;

  @NonNull
  public final ImageView mediapause;

  @NonNull
  public final ImageView mediaprevious;

  @NonNull
  public final ImageView mediaquit;

  /**
   * Private, so every instance has all four buttons present.
   */
  private NotificationExpandedBinding(@NonNull LinearLayout rootView, @NonNull ImageView medianext,
      @NonNull ImageView mediapause, @NonNull ImageView mediaprevious,
      @NonNull ImageView mediaquit) {
    this.rootView = rootView;
    this.medianext = medianext;
    this.mediapause = mediapause;
    this.mediaprevious = mediaprevious;
    this.mediaquit = mediaquit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationExpandedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationExpandedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so parent supplies layout parameters only; the addView
    // below attaches it when asked and needs a non-null parent.
    View root = inflater.inflate(R.layout.notification_expanded, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationExpandedBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out skips the constructor call and leaves id on the view that was not found.
    missingId: {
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

      // Checked last, so it is reported only when the other three were all found.
      id = R.id.mediaquit;
      ImageView mediaquit = ViewBindings.findChildViewById(rootView, id);
      if (mediaquit == null) {
        break missingId;
      }

      // The four ImageView arguments share one type, so their order must track the constructor by
      // hand.
      return new NotificationExpandedBinding((LinearLayout) rootView, medianext, mediapause,
          mediaprevious, mediaquit);
    }
    // For example, a missing pause button yields a message ending in the resource name of
    // R.id.mediapause.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
