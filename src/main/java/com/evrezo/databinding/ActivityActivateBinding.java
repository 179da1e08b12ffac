/*
 * Binds the views of the activation layout to typed fields so callers can reach them without
 * repeated lookups. Either inflate overload creates the layout and hands the root to bind, which
 * looks up four required children in a fixed order and builds the object only if all are found;
 * otherwise it throws, naming the first id it could not find.
 */
package com.evrezo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evrezo.R;

public final class ActivityActivateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actActivateBtn;

  @NonNull
  public final EditText actCodeInput;

  @NonNull
  public final TextView actSkipBtn;

  @NonNull
  public final TextView actStatus;

  private ActivityActivateBinding(@NonNull LinearLayout rootView,
      @NonNull TextView actActivateBtn, @NonNull EditText actCodeInput,
      @NonNull TextView actSkipBtn, @NonNull TextView actStatus) {
    this.rootView = rootView;
    this.actActivateBtn = actActivateBtn;
    this.actCodeInput = actCodeInput;
    this.actSkipBtn = actSkipBtn;
    this.actStatus = actStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActivateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActivateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding the root afterwards keeps the returned view
    // as the layout's own root rather than the parent; when attachToParent is true, parent must be
    // non-null or addView fails.
    View root = inflater.inflate(R.layout.activity_activate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActivateBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its id before searching, so breaking out leaves id set to the first
    // missing view; for example, if actCodeInput is absent, the message names that entry even
    // though actActivateBtn was found.
    missingId: {
      id = R.id.actActivateBtn;
      TextView actActivateBtn = ViewBindings.findChildViewById(rootView, id);
      if (actActivateBtn == null) {
        break missingId;
      }

      id = R.id.actCodeInput;
      EditText actCodeInput = ViewBindings.findChildViewById(rootView, id);
      if (actCodeInput == null) {
        break missingId;
      }

      id = R.id.actSkipBtn;
      TextView actSkipBtn = ViewBindings.findChildViewById(rootView, id);
      if (actSkipBtn == null) {
        break missingId;
      }

      id = R.id.actStatus;
      TextView actStatus = ViewBindings.findChildViewById(rootView, id);
      if (actStatus == null) {
        break missingId;
      }

      return new ActivityActivateBinding((LinearLayout) rootView, actActivateBtn, actCodeInput,
          actSkipBtn, actStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
