/*
 * Stand-in for androidx.viewbinding:viewbinding, which the registry here does not serve: only the
 * members that the generated bindings in com.evrezo.databinding call.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding class: typed handles to the views of one layout. */
public interface ViewBinding {
  /** The outermost view of the bound layout. */
  @NonNull
  View getRoot();
}
