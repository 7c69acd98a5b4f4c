/*
 * Sets ProInclinationFragment's mProInclinationRLV from the source view and the rulerView id.
 * unbind drops the fragment reference, nulls the field, and throws IllegalStateException if it has
 * already been called.
 */
package com.obletia.satpointer.Fragments;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obletia.satpointer.R;
import com.obletia.satpointer.Widgets.Rlv.ProInclinationRLV;

public class ProInclinationFragment_ViewBinding implements Unbinder {
  private ProInclinationFragment target;

  public ProInclinationFragment_ViewBinding(ProInclinationFragment target, View source) {
    this.target = target;

    target.mProInclinationRLV = Utils.a(source, R.id.rulerView, "field 'mProInclinationRLV'", ProInclinationRLV.class);
  }

  @Override
  public void unbind() {
    ProInclinationFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulled so the fragment no longer holds the ruler view once it is unbound.
    target.mProInclinationRLV = null;
  }
}
