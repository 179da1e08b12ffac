/*
 * Wraps the view tree of the fragment_design layout and gives typed references to its fourteen
 * child views, so callers need no lookups of their own. Either inflate overload builds the tree
 * from R.layout.fragment_design and passes it to bind. bind looks up each required id in a fixed
 * order and calls the private constructor only if all are found. A missing id stops binding with a
 * NullPointerException naming that id, so an instance exists only when every field holds a view.
 */
package com.evrezo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrezo.R;

public final class FragmentDesignBinding implements ViewBinding {
  /**
   * Root of the inflated tree, reachable only through getRoot; bind fills it by casting the passed
   * view to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnPickImage;

  @NonNull
  public final TextView btnSave;

  @NonNull
  public final TextView designBackBtn;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final ImageView imagePreview;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView styleCartoon;

  @NonNull
  public final TextView styleNeon;

  @NonNull
  public final TextView styleOil;

  @NonNull
  public final LinearLayout styleRow1;

  @NonNull
  public final LinearLayout styleRow2;

  @NonNull
  public final TextView styleSketch;

  @NonNull
  public final TextView styleVintage;

  @NonNull
  public final TextView styleWatercolor;

  private FragmentDesignBinding(@NonNull LinearLayout rootView, @NonNull TextView btnPickImage,
      @NonNull TextView btnSave, @NonNull TextView designBackBtn, @NonNull TextView hintText,
      @NonNull ImageView imagePreview, @NonNull ProgressBar progressBar,
      @NonNull TextView styleCartoon, @NonNull TextView styleNeon, @NonNull TextView styleOil,
      @NonNull LinearLayout styleRow1, @NonNull LinearLayout styleRow2,
      @NonNull TextView styleSketch, @NonNull TextView styleVintage,
      @NonNull TextView styleWatercolor) {
    this.rootView = rootView;
    this.btnPickImage = btnPickImage;
    this.btnSave = btnSave;
    this.designBackBtn = designBackBtn;
    this.hintText = hintText;
    this.imagePreview = imagePreview;
    this.progressBar = progressBar;
    this.styleCartoon = styleCartoon;
    this.styleNeon = styleNeon;
    this.styleOil = styleOil;
    this.styleRow1 = styleRow1;
    this.styleRow2 = styleRow2;
    this.styleSketch = styleSketch;
    this.styleVintage = styleVintage;
    this.styleWatercolor = styleWatercolor;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDesignBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false builds the tree detached, with no container to
    // supply layout parameters for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDesignBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value as the inflated layout root rather than parent, which
    // LayoutInflater returns when it attaches; the parent is still passed so layout parameters can
    // be built for the root.
    View root = inflater.inflate(R.layout.fragment_design, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDesignBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is set before each lookup, so when a break leaves the block it still holds the id of
      // the view that was not found.
      id = R.id.btnPickImage;
      // The generic lookup's result is cast to the declared type on assignment, so a view with
      // this id but another class throws ClassCastException instead of giving null.
      TextView btnPickImage = ViewBindings.findChildViewById(rootView, id);
      if (btnPickImage == null) {
        break missingId;
      }

      id = R.id.btnSave;
      TextView btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.designBackBtn;
      TextView designBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (designBackBtn == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.imagePreview;
      ImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.styleCartoon;
      TextView styleCartoon = ViewBindings.findChildViewById(rootView, id);
      if (styleCartoon == null) {
        break missingId;
      }

      id = R.id.styleNeon;
      TextView styleNeon = ViewBindings.findChildViewById(rootView, id);
      if (styleNeon == null) {
        break missingId;
      }

      id = R.id.styleOil;
      TextView styleOil = ViewBindings.findChildViewById(rootView, id);
      if (styleOil == null) {
        break missingId;
      }

      id = R.id.styleRow1;
      LinearLayout styleRow1 = ViewBindings.findChildViewById(rootView, id);
      if (styleRow1 == null) {
        break missingId;
      }

      id = R.id.styleRow2;
      LinearLayout styleRow2 = ViewBindings.findChildViewById(rootView, id);
      if (styleRow2 == null) {
        break missingId;
      }

      id = R.id.styleSketch;
      TextView styleSketch = ViewBindings.findChildViewById(rootView, id);
      if (styleSketch == null) {
        break missingId;
      }

      id = R.id.styleVintage;
      TextView styleVintage = ViewBindings.findChildViewById(rootView, id);
      if (styleVintage == null) {
        break missingId;
      }

      id = R.id.styleWatercolor;
      TextView styleWatercolor = ViewBindings.findChildViewById(rootView, id);
      if (styleWatercolor == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed; the cast throws ClassCastException if
      // rootView is not a LinearLayout.
      return new FragmentDesignBinding((LinearLayout) rootView, btnPickImage, btnSave,
          designBackBtn, hintText, imagePreview, progressBar, styleCartoon, styleNeon, styleOil,
          styleRow1, styleRow2, styleSketch, styleVintage, styleWatercolor);
    }
    // For example, if the first three views are found but hintText is not, id equals R.id.hintText
    // here and the message ends with that id's resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
