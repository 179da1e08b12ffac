/*
 * Provides typed views for the fragment_video layout: a LinearLayout root with four TextViews and
 * a ProgressBar. Inflating goes through bind, which finds the five ids in order. It either returns
 * a binding holding all of them or throws a NullPointerException naming the first id not found.
 */
package com.evrezo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrezo.R;

public final class FragmentVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView videoBackBtn;

  @NonNull
  public final TextView videoPickBtn;

  /**
   * Declared as TextView, so bind fails with ClassCastException if the view under
   * R.id.videoPreview has another class.
   */
  @NonNull
  public final TextView videoPreview;

  @NonNull
  public final ProgressBar videoProgress;

  @NonNull
  public final TextView videoStatus;

  /**
   * Called only by bind, with five views already checked for null.
   */
  private FragmentVideoBinding(@NonNull LinearLayout rootView, @NonNull TextView videoBackBtn,
      @NonNull TextView videoPickBtn, @NonNull TextView videoPreview,
      @NonNull ProgressBar videoProgress, @NonNull TextView videoStatus) {
    this.rootView = rootView;
    this.videoBackBtn = videoBackBtn;
    this.videoPickBtn = videoPickBtn;
    this.videoPreview = videoPreview;
    this.videoProgress = videoProgress;
    this.videoStatus = videoStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the layout root, not parent; the
    // optional attach happens just after.
    View root = inflater.inflate(R.layout.fragment_video, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null from any lookup breaks here to the error path, with id left at the failing id.
    missingId: {
      id = R.id.videoBackBtn;
      TextView videoBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (videoBackBtn == null) {
        break missingId;
      }

      id = R.id.videoPickBtn;
      TextView videoPickBtn = ViewBindings.findChildViewById(rootView, id);
      if (videoPickBtn == null) {
        break missingId;
      }

      id = R.id.videoPreview;
      TextView videoPreview = ViewBindings.findChildViewById(rootView, id);
      if (videoPreview == null) {
        break missingId;
      }

      id = R.id.videoProgress;
      ProgressBar videoProgress = ViewBindings.findChildViewById(rootView, id);
      if (videoProgress == null) {
        break missingId;
      }

      id = R.id.videoStatus;
      TextView videoStatus = ViewBindings.findChildViewById(rootView, id);
      if (videoStatus == null) {
        break missingId;
      }

      return new FragmentVideoBinding((LinearLayout) rootView, videoBackBtn, videoPickBtn,
          videoPreview, videoProgress, videoStatus);
    }
    // For a layout without videoProgress, the first three lookups succeed, id holds
    // R.id.videoProgress, and videoStatus is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
