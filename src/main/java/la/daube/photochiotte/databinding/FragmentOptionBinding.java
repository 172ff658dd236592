/*
 * Wraps the fragment_option layout, a FrameLayout root holding one SurfaceView, in an object
 * holding typed references to both. The inflate overloads create the tree and call bind. bind
 * returns a binding only when the surface is found under the root, and throws naming it otherwise.
 */
package la.daube.photochiotte.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import la.daube.photochiotte.R;

public final class FragmentOptionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final SurfaceView imageViewImageOption;

  /**
   * Private, so an instance is only built once the surface is known to exist.
   */
  private FragmentOptionBinding(@NonNull FrameLayout rootView,
      @NonNull SurfaceView imageViewImageOption) {
    this.rootView = rootView;
    this.imageViewImageOption = imageViewImageOption;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation lets parent provide layout parameters; attaching is left to the addView
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_option, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOptionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out with id still naming the missing view.
    missingId: {
      id = R.id.imageViewImageOption;
      SurfaceView imageViewImageOption = ViewBindings.findChildViewById(rootView, id);
      if (imageViewImageOption == null) {
        break missingId;
      }

      // The root is only exposed through getRoot; a root that is not a FrameLayout throws
      // ClassCastException.
      return new FragmentOptionBinding((FrameLayout) rootView, imageViewImageOption);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
