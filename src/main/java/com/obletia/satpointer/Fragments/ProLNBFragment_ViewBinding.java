/*
 * Sets ProLNBFragment's mCompass from the source view and the compassLNB id; unbind nulls both the
 * fragment reference and the field, and throws IllegalStateException on a repeated call.
 */
package com.obletia.satpointer.Fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obletia.satpointer.R;
import com.obletia.satpointer.Widgets.Cpv.CompassViewLNB;

public class ProLNBFragment_ViewBinding implements Unbinder {
  private ProLNBFragment target;

  public ProLNBFragment_ViewBinding(ProLNBFragment target, View source) {
    this.target = target;

    target.mCompass = Utils.a(source, R.id.compassLNB, "field 'mCompass'", CompassViewLNB.class);
  }

  @Override
  public void unbind() {
    ProLNBFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so the null check above catches every later unbind call.
    this.target = null;

    target.mCompass = null;
  }
}
