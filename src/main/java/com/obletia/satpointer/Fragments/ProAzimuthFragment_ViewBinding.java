/*
 * Sets ProAzimuthFragment's mCompass from the source view and the compass id, and unbind clears it
 * again; a second unbind throws IllegalStateException because target is already null.
 */
package com.obletia.satpointer.Fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obletia.satpointer.R;
import com.obletia.satpointer.Widgets.Cpv.CompassView;

public class ProAzimuthFragment_ViewBinding implements Unbinder {
  private ProAzimuthFragment target;

  public ProAzimuthFragment_ViewBinding(ProAzimuthFragment target, View source) {
    this.target = target;

    target.mCompass = Utils.a(source, R.id.compass, "field 'mCompass'", CompassView.class);
  }

  @Override
  public void unbind() {
    ProAzimuthFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropped before the field is cleared, so the binder keeps no reference to the fragment after
    // unbinding.
    this.target = null;

    target.mCompass = null;
  }
}
