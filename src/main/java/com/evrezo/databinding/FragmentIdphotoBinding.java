/*
 * Gives typed access to the thirteen child views of the fragment_idphoto layout under a
 * LinearLayout root. These mix TextViews with two Switch widgets, a Spinner, an ImageView and a
 * ProgressBar. The two inflate overloads create the tree from R.layout.fragment_idphoto and pass
 * it to bind. bind looks up each id in declaration order, stops at the first one it cannot find,
 * and throws a NullPointerException carrying that id's resource name. Only a full set of views
 * reaches the private constructor, so every public field is filled.
 */
package com.evrezo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrezo.R;

public final class FragmentIdphotoBinding implements ViewBinding {
  /**
   * Kept private; getRoot returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView idphotoBackBtn;

  /**
   * Switch rather than TextView; bind requires the view under R.id.idphotoBeautyToggle to be a
   * Switch.
   */
  @NonNull
  public final Switch idphotoBeautyToggle;

  @NonNull
  public final Switch idphotoCloudToggle;

  @NonNull
  public final TextView idphotoColorBlue;

  @NonNull
  public final TextView idphotoColorRed;

  @NonNull
  public final TextView idphotoColorWhite;

  @NonNull
  public final ImageView idphotoImage;

  @NonNull
  public final TextView idphotoPickBtn;

  @NonNull
  public final TextView idphotoPrintBtn;

  @NonNull
  public final ProgressBar idphotoProgress;

  @NonNull
  public final TextView idphotoSaveBtn;

  /**
   * The Spinner for R.id.idphotoSizeSpinner; as with the other fields, a view of another class
   * under that id fails bind with ClassCastException.
   */
  @NonNull
  public final Spinner idphotoSizeSpinner;

  @NonNull
  public final TextView idphotoStatus;

  private FragmentIdphotoBinding(@NonNull LinearLayout rootView, @NonNull TextView idphotoBackBtn,
      @NonNull Switch idphotoBeautyToggle, @NonNull Switch idphotoCloudToggle,
      @NonNull TextView idphotoColorBlue, @NonNull TextView idphotoColorRed,
      @NonNull TextView idphotoColorWhite, @NonNull ImageView idphotoImage,
      @NonNull TextView idphotoPickBtn, @NonNull TextView idphotoPrintBtn,
      @NonNull ProgressBar idphotoProgress, @NonNull TextView idphotoSaveBtn,
      @NonNull Spinner idphotoSizeSpinner, @NonNull TextView idphotoStatus) {
    this.rootView = rootView;
    this.idphotoBackBtn = idphotoBackBtn;
    this.idphotoBeautyToggle = idphotoBeautyToggle;
    this.idphotoCloudToggle = idphotoCloudToggle;
    this.idphotoColorBlue = idphotoColorBlue;
    this.idphotoColorRed = idphotoColorRed;
    this.idphotoColorWhite = idphotoColorWhite;
    this.idphotoImage = idphotoImage;
    this.idphotoPickBtn = idphotoPickBtn;
    this.idphotoPrintBtn = idphotoPrintBtn;
    this.idphotoProgress = idphotoProgress;
    this.idphotoSaveBtn = idphotoSaveBtn;
    this.idphotoSizeSpinner = idphotoSizeSpinner;
    this.idphotoStatus = idphotoStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIdphotoBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree: with no parent, the root's layout parameters are not generated from
    // a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIdphotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater: with false the result is the layout root, which
    // bind needs, whereas true would return parent.
    View root = inflater.inflate(R.layout.fragment_idphoto, parent, false);
    if (attachToParent) {
      // parent must be non-null on this path, or addView throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIdphotoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets each failed check jump straight to the error code below with one
    // break, without nesting thirteen ifs.
    missingId: {
      id = R.id.idphotoBackBtn;
      TextView idphotoBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (idphotoBackBtn == null) {
        break missingId;
      }

      id = R.id.idphotoBeautyToggle;
      // The lookup's type parameter is inferred from the Switch variable, so the assignment casts
      // the result.
      Switch idphotoBeautyToggle = ViewBindings.findChildViewById(rootView, id);
      if (idphotoBeautyToggle == null) {
        break missingId;
      }

      id = R.id.idphotoCloudToggle;
      Switch idphotoCloudToggle = ViewBindings.findChildViewById(rootView, id);
      if (idphotoCloudToggle == null) {
        break missingId;
      }

      id = R.id.idphotoColorBlue;
      TextView idphotoColorBlue = ViewBindings.findChildViewById(rootView, id);
      if (idphotoColorBlue == null) {
        break missingId;
      }

      id = R.id.idphotoColorRed;
      TextView idphotoColorRed = ViewBindings.findChildViewById(rootView, id);
      if (idphotoColorRed == null) {
        break missingId;
      }

      id = R.id.idphotoColorWhite;
      TextView idphotoColorWhite = ViewBindings.findChildViewById(rootView, id);
      if (idphotoColorWhite == null) {
        break missingId;
      }

      id = R.id.idphotoImage;
      ImageView idphotoImage = ViewBindings.findChildViewById(rootView, id);
      if (idphotoImage == null) {
        break missingId;
      }

      id = R.id.idphotoPickBtn;
      TextView idphotoPickBtn = ViewBindings.findChildViewById(rootView, id);
      if (idphotoPickBtn == null) {
        break missingId;
      }

      id = R.id.idphotoPrintBtn;
      TextView idphotoPrintBtn = ViewBindings.findChildViewById(rootView, id);
      if (idphotoPrintBtn == null) {
        break missingId;
      }

      id = R.id.idphotoProgress;
      ProgressBar idphotoProgress = ViewBindings.findChildViewById(rootView, id);
      if (idphotoProgress == null) {
        break missingId;
      }

      id = R.id.idphotoSaveBtn;
      TextView idphotoSaveBtn = ViewBindings.findChildViewById(rootView, id);
      if (idphotoSaveBtn == null) {
        break missingId;
      }

      id = R.id.idphotoSizeSpinner;
      Spinner idphotoSizeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (idphotoSizeSpinner == null) {
        break missingId;
      }

      id = R.id.idphotoStatus;
      TextView idphotoStatus = ViewBindings.findChildViewById(rootView, id);
      if (idphotoStatus == null) {
        break missingId;
      }

      // Only reached if none of the thirteen lookups broke out; rootView itself must be a
      // LinearLayout for the cast to pass.
      return new FragmentIdphotoBinding((LinearLayout) rootView, idphotoBackBtn,
          idphotoBeautyToggle, idphotoCloudToggle, idphotoColorBlue, idphotoColorRed,
          idphotoColorWhite, idphotoImage, idphotoPickBtn, idphotoPrintBtn, idphotoProgress,
          idphotoSaveBtn, idphotoSizeSpinner, idphotoStatus);
    }
    // Example: if idphotoImage is missing, the six ids before it were found, id still equals
    // R.id.idphotoImage, and the resource name of that id ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
