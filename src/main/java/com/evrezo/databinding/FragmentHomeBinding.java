/*
 * Holds typed references to the nine child views of the fragment_home layout together with its
 * LinearLayout root. The inflate overloads build the tree from R.layout.fragment_home and forward
 * it to bind. bind checks the ids one after another and constructs the binding only once all nine
 * are present. The first absent id is reported in a NullPointerException, and no binding is
 * returned.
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

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cardCamera;

  @NonNull
  public final TextView cardDesign;

  @NonNull
  public final TextView cardIdphoto;

  @NonNull
  public final TextView cardScan;

  @NonNull
  public final TextView cardVideo;

  @NonNull
  public final TextView homeSubtitle;

  @NonNull
  public final TextView homeTitle;

  /**
   * A LinearLayout rather than a TextView; the cast on assignment in bind enforces that type for
   * R.id.recentContainer.
   */
  @NonNull
  public final LinearLayout recentContainer;

  @NonNull
  public final TextView recentEmpty;

  /**
   * Reached only from bind, after every argument has been found.
   */
  private FragmentHomeBinding(@NonNull LinearLayout rootView, @NonNull TextView cardCamera,
      @NonNull TextView cardDesign, @NonNull TextView cardIdphoto, @NonNull TextView cardScan,
      @NonNull TextView cardVideo, @NonNull TextView homeSubtitle, @NonNull TextView homeTitle,
      @NonNull LinearLayout recentContainer, @NonNull TextView recentEmpty) {
    this.rootView = rootView;
    this.cardCamera = cardCamera;
    this.cardDesign = cardDesign;
    this.cardIdphoto = cardIdphoto;
    this.cardScan = cardScan;
    this.cardVideo = cardVideo;
    this.homeSubtitle = homeSubtitle;
    this.homeTitle = homeTitle;
    this.recentContainer = recentContainer;
    this.recentEmpty = recentEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached tree: no parent, nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the call returns the inflated layout itself rather than
    // parent; attaching, if asked for, is done by addView just below.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      // Throws NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each successful lookup falls through to the next. A null result breaks out of this labeled
    // block, skipping the return and landing on the error path with id still set to the lookup
    // that failed.
    missingId: {
      id = R.id.cardCamera;
      TextView cardCamera = ViewBindings.findChildViewById(rootView, id);
      if (cardCamera == null) {
        break missingId;
      }

      id = R.id.cardDesign;
      TextView cardDesign = ViewBindings.findChildViewById(rootView, id);
      if (cardDesign == null) {
        break missingId;
      }

      id = R.id.cardIdphoto;
      TextView cardIdphoto = ViewBindings.findChildViewById(rootView, id);
      if (cardIdphoto == null) {
        break missingId;
      }

      id = R.id.cardScan;
      TextView cardScan = ViewBindings.findChildViewById(rootView, id);
      if (cardScan == null) {
        break missingId;
      }

      id = R.id.cardVideo;
      TextView cardVideo = ViewBindings.findChildViewById(rootView, id);
      if (cardVideo == null) {
        break missingId;
      }

      id = R.id.homeSubtitle;
      TextView homeSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (homeSubtitle == null) {
        break missingId;
      }

      id = R.id.homeTitle;
      TextView homeTitle = ViewBindings.findChildViewById(rootView, id);
      if (homeTitle == null) {
        break missingId;
      }

      id = R.id.recentContainer;
      LinearLayout recentContainer = ViewBindings.findChildViewById(rootView, id);
      if (recentContainer == null) {
        break missingId;
      }

      id = R.id.recentEmpty;
      TextView recentEmpty = ViewBindings.findChildViewById(rootView, id);
      if (recentEmpty == null) {
        break missingId;
      }

      // The cast fixes the root's type; a non-LinearLayout root throws ClassCastException here
      // even when all nine children exist.
      return new FragmentHomeBinding((LinearLayout) rootView, cardCamera, cardDesign, cardIdphoto,
          cardScan, cardVideo, homeSubtitle, homeTitle, recentContainer, recentEmpty);
    }
    // If cardCamera and cardDesign exist but cardIdphoto does not, the message names the resource
    // of R.id.cardIdphoto, and later ids such as cardScan are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
