/*
 * Assigns the ten view fields that SatelliteFragment uses, each from the source view and that
 * field's layout id, and clears them again on unbind. The fragment's delayed setup and its
 * listeners read these fields, so they must be bound before that code runs. unbind first nulls the
 * fragment reference, so a repeated call throws IllegalStateException, and then sets every field
 * back to null so the fragment no longer holds its views.
 */
package com.obletia.satpointer.Fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.ads.AdView;
import com.obletia.satpointer.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class SatelliteFragment_ViewBinding implements Unbinder {
  private SatelliteFragment target;

  public SatelliteFragment_ViewBinding(SatelliteFragment target, View source) {
    this.target = target;

    // Order here has no effect; each assignment depends only on its own id.
    target.mSegmentedGroup = Utils.a(source, R.id.segmented_group, "field 'mSegmentedGroup'", SegmentedGroup.class);
    target.mRecyclerView = Utils.a(source, R.id.satellites_recycler, "field 'mRecyclerView'", RecyclerView.class);
    target.mItemVisibility = Utils.a(source, R.id.satellite_visibility, "field 'mItemVisibility'", ImageView.class);
    target.mSatelliteAdd = Utils.a(source, R.id.satellite_add, "field 'mSatelliteAdd'", ImageView.class);
    target.mFavoritesRecyclerView = Utils.a(source, R.id.favorites_satellites_recycler, "field 'mFavoritesRecyclerView'", RecyclerView.class);
    target.mSearchView = Utils.a(source, R.id.satellite_search, "field 'mSearchView'", EditText.class);
    target.mLayoutContainer = Utils.a(source, R.id.fragment_satellites_layout, "field 'mLayoutContainer'", RelativeLayout.class);
    target.mAdView = Utils.a(source, R.id.adView, "field 'mAdView'", AdView.class);
    target.mCircularProgress = Utils.a(source, R.id.circular_progress, "field 'mCircularProgress'", ProgressBar.class);
    target.mSatelliteHeader = Utils.a(source, R.id.satellite_header, "field 'mSatelliteHeader'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    SatelliteFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is nulled here, so a view added to one list must be added
    // to the other.
    target.mSegmentedGroup = null;
    target.mRecyclerView = null;
    target.mItemVisibility = null;
    target.mSatelliteAdd = null;
    target.mFavoritesRecyclerView = null;
    target.mSearchView = null;
    target.mLayoutContainer = null;
    target.mAdView = null;
    target.mCircularProgress = null;
    target.mSatelliteHeader = null;
  }
}
