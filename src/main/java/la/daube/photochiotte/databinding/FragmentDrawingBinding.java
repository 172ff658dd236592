package la.daube.photochiotte.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import la.daube.photochiotte.R;

/**
 * Wraps the fragment_drawing layout, a RelativeLayout root with one SurfaceView child, in an
 * object holding typed references to both. Either inflate overload builds the tree and passes it
 * to bind. bind looks the surface up among the root's descendants and returns a binding only if it
 * is found; otherwise it throws with the id's resource name.
 */
public final class FragmentDrawingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SurfaceView imageViewImageDrawing;

  @NonNull
  public final RelativeLayout relativelayoutDrawing;

  /**
   * Private, so callers must go through bind, which guarantees neither field is null.
   */
  private FragmentDrawingBinding(@NonNull RelativeLayout rootView,
      @NonNull SurfaceView imageViewImageDrawing, @NonNull RelativeLayout relativelayoutDrawing) {
    this.rootView = rootView;
    this.imageViewImageDrawing = imageViewImageDrawing;
    this.relativelayoutDrawing = relativelayoutDrawing;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDrawingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDrawingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the new view detached while parent still supplies layout parameters;
    // attachToParent then adds it, and parent must be non-null in that case.
    View root = inflater.inflate(R.layout.fragment_drawing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDrawingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Leaving this block by break skips the return, with id still naming the missing view.
    missingId: {
      id = R.id.imageViewImageDrawing;
      SurfaceView imageViewImageDrawing = ViewBindings.findChildViewById(rootView, id);
      if (imageViewImageDrawing == null) {
        break missingId;
      }

      // The root serves as relativelayoutDrawing too, so the cast requires a RelativeLayout root.
      RelativeLayout relativelayoutDrawing = (RelativeLayout) rootView;

      return new FragmentDrawingBinding((RelativeLayout) rootView, imageViewImageDrawing,
          relativelayoutDrawing);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
