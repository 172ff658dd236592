/*
 * Wraps the fragment_browser layout, whose RelativeLayout root holds two SurfaceViews, in an
 * object with typed references to all three. The inflate overloads build the view tree and hand it
 * to bind. bind finds each surface in a fixed order and either returns a full binding or throws
 * naming the first id it could not find.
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

public final class FragmentBrowserBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SurfaceView browserSurface;

  @NonNull
  public final SurfaceView mpvSurface;

  @NonNull
  public final RelativeLayout relativelayoutBrowser;

  /**
   * Private, so a binding exists only once both surfaces have been found.
   */
  private FragmentBrowserBinding(@NonNull RelativeLayout rootView,
      @NonNull SurfaceView browserSurface, @NonNull SurfaceView mpvSurface,
      @NonNull RelativeLayout relativelayoutBrowser) {
    this.rootView = rootView;
    this.browserSurface = browserSurface;
    this.mpvSurface = mpvSurface;
    this.relativelayoutBrowser = relativelayoutBrowser;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still uses parent for layout parameters; the manual
    // addView below does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBrowserBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out with id still set to the view it sought, so the error below
    // can name it.
    missingId: {
      id = R.id.browserSurface;
      SurfaceView browserSurface = ViewBindings.findChildViewById(rootView, id);
      if (browserSurface == null) {
        break missingId;
      }

      // Checked after browserSurface, so when both are absent the message names browserSurface.
      id = R.id.mpvSurface;
      SurfaceView mpvSurface = ViewBindings.findChildViewById(rootView, id);
      if (mpvSurface == null) {
        break missingId;
      }

      // relativelayoutBrowser and rootView are the same object.
      RelativeLayout relativelayoutBrowser = (RelativeLayout) rootView;

      return new FragmentBrowserBinding((RelativeLayout) rootView, browserSurface, mpvSurface,
          relativelayoutBrowser);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
