/*
 * Holds typed references to the eleven required views of the fragment_ailab layout beneath a
 * LinearLayout root. Callers either inflate the layout, optionally adding it to a parent, or bind
 * an existing view; both paths end in bind, which checks the views one at a time in alphabetical
 * field order and constructs the binding only when none is missing. A missing view ends the search
 * immediately and turns into a NullPointerException that names its resource, so later views are
 * never looked up.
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

public final class FragmentAilabBinding implements ViewBinding {
  /**
   * The root is kept private and exposed through getRoot, which returns it as a LinearLayout
   * rather than a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ailabBackBtn;

  @NonNull
  public final TextView ailabBtnBeauty;

  @NonNull
  public final TextView ailabBtnFilter;

  @NonNull
  public final TextView ailabBtnTemplate;

  @NonNull
  public final LinearLayout ailabControlPanel;

  @NonNull
  public final TextView ailabModeLabel;

  @NonNull
  public final TextView ailabPickBtn;

  @NonNull
  public final ProgressBar ailabProgress;

  @NonNull
  public final ImageView ailabResult;

  @NonNull
  public final TextView ailabSaveBtn;

  @NonNull
  public final TextView ailabStatus;

  /**
   * Private, so instances come only from bind after every lookup has succeeded; that is what lets
   * each field carry NonNull.
   */
  private FragmentAilabBinding(@NonNull LinearLayout rootView, @NonNull TextView ailabBackBtn,
      @NonNull TextView ailabBtnBeauty, @NonNull TextView ailabBtnFilter,
      @NonNull TextView ailabBtnTemplate, @NonNull LinearLayout ailabControlPanel,
      @NonNull TextView ailabModeLabel, @NonNull TextView ailabPickBtn,
      @NonNull ProgressBar ailabProgress, @NonNull ImageView ailabResult,
      @NonNull TextView ailabSaveBtn, @NonNull TextView ailabStatus) {
    this.rootView = rootView;
    this.ailabBackBtn = ailabBackBtn;
    this.ailabBtnBeauty = ailabBtnBeauty;
    this.ailabBtnFilter = ailabBtnFilter;
    this.ailabBtnTemplate = ailabBtnTemplate;
    this.ailabControlPanel = ailabControlPanel;
    this.ailabModeLabel = ailabModeLabel;
    this.ailabPickBtn = ailabPickBtn;
    this.ailabProgress = ailabProgress;
    this.ailabResult = ailabResult;
    this.ailabSaveBtn = ailabSaveBtn;
    this.ailabStatus = ailabStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAilabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAilabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToParent forced to false so inflate returns the layout root
    // itself; attaching, when asked, happens separately on the next line and requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_ailab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAilabBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so its last value survives the break and can be named in
    // the exception.
    int id;
    missingId: {
      id = R.id.ailabBackBtn;
      TextView ailabBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (ailabBackBtn == null) {
        break missingId;
      }

      id = R.id.ailabBtnBeauty;
      TextView ailabBtnBeauty = ViewBindings.findChildViewById(rootView, id);
      if (ailabBtnBeauty == null) {
        break missingId;
      }

      id = R.id.ailabBtnFilter;
      TextView ailabBtnFilter = ViewBindings.findChildViewById(rootView, id);
      if (ailabBtnFilter == null) {
        break missingId;
      }

      id = R.id.ailabBtnTemplate;
      TextView ailabBtnTemplate = ViewBindings.findChildViewById(rootView, id);
      if (ailabBtnTemplate == null) {
        break missingId;
      }

      id = R.id.ailabControlPanel;
      LinearLayout ailabControlPanel = ViewBindings.findChildViewById(rootView, id);
      if (ailabControlPanel == null) {
        break missingId;
      }

      id = R.id.ailabModeLabel;
      TextView ailabModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (ailabModeLabel == null) {
        break missingId;
      }

      id = R.id.ailabPickBtn;
      TextView ailabPickBtn = ViewBindings.findChildViewById(rootView, id);
      if (ailabPickBtn == null) {
        break missingId;
      }

      id = R.id.ailabProgress;
      ProgressBar ailabProgress = ViewBindings.findChildViewById(rootView, id);
      if (ailabProgress == null) {
        break missingId;
      }

      id = R.id.ailabResult;
      ImageView ailabResult = ViewBindings.findChildViewById(rootView, id);
      if (ailabResult == null) {
        break missingId;
      }

      id = R.id.ailabSaveBtn;
      TextView ailabSaveBtn = ViewBindings.findChildViewById(rootView, id);
      if (ailabSaveBtn == null) {
        break missingId;
      }

      id = R.id.ailabStatus;
      TextView ailabStatus = ViewBindings.findChildViewById(rootView, id);
      if (ailabStatus == null) {
        break missingId;
      }

      // Reached only after all eleven lookups return non-null; the cast assumes the root is a
      // LinearLayout and throws ClassCastException otherwise.
      return new FragmentAilabBinding((LinearLayout) rootView, ailabBackBtn, ailabBtnBeauty,
          ailabBtnFilter, ailabBtnTemplate, ailabControlPanel, ailabModeLabel, ailabPickBtn,
          ailabProgress, ailabResult, ailabSaveBtn, ailabStatus);
    }
    // Converts the numeric id into its resource name for the message; for example, a layout
    // lacking only ailabStatus passes the ten earlier checks and reports ailabStatus here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
