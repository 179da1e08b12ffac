/*
 * Collects the eleven required views of the fragment_camera layout under a FrameLayout root into
 * final fields. The two inflate methods build the layout and defer to bind, which is also usable
 * on a view created elsewhere; bind looks the views up from bottomBar to zoomBar, stops at the
 * first one absent and reports it by resource name, so a binding object never exists with an unset
 * field.
 */
package com.evrezo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrezo.R;

public final class FragmentCameraBinding implements ViewBinding {
  /**
   * Unlike the other bindings here, the root is a FrameLayout, and getRoot returns that narrower
   * type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final TextView cameraBackBtn;

  @NonNull
  public final TextView captureButton;

  @NonNull
  public final TextView creativeBtn;

  @NonNull
  public final TextView flashBtn;

  @NonNull
  public final TextView flipBtn;

  @NonNull
  public final ImageView ghostOverlay;

  @NonNull
  public final ImageView previewImage;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView videoBtn;

  @NonNull
  public final SeekBar zoomBar;

  private FragmentCameraBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull TextView cameraBackBtn, @NonNull TextView captureButton,
      @NonNull TextView creativeBtn, @NonNull TextView flashBtn, @NonNull TextView flipBtn,
      @NonNull ImageView ghostOverlay, @NonNull ImageView previewImage,
      @NonNull TextView statusText, @NonNull TextView videoBtn, @NonNull SeekBar zoomBar) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.cameraBackBtn = cameraBackBtn;
    this.captureButton = captureButton;
    this.creativeBtn = creativeBtn;
    this.flashBtn = flashBtn;
    this.flipBtn = flipBtn;
    this.ghostOverlay = ghostOverlay;
    this.previewImage = previewImage;
    this.statusText = statusText;
    this.videoBtn = videoBtn;
    this.zoomBar = zoomBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent; the root is returned unattached and the caller decides
    // where to add it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here so the returned view is the inflated root; the flag
    // instead decides whether the root is added to parent by hand, which needs parent to be
    // non-null.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    // Set before each lookup and read after the block, so on failure it identifies exactly which
    // view was not found.
    int id;
    missingId: {
      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.cameraBackBtn;
      TextView cameraBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (cameraBackBtn == null) {
        break missingId;
      }

      id = R.id.captureButton;
      TextView captureButton = ViewBindings.findChildViewById(rootView, id);
      if (captureButton == null) {
        break missingId;
      }

      id = R.id.creativeBtn;
      TextView creativeBtn = ViewBindings.findChildViewById(rootView, id);
      if (creativeBtn == null) {
        break missingId;
      }

      id = R.id.flashBtn;
      TextView flashBtn = ViewBindings.findChildViewById(rootView, id);
      if (flashBtn == null) {
        break missingId;
      }

      id = R.id.flipBtn;
      TextView flipBtn = ViewBindings.findChildViewById(rootView, id);
      if (flipBtn == null) {
        break missingId;
      }

      id = R.id.ghostOverlay;
      ImageView ghostOverlay = ViewBindings.findChildViewById(rootView, id);
      if (ghostOverlay == null) {
        break missingId;
      }

      id = R.id.previewImage;
      ImageView previewImage = ViewBindings.findChildViewById(rootView, id);
      if (previewImage == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.videoBtn;
      TextView videoBtn = ViewBindings.findChildViewById(rootView, id);
      if (videoBtn == null) {
        break missingId;
      }

      id = R.id.zoomBar;
      // Last check: only when zoomBar is also present does control fall through to the constructor
      // below.
      SeekBar zoomBar = ViewBindings.findChildViewById(rootView, id);
      if (zoomBar == null) {
        break missingId;
      }

      // Cast to FrameLayout matches the field type; a root of another class throws
      // ClassCastException here rather than at getRoot.
      return new FragmentCameraBinding((FrameLayout) rootView, bottomBar, cameraBackBtn,
          captureButton, creativeBtn, flashBtn, flipBtn, ghostOverlay, previewImage, statusText,
          videoBtn, zoomBar);
    }
    // For example, a layout without flashBtn passes bottomBar through creativeBtn, breaks at
    // flashBtn, and the message ends with that name; flipBtn and the later views are never
    // searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
