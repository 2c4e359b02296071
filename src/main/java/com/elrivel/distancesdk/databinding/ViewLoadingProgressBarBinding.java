/*
 * Wraps the loading-progress layout, whose root is a FrameLayout, and holds typed references to
 * its progress bar and to the root itself. Both inflate overloads inflate the layout without
 * attaching it, add it to the parent if asked, and then pass the root to bind. bind looks up the
 * progress bar by ID and throws a NullPointerException naming the missing ID if it is absent.
 */
package com.elrivel.distancesdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrivel.distancesdk.R;

public final class ViewLoadingProgressBarBinding implements ViewBinding {
  
  private final FrameLayout rootView;

  
  public final ProgressBar progressBarLoadingProgressBar;

  
  public final FrameLayout viewProgress;

  private ViewLoadingProgressBarBinding(FrameLayout rootView,
      ProgressBar progressBarLoadingProgressBar, FrameLayout viewProgress) {
    this.rootView = rootView;
    this.progressBarLoadingProgressBar = progressBarLoadingProgressBar;
    this.viewProgress = viewProgress;
  }

  @Override
  
  public FrameLayout getRoot() {
    return rootView;
  }

  
  public static ViewLoadingProgressBarBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  
  public static ViewLoadingProgressBarBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing false to the inflater returns the layout's own root rather than the parent, so bind
    // receives the FrameLayout; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.view_loading_progress_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  
  public static ViewLoadingProgressBarBinding bind(View rootView) {
    int id;
    // The labeled block lets a failed lookup break out to the shared error path below, with id
    // still holding the ID that was not found.
    missingId: {
      id = R.id.progressBarLoadingProgressBar;
      ProgressBar progressBarLoadingProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLoadingProgressBar == null) {
        break missingId;
      }

      // viewProgress is the root view itself, so this cast requires the layout's root to be a
      // FrameLayout; any other root type throws ClassCastException.
      FrameLayout viewProgress = (FrameLayout) rootView;

      return new ViewLoadingProgressBarBinding((FrameLayout) rootView,
          progressBarLoadingProgressBar, viewProgress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
