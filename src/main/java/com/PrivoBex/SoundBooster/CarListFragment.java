/*
 * Shows one level of a car-name hierarchy kept in a map from a space-joined path of names to the
 * list of names one level below it. The top level uses UpdateManager's brand key. Tapping a row
 * either opens a deeper CarListFragment with the path extended, or, when the joined key has no
 * entry, records the final name and shows a prepare progress HUD. Once that HUD is showing with
 * four names collected, hudListener calls saveCar. saveCar then either stores the car offline or
 * checks remote versions and starts an update. onCreate must read the arguments before
 * onCreateView builds carName from tempNames.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class CarListFragment extends Fragment {
	/**
	 * Path of names chosen so far. At the top level it holds only the brand key, which the first
	 * deeper level replaces, so joining it gives this level's map key.
	 */
	private ArrayList<String> tempNames;
	/**
	 * Car hierarchy shared by every level. It comes from the arguments, or from UpdateManager when
	 * it lacks the brand entry.
	 */
	private HashMap<String, ArrayList> carMap;
	
	private View rootView;
	private ItemListAdapter carAdapter;
	private View loadingView;
	private TextView sectionTitle;
	
	/**
	 * Map key for this level: tempNames joined with single spaces, set in onCreateView.
	 */
	private String carName;
	private boolean presentedView;
	
	// Delegations
	private ItemListAdapter.ItemListener adapterListener = new ItemListAdapter.ItemListener() {
		@Override
		public void onItemBound(ItemListAdapter.ItemViewHolder holder, int position) {
			// Reads the row text straight from the map entry of this level, so positions follow
			// the stored list order.
			holder.labelTitle.setText(String.valueOf(carMap.get(carName).get(position)));
		}
		
		@Override
		public void onItemMoved(int fromPosition, int toPosition) {
		}
		
		@Override
		public void onItemDeleteClicked(ItemListAdapter.ItemViewHolder holder, int position) {
		}
		
		@Override
		public boolean onEditModeChanged(boolean startEditing, boolean animated) {
			return false;
		}
		
		@Override
		public void onItemClicked(ItemListAdapter.ItemViewHolder holder, int position) {
			String name = String.valueOf(carMap.get(carName).get(position));
			String newName;
			
			// Build new hash key
			if (carName.equals(UpdateManager.getInstance().getBrandKey())) {
				newName = name;
				
			} else {
				newName = carName + " " + name;
			}
			
			// check if last key
			if (carMap.get(newName) != null) {
				// open new list fragment and build hash key
				ArrayList<String> tempNamesNext = new ArrayList<>(tempNames);
				if (carName.equals(UpdateManager.getInstance().getBrandKey())) {
					// Replaces the brand key instead of appending, so the path ["brand"] becomes
					// ["X"], matching newName "X".
					tempNamesNext.set(0, name);
					
				} else {
					tempNamesNext.add(name);
				}
				
				AppDelegate.switchFragment(newInstance(presentedView, carMap, tempNamesNext), AppDelegate.AnimationType.animationTypeLeftRight, true, null);
				
			} else {
				// place name in array at index depending on hierarchy ( tempName.size = Level )
				if (tempNames.size() >= 4) {
					tempNames.remove(tempNames.size() - 1);
				}
				
				tempNames.add(name);
				
				// show the prepare status; hudListener saves the car once it is shown
				ProgressHelper.configureProgressHud(hudListener);
				// The listener matches on this exact text, so it must be the same string resource
				// the listener compares against.
				ProgressHelper.showProgressStatus(AppDelegate.getCurrentActivity().getResources().getString(R.string.HUDPrepareStatus));
			}
		}
	};
	
	/**
	 * Registered through ProgressHelper.configureProgressHud when a leaf is tapped; its body only
	 * acts while this fragment is on top and the prepare text is showing.
	 */
	private com.bigkoo.svprogresshud.b.a hudListener = new com.bigkoo.svprogresshud.b.a() {
		@Override
		public void a(com.bigkoo.svprogresshud.b svProgressHUD) {
			if (!(AppDelegate.getCurrentFragment() instanceof CarListFragment)) {
				return;
			}
			
			if (ProgressHelper.getProgressText().equals(getResources().getString(R.string.HUDPrepareStatus))) {
				// Saves only with a full four-name path. It then clears the registered listener so
				// the same HUD does not trigger another save.
				if (tempNames.size() == 4) {
					saveCar();
					ProgressHelper.configureProgressHud(null);
				}
			}
		}
	};
	
	// Construction
	public static CarListFragment newInstance(boolean presentedView, HashMap<String, ArrayList> carMap, ArrayList<String> tempNames) {
		// Stores the flag, the shared map and the path list in the arguments bundle; onCreate
		// reads them back under the same keys.
		CarListFragment frag = new CarListFragment();
		Bundle args = new Bundle();
		args.putBoolean("presentedView", presentedView);
		args.putSerializable("hashMap", carMap);
		args.putSerializable("tempName", tempNames);
		frag.setArguments(args);
		
		return frag;
	}
	
	// Control
	private void setLoadingVisible(boolean visible) {
		loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	private void loadCarList() {
		// Without a network, waits 200 ms, shows the internet error and goes back, so this screen
		// is left right after it opens.
		if (!PreferencesHelper.isNetworkAvailable()) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ProgressHelper.showProgressMessage(AppDelegate.getCurrentActivity().getResources().getString(R.string.HUDErrorInternet));
					AppDelegate.handleBack();
				}
			}, 200);
			
		} else {
			UpdateManager.getInstance().loadLatestCarList(new UpdateManager.DictionaryCallback() {
				@Override
				public void onDictionaryLoaded(HashMap<String, ArrayList> raw) {
					// The loaded map replaces carMap. requireNonNull below throws if it has no
					// entry for this level's key.
					carMap = new HashMap<>(raw);
					// Adapter and view changes are posted to the UI thread because the callback's
					// thread is not known here.
					AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
						public void run() {
							carAdapter.setItemCount(Objects.requireNonNull(carMap.get(carName)).size());
							setLoadingVisible(false);
						}
					});
				}
			});
		}
	}
	
	private void setupAdapter() {
		// Used only for its size; with no map yet the adapter starts at zero rows until
		// loadCarList sets the count.
		ArrayList items = new ArrayList<>();
		if (hasCarList()) {
			items.addAll(carMap.get(carName));
		}
		
		carAdapter = new ItemListAdapter(rootView, items.size(), 0, adapterListener);
		sectionTitle.setText(carName);
		carAdapter.setListener(adapterListener);
	}
	
	/**
	 * True only when a map is present and holds the top-level brand entry, which is taken as the
	 * whole hierarchy being available.
	 */
	private boolean hasCarList() {
		if (carMap == null) {
			return false;
		}
		return carMap.get(UpdateManager.getInstance().getBrandKey()) != null;
	}
	
	private void saveCar() {
		ProgressHelper.logInfo("new Car Name: " + TextUtils.join(" ", tempNames));
		
		BoosterManager.ConnectionState state = BoosterManager.getConnectionState();
		// A ready booster takes the car offline; no update is started on this path.
		if (state == BoosterManager.ConnectionState.boosterConnectionStateReady) {
			BoosterManager.saveOfflineCars(tempNames);
			showConfirmDialog();
			return;
		}
		
		String saveError = UpdateManager.getInstance().getErrorMessageOrLog(UpdateManager.soundBoosterUpdateUrlKey, true);
		// A non-null message means the update cannot go ahead, so saving stops here.
		if (saveError != null) {
			return;
		}
		
		if (tempNames.size() == 4) {
			// Always includes the car list key; the booster and module keys are added only when
			// their version checks return a version.
			final ArrayList<String> updateKeys = new ArrayList<>();
			updateKeys.add(UpdateManager.carListUpdateUrlKey);
			
			UpdateManager.getInstance().checkUpdateAvailable(UpdateManager.soundBoosterUpdateUrlKey, new UpdateManager.VersionCallback() {
				@Override
				public void onVersionChecked(String remoteVersion) {
					if (remoteVersion != null) {
						updateKeys.add(UpdateManager.soundBoosterUpdateUrlKey);
					}
					
					// Nested inside the first callback so both checks finish before startUpdate
					// runs with the full key list.
					UpdateManager.getInstance().checkUpdateAvailable(UpdateManager.soundModuleUpdateUrlKey, new UpdateManager.VersionCallback() {
						@Override
						public void onVersionChecked(String remoteVersion) {
							if (remoteVersion != null) {
								updateKeys.add(UpdateManager.soundModuleUpdateUrlKey);
							}
							UpdateManager.getInstance().startUpdate(updateKeys, tempNames);
							// The HUD stays up when sound selection is still needed, leaving it to
							// that next step.
							if (!UpdateManager.getInstance().isSoundSelectionNeeded()) {
								ProgressHelper.dismissProgress();
							}
						}
					});
				}
			});
			
		} else {
			ProgressHelper.logInfo("Error! carData is null");
		}
	}
	
	private void showConfirmDialog() {
		// Posted to the UI thread because saveCar may be reached from a progress callback.
		AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
				builder.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.alert_header_confirmation))
						.setMessage(AppDelegate.getAppContext().getResources().getString(R.string.programming_completed_offline_car))
						.setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (presentedView) {
									AppDelegate.popToRootFragment();
									
								} else {
									AppDelegate.popToRootFragment();
								}
							}
						});
				AppDelegate.showDialog(builder);
			}
		});
	}
	
	private void bindViews() {
		loadingView = rootView.findViewById(R.id.car_list_loading_view);
		sectionTitle = rootView.findViewById(R.id.car_list_label_section_title);
	}
	
	// Lifecycle
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.car_list, container, false);
		
		AppDelegate.setupToolbar(rootView, null, true);
		
		bindViews();
		
		// build empty list
		if (tempNames == null) {
			// With no path passed in, this is the top level and starts from the brand key alone.
			tempNames = new ArrayList<>();
			tempNames.add(UpdateManager.getInstance().getBrandKey());
		}
		
		// build car name
		carName = TextUtils.join(" ", tempNames);
		
		// construct
		setupAdapter();
		
		// start loading list if not already loaded
		if (!hasCarList()) {
			setLoadingVisible(true);
			loadCarList();
		}
		
		return rootView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			presentedView = getArguments().getBoolean("presentedView");
			carMap = (HashMap) getArguments().getSerializable("hashMap");
			// The unchecked casts rely on newInstance having stored a HashMap and an ArrayList
			// under these keys.
			tempNames = (ArrayList) getArguments().getSerializable("tempName");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-attaches the row listener each time the fragment comes back to the front.
		carAdapter.setListener(adapterListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
