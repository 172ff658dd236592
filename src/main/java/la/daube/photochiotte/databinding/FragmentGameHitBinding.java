/*
 * Wraps the fragment_game_hit layout, whose only referenced view is its RelativeLayout root. No
 * child is looked up, so bind just checks for null and casts the root.
 */
package la.daube.photochiotte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import la.daube.photochiotte.R;

public final class FragmentGameHitBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Same object as rootView.
   */
  @NonNull
  public final RelativeLayout relativelayoutHit;

  private FragmentGameHitBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout relativelayoutHit) {
    this.rootView = rootView;
    this.relativelayoutHit = relativelayoutHit;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGameHitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGameHitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so parent only lends layout parameters; addView below attaches it, needing
    // a non-null parent.
    View root = inflater.inflate(R.layout.fragment_game_hit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGameHitBinding bind(@NonNull View rootView) {
    // Without a child lookup, this is the only check, so a null root fails at once with the
    // message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RelativeLayout throws ClassCastException here.
    RelativeLayout relativelayoutHit = (RelativeLayout) rootView;

    return new FragmentGameHitBinding((RelativeLayout) rootView, relativelayoutHit);
  }
}
