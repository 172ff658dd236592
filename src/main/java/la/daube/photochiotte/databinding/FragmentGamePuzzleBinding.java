/*
 * Wraps the fragment_game_puzzle layout, a RelativeLayout root holding one SurfaceView, in an
 * object with typed references to both. The inflate overloads produce the view tree and delegate
 * to bind. bind returns a binding only when the surface is present under the root; otherwise it
 * throws with that id's resource name.
 */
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

public final class FragmentGamePuzzleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SurfaceView imageViewImagePuzzle;

  @NonNull
  public final RelativeLayout relativelayoutPuzzle;

  /**
   * Private, so every instance comes from bind with both fields found.
   */
  private FragmentGamePuzzleBinding(@NonNull RelativeLayout rootView,
      @NonNull SurfaceView imageViewImagePuzzle, @NonNull RelativeLayout relativelayoutPuzzle) {
    this.rootView = rootView;
    this.imageViewImagePuzzle = imageViewImagePuzzle;
    this.relativelayoutPuzzle = relativelayoutPuzzle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGamePuzzleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGamePuzzleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps parent's layout parameters without attaching; attachToParent adds the
    // view by hand and requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_game_puzzle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGamePuzzleBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The break skips construction and leaves id set to the view not found, for the error message
    // below.
    missingId: {
      id = R.id.imageViewImagePuzzle;
      SurfaceView imageViewImagePuzzle = ViewBindings.findChildViewById(rootView, id);
      if (imageViewImagePuzzle == null) {
        break missingId;
      }

      // relativelayoutPuzzle is rootView cast again; both fields refer to one view.
      RelativeLayout relativelayoutPuzzle = (RelativeLayout) rootView;

      return new FragmentGamePuzzleBinding((RelativeLayout) rootView, imageViewImagePuzzle,
          relativelayoutPuzzle);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
