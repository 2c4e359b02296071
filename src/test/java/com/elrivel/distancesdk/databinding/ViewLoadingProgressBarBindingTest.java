/*
 * Checks the generated binding for the loading layout under Robolectric. Inflating gives a root
 * that is itself viewProgress, with the progress bar as its direct child. Binding a view that
 * lacks the bar fails with the missing id's full name.
 */
package com.elrivel.distancesdk.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.elrivel.distancesdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewLoadingProgressBarBindingTest {

  @Test
  public void inflateGivesTheProgressBarInsideViewProgress() {
    ViewLoadingProgressBarBinding binding =
        ViewLoadingProgressBarBinding.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()));
    // Root and viewProgress are the same object, so the layout's top view carries the viewProgress
    // id.
    assertSame(binding.getRoot(), binding.viewProgress);
    assertEquals(R.id.viewProgress, binding.viewProgress.getId());
    assertSame(binding.viewProgress, binding.progressBarLoadingProgressBar.getParent());
    assertEquals(R.id.progressBarLoadingProgressBar, binding.progressBarLoadingProgressBar.getId());
  }

  @Test
  public void bindNamesTheMissingProgressBar() {
    FrameLayout empty = new FrameLayout(RuntimeEnvironment.getApplication());
    // bind looks the bar up by id inside the given view. The empty FrameLayout has none, so it
    // throws instead of returning a binding with a null field.
    NullPointerException missing = assertThrows(NullPointerException.class, () -> ViewLoadingProgressBarBinding.bind(empty));
    // The id's name carries the app's package, not the SDK's.
    assertEquals("Missing required view with ID: th.co.garvanor.touchpoint:id/progressBarLoadingProgressBar", missing.getMessage());
  }
}
