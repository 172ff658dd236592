/*
 * Wraps the activity_main layout in an object holding typed references to its root and its
 * fragment container, so callers look each view up once. Both inflate overloads end in bind, which
 * checks the view tree and builds the instance.
 */
package la.daube.photochiotte.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import la.daube.photochiotte.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FragmentContainerView llFragmentContainer;

  @NonNull
  public final RelativeLayout rlMain;

  /**
   * Private, so instances come only from bind, after the required child has been found.
   */
  private ActivityMainBinding(@NonNull RelativeLayout rootView,
      @NonNull FragmentContainerView llFragmentContainer, @NonNull RelativeLayout rlMain) {
    this.rootView = rootView;
    this.llFragmentContainer = llFragmentContainer;
    this.rlMain = rlMain;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here lets parent supply layout parameters without attaching; the attach
    // happens below. parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Breaking out of this labeled block skips the return and leaves id holding the lookup that
    // failed.
    missingId: {
      id = R.id.llFragmentContainer;
      FragmentContainerView llFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (llFragmentContainer == null) {
        break missingId;
      }

      // rlMain is the root view itself under a second name. A root that is not a RelativeLayout
      // fails with ClassCastException.
      RelativeLayout rlMain = (RelativeLayout) rootView;

      return new ActivityMainBinding((RelativeLayout) rootView, llFragmentContainer, rlMain);
    }
    // A missing container gives a message ending in the resource name of R.id.llFragmentContainer,
    // in the form package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
