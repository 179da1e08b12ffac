/*
 * Binds the fragment_profile layout: a LinearLayout root and six TextViews, all found by id. Both
 * inflate overloads produce the view tree and hand it to bind. bind checks the six ids in a fixed
 * order and throws a NullPointerException naming the first one missing; only when all are present
 * does it build the binding.
 */
package com.evrezo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrezo.R;

public final class FragmentProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView profileBackBtn;

  @NonNull
  public final TextView profileClearCache;

  @NonNull
  public final TextView profileStorage;

  @NonNull
  public final TextView profileTip;

  @NonNull
  public final TextView profileVersion;

  @NonNull
  public final TextView profileVip;

  /**
   * Private; instances come only from bind, after each of the six views has been found.
   */
  private FragmentProfileBinding(@NonNull LinearLayout rootView, @NonNull TextView profileBackBtn,
      @NonNull TextView profileClearCache, @NonNull TextView profileStorage,
      @NonNull TextView profileTip, @NonNull TextView profileVersion, @NonNull TextView profileVip) {
    this.rootView = rootView;
    this.profileBackBtn = profileBackBtn;
    this.profileClearCache = profileClearCache;
    this.profileStorage = profileStorage;
    this.profileTip = profileTip;
    this.profileVersion = profileVersion;
    this.profileVip = profileVip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the inflated root instead of parent; attaching is
    // done separately below.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Writing id before the lookup is what lets the error path report which view was missing.
      id = R.id.profileBackBtn;
      TextView profileBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (profileBackBtn == null) {
        break missingId;
      }

      id = R.id.profileClearCache;
      TextView profileClearCache = ViewBindings.findChildViewById(rootView, id);
      if (profileClearCache == null) {
        break missingId;
      }

      id = R.id.profileStorage;
      TextView profileStorage = ViewBindings.findChildViewById(rootView, id);
      if (profileStorage == null) {
        break missingId;
      }

      id = R.id.profileTip;
      TextView profileTip = ViewBindings.findChildViewById(rootView, id);
      if (profileTip == null) {
        break missingId;
      }

      id = R.id.profileVersion;
      TextView profileVersion = ViewBindings.findChildViewById(rootView, id);
      if (profileVersion == null) {
        break missingId;
      }

      id = R.id.profileVip;
      TextView profileVip = ViewBindings.findChildViewById(rootView, id);
      if (profileVip == null) {
        break missingId;
      }

      // Success path: every lookup returned a view; the root cast fails with ClassCastException if
      // the layout's root is not a LinearLayout.
      return new FragmentProfileBinding((LinearLayout) rootView, profileBackBtn, profileClearCache,
          profileStorage, profileTip, profileVersion, profileVip);
    }
    // If profileStorage is absent, for instance, id equals R.id.profileStorage here, and
    // profileTip, profileVersion and profileVip are not looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
