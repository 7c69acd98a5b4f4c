/*
 * Shows the satellites stored in Realm in two lists, all satellites and favorites, switched by a
 * segmented control, with a search box, a horizon filter toggle and a dialog for adding a custom
 * satellite. Most setup (Firestore, preferences, Realm, the ad and both adapters) runs in a
 * Handler callback 500 ms after the view is created, so settings, realm and adapter stay null
 * until then. While the search box holds text it drives adapter's filter and locks the toggle and
 * add buttons. The add dialog shares three validity flags with InputValidationWatcher, which
 * enables the dialog's positive button only when all three are set.
 */
package com.obletia.satpointer.Fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.obletia.satpointer.Activities.InAppPurchaseActivity;
import com.obletia.satpointer.R;
import com.obletia.satpointer.Utils.AppPreferences;
import com.obletia.satpointer.Utils.AppState;
import com.obletia.satpointer.Adapters.FavoritesAdapter;
import com.obletia.satpointer.Adapters.SatelliteAdapter;
import com.obletia.satpointer.Models.Satellite;

import info.hoang8f.android.segmented.SegmentedGroup;

import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class SatelliteFragment extends Fragment {

	FirebaseFirestore firestore;
	/**
	 * Filled from the "version" field of the info/database Firestore document once that fetch
	 * succeeds.
	 */
	String remoteVersion;
	AppPreferences settings;

	@BindView (R.id.satellites_recycler)
	RecyclerView mRecyclerView;

	@BindView (R.id.favorites_satellites_recycler)
	RecyclerView mFavoritesRecyclerView;

	LinearLayoutManager recyclerLayoutManager;
	LinearLayoutManager favoritesLayoutManager;

	@BindView (R.id.satellite_add)
	ImageView mSatelliteAdd;

	@BindView (R.id.satellite_visibility)
	ImageView mItemVisibility;

	@BindView (R.id.segmented_group)
	SegmentedGroup mSegmentedGroup;

	@BindView (R.id.satellite_header)
	RelativeLayout mSatelliteHeader;

	@BindView (R.id.satellite_search)
	EditText mSearchView;

	@BindView (R.id.fragment_satellites_layout)
	RelativeLayout mLayoutContainer;

	@BindView (R.id.adView)
	AdView mAdView;

	@BindView (R.id.circular_progress)
	ProgressBar mCircularProgress;

	/**
	 * Replaced by a new instance on every refreshList call; the search watcher reads this field
	 * when it filters, so it always reaches the current adapter.
	 */
	SatelliteAdapter adapter;
	FavoritesAdapter favoritesAdapter;

	Spinner directionSpinner;
	EditText nameInput, positionInput, decimalInput;

	String selectedDirection;

	/**
	 * 0/1 flags for the name, position and decimal inputs; only decimalValid has an initializer,
	 * but int fields start at 0 anyway. A sum of 3 enables OK.
	 */
	int positionValid, nameValid, decimalValid = 0;

	/**
	 * Kept as a field so InputValidationWatcher can reach the dialog it validates.
	 */
	android.support.v7.app.AlertDialog dialog;

	Realm realm;
	RealmResults<Satellite> visibleSatellites;
	RealmResults<Satellite> favoriteSatellites;

	/**
	 * When true, the list query also passes "elevation" with 5f; mItemVisibility flips it.
	 */
	boolean showAboveHorizon = true;

	public static SatelliteFragment newInstance () {return new SatelliteFragment();}

	@Override
	public View onCreateView (final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_satellites, container, false);
		ButterKnife.bind(this, view);

		mCircularProgress.setVisibility(View.VISIBLE);

		// Delayed by 500 ms; until this runs there is no settings, realm, adapter or search
		// listener, which is why onResume checks adapter for null.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run () {

				FirebaseFirestoreSettings firestoreSettings = new FirebaseFirestoreSettings.Builder()
						.setPersistenceEnabled(false)
						.build();

				firestore = FirebaseFirestore.getInstance();
				firestore.setFirestoreSettings(firestoreSettings);
				settings = new AppPreferences(getActivity());

				mCircularProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FF1744"), android.graphics.PorterDuff.Mode.SRC_ATOP);

				realm = Realm.l();

				AdRequest adRequest = new AdRequest.Builder()
                        .build();

				mAdView.loadAd(adRequest);

				recyclerLayoutManager = new LinearLayoutManager(getActivity());
				favoritesLayoutManager = new LinearLayoutManager(getActivity());

				mRecyclerView.setLayoutManager(recyclerLayoutManager);
				mFavoritesRecyclerView.setLayoutManager(favoritesLayoutManager);

				// realm is assigned just above, and both refresh methods query it, so they must
				// come after it.
				refreshList();
				refreshFavorites();
				addSearchListener();

				final DocumentReference docRef = firestore.collection("info").document("database");
				docRef.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
					@Override
					public void onComplete (Task<DocumentSnapshot> task) {
						if(task.isSuccessful()) {
							DocumentSnapshot document = task.getResult();
							if(document != null) {
								remoteVersion = task.getResult().getData().get("version").toString();
								// the result of the version comparison is not used
								settings.getDatabaseVersion().equals(remoteVersion);
							}
						} else {
							Log.i("fireStone", "get failed with ", task.getException());
						}
					}
				});
			}
		}, 500);

		mSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged (RadioGroup group, final int checkedId) {
				// The search box appears only with the full list, because filtering reaches
				// adapter and never favoritesAdapter.
				switch (checkedId) {
					case R.id.all:
						mRecyclerView.setVisibility(View.VISIBLE);
						mFavoritesRecyclerView.setVisibility(View.GONE);
						mSearchView.setVisibility(View.VISIBLE);
						break;
					case R.id.favorites:
						mFavoritesRecyclerView.setVisibility(View.VISIBLE);
						mRecyclerView.setVisibility(View.GONE);
						mSearchView.setVisibility(View.GONE);
						break;
				}
			}
		});

		mItemVisibility.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// This fires only while the search box is empty, because afterTextChanged makes
				// the view unclickable whenever it holds text.
				showAboveHorizon = !showAboveHorizon;
				refreshList();
			}
		});

		mSatelliteAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				// settings is created by the delayed callback, so this click depends on that
				// callback having run; unpurchased users go to InAppPurchaseActivity instead of
				// the dialog.
				if(settings.isPurchased()) {
					showAddSatelliteDialog();
				} else {
					Intent purchase = new Intent(getActivity(), InAppPurchaseActivity.class);
					purchase.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(purchase);
				}
			}
		});

		return view;
	}

	void refreshList() {
		// Showing all: sorted by "longitude" ascending with no elevation condition, plus the
		// visibility-off icon. Otherwise the "elevation", 5f condition is added and the
		// visibility-on icon is shown.
		if(!showAboveHorizon) {
			visibleSatellites = realm.a(Satellite.class).b("longitude", Sort.ASCENDING);
			mItemVisibility.setBackgroundResource(R.drawable.ic_visibility_off);
		} else {
			visibleSatellites = realm.a(Satellite.class).a("elevation", 5f).b("longitude", Sort.ASCENDING);
			mItemVisibility.setBackgroundResource(R.drawable.ic_visibility_on);
		}

		// A fresh adapter is built on every call instead of updating the old one; this is also
		// where the initial progress spinner is hidden.
		adapter = new SatelliteAdapter(getActivity(), visibleSatellites);

		mRecyclerView.setAdapter(adapter);
		mCircularProgress.setVisibility(View.GONE);
	}

	void refreshFavorites() {
		// Favorites are queried on "isFavorite" true and ordered by "longitude"; this list is not
		// rebuilt when the horizon toggle changes.
		favoriteSatellites = realm.a(Satellite.class).a("isFavorite", true).a("longitude", Sort.ASCENDING);

		favoritesAdapter = new FavoritesAdapter(getActivity(), favoriteSatellites);
		mFavoritesRecyclerView.setAdapter(favoritesAdapter);
	}

	public void addSearchListener() {
		mSearchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged (final CharSequence text, int start, int before, int count) {
				// Posted to a main-thread Handler, so filtering runs after the current text-change
				// callbacks return; text is final so the runnable can capture it.
				new Handler().post(new Runnable() {
					@Override public void run () {
						adapter.getFilter().filter(text);
					}
				});
			}

			@Override
			public void afterTextChanged (Editable s) {
				// Non-empty text disables add and the horizon toggle and swaps each icon for its
				// disabled form, keeping the on/off variant; clearing the text restores both.
				if(!s.toString().isEmpty()) {
					if(!showAboveHorizon) {
						mItemVisibility.setBackgroundResource(R.drawable.ic_visibility_off_disabled);
					} else {
						mItemVisibility.setBackgroundResource(R.drawable.ic_visibility_on_disabled);
					}
					mSatelliteAdd.setBackgroundResource(R.drawable.ic_add_disabled);

					mSatelliteAdd.setClickable(false);
					mItemVisibility.setClickable(false);
				} else {

					if(!showAboveHorizon) {
						mItemVisibility.setBackgroundResource(R.drawable.ic_visibility_off);
					} else {
						mItemVisibility.setBackgroundResource(R.drawable.ic_visibility_on);
					}

					mSatelliteAdd.setBackgroundResource(R.drawable.ic_add);

					mSatelliteAdd.setClickable(true);
					mItemVisibility.setClickable(true);
				}
			}
		});
	}

	void showAddSatelliteDialog() {
		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogBuilder.a(getResources().getString(R.string.add_satellite));
		View view = inflater.inflate(R.layout.add_sat_view, null);
		dialogBuilder.b(view);

		// Options come from string resources; the OK handler compares only against the WEST
		// string, so any other selection counts as east.
		List<String> spinnerArray = new ArrayList<String>();
		spinnerArray.add(getResources().getString(R.string.EAST));
		spinnerArray.add(getResources().getString(R.string.WEST));

		directionSpinner = (Spinner)view.findViewById(R.id.spinner1);
		nameInput = (EditText)view.findViewById(R.id.satellite_name);
		positionInput = (EditText)view.findViewById(R.id.satellite_position);
		decimalInput = (EditText)view.findViewById(R.id.decimal_satellite_position);

		nameInput.addTextChangedListener(new InputValidationWatcher(nameInput));
		positionInput.addTextChangedListener(new InputValidationWatcher(positionInput));
		decimalInput.addTextChangedListener(new InputValidationWatcher(decimalInput));

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, spinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		directionSpinner.setAdapter(spinnerArrayAdapter);

		// selectedDirection stays null until the spinner reports a selection; as a fragment field
		// it keeps its value from one dialog to the next.
		directionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected (AdapterView<?> parentView, View selectedItemView, int position, long id) {
				selectedDirection = directionSpinner.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected (AdapterView<?> parentView) {

			}
		});

		dialogBuilder.a(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int whichButton) {

				// Whole and decimal parts are joined as text: "19" and "2" give 19.2, and "13" and
				// "05" give 13.05; validation makes sure neither part is empty.
				float precision = Float.parseFloat(positionInput.getText().toString() + "." + decimalInput.getText().toString());

				Satellite newSatellite;

				// West positions are stored as negative values: 19.2 West becomes -19.2, and that
				// signed value also feeds the three calculations below.
				if(selectedDirection.equalsIgnoreCase(getResources().getString(R.string.WEST))) {
					precision = -precision;
					newSatellite = new Satellite(nameInput.getText().toString(), precision);
				} else {
					newSatellite = new Satellite(nameInput.getText().toString(), precision);
				}

				// Elevation, azimuth and skew are computed from the saved latitude and longitude
				// before the satellite is handed to realm.
				newSatellite.calculateElevation(settings.getLatitude(), settings.getLongitude(), precision);
				newSatellite.calculateAzimuth(settings.getLatitude(), settings.getLongitude(), precision);
				newSatellite.calculateSkew(settings.getLatitude(), settings.getLongitude(), precision);

				realm.b();
				realm.a(newSatellite);
				realm.c();

				// Reset because the next dialog inflates fresh, empty inputs; OK and Cancel both
				// do this.
				nameValid = 0;
				positionValid = 0;
				decimalValid = 0;
			}
		});

		dialogBuilder.b(getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int whichButton) {
				dialog.cancel();
				nameValid = 0;
				positionValid = 0;
				decimalValid = 0;
			}
		});

		dialog = dialogBuilder.b();

		dialog.show();
		// Made non-cancelable after show, so only OK or Cancel close it and the flags are always
		// reset. The BUTTON_POSITIVE control starts disabled until the watchers report all three
		// inputs valid.
		dialog.setCancelable(false);
		dialog.a(dialog.BUTTON_POSITIVE).setEnabled(false);
	}

	// Enables the OK button only while name, position and decimal part are all valid
	private class InputValidationWatcher implements TextWatcher {

		/**
		 * Its id decides which of the three flags this watcher updates.
		 */
		private View watchedView;

		private InputValidationWatcher(View view) {
			watchedView = view;
		}

		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged (Editable s) {
			String text = s.toString();
			// Each case updates its own flag and then rechecks the sum of all three, because the
			// other fields' watchers may have set theirs.
			switch (watchedView.getId()) {
				case R.id.satellite_name:
					if(!text.isEmpty()) {
						nameValid = 1;
					} else nameValid = 0;

					if((nameValid + positionValid + decimalValid) == 3) {
						dialog.a(dialog.BUTTON_POSITIVE).setEnabled(true);
					} else dialog.a(dialog.BUTTON_POSITIVE).setEnabled(false);
					break;
				case R.id.satellite_position:
					if(!text.isEmpty()) {
						int position = Integer.parseInt(text);
						// The whole-degree part must be under 180: 179 passes and 180 fails.
						if(position < 180) {
							positionValid = 1;
						} else positionValid = 0;
					} else positionValid = 0;

					if((nameValid + positionValid + decimalValid) == 3) {
						dialog.a(dialog.BUTTON_POSITIVE).setEnabled(true);
					} else dialog.a(dialog.BUTTON_POSITIVE).setEnabled(false);
					break;
				case R.id.decimal_satellite_position:
					if(!text.isEmpty()) {
						decimalValid = 1;
					} else decimalValid = 0;

					if((nameValid + positionValid + decimalValid) == 3) {
						dialog.a(dialog.BUTTON_POSITIVE).setEnabled(true);
					} else dialog.a(dialog.BUTTON_POSITIVE).setEnabled(false);
					break;
			}

		}
	}

	@Override
	public void onResume () {
		super.onResume();

		// Refreshes only when AppState reports page 2 as current and the delayed setup has already
		// created adapter.
		if((AppState.getInstance().currentPage == 2) && (adapter != null)) adapter.refreshData();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
	}
}
