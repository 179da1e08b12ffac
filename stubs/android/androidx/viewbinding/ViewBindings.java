/*
 * Stand-in for androidx.viewbinding:viewbinding, which the registry here does not serve: only the
 * members that the generated bindings in com.evrezo.databinding call.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

/** Lookups used by the binding classes. */
public final class ViewBindings {
  private ViewBindings() {}

  /**
   * The first view with this id among the descendants of rootView, the root itself left out, or
   * null when there is none.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int i = 0; i < group.getChildCount(); i++) {
      View found = group.getChildAt(i).findViewById(id);
      if (found != null) {
        return (T) found;
      }
    }
    return null;
  }
}
