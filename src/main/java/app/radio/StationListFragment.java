/*
 * Lists stations through a StationListAdapter, plays a tapped station, and offers a sorting mode
 * in which favorites are reordered by drag and drop. Dragging is on only when sortingActive and
 * dragAllowed are both true. updateDraggingState recomputes that, and setDraggingEnabled wires or
 * unwires the DragSortListView hooks, animates the finish button and tells MainActivity. Each drop
 * moves the favorite in LocalDataManager, reloads the adapter and saves the order. The adapter is
 * created lazily by obtainListAdapter, and a scroll to top requested before the fragment is added
 * waits for onResume.
 */
package app.radio;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.mobeta.android.dslv.DragSortListView;
import com.lorlalor.radyokulesi.AppUtils;
import com.lorlalor.radyokulesi.R;
import com.lorlalor.radyokulesi.activity.MainActivity;
import com.lorlalor.radyokulesi.manager.DataManager;
import com.lorlalor.radyokulesi.manager.LocalDataManager;
import com.lorlalor.radyokulesi.manager.MessageEvent;
import com.lorlalor.radyokulesi.manager.PlayingManager;
import com.lorlalor.radyokulesi.model.Station;

import com.github.florent37.viewanimator.AnimationBuilder;
import com.github.florent37.viewanimator.ViewAnimator;

import app.stations.StationListAdapter;

import com.mobeta.android.dslv.DragSortController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StationListFragment extends ListFragment {
	/**
	 * Set from outside through setDragAllowed, and combined with sortingActive to decide whether
	 * dragging is on.
	 */
	private boolean dragAllowed = false;
	private boolean sortingActive = false;
	/**
	 * Set by each drop that moves an item. It is cleared when sorting starts and after the saved
	 * toast when sorting ends.
	 */
	private boolean orderChanged = false;

	private Button finishSortingButton;
	private DragSortController dragSortController;
	protected StationListAdapter listAdapter;
	/**
	 * Set by scrollToTop while the fragment is not added, and consumed in onResume.
	 */
	private boolean pendingScrollToTop;

	private DragSortListView.DropListener dropListener = (from, to) -> onItemMoved(from, to);

	private DragSortListView.DragListener dragListener = new DragSortListView.DragListener() {

		@Override
		public void drag(int from, int to) {

		}
	};

	// * * * * * * * * * * * * * * * * *
	// DRAGGING
	// * * * * * * * * * * * * * * * * *

	private void setDraggingEnabled(boolean draggingEnable) {
		if (this.getView() != null) {
			DragSortListView lv = (DragSortListView) getListView();
			lv.setDragEnabled(draggingEnable);
			// All drag hooks are set or cleared together, so a disabled list keeps no controller,
			// touch listener, drop listener or drag listener.
			lv.setFloatViewManager(draggingEnable ? dragSortController : null);
			lv.setOnTouchListener(draggingEnable ? dragSortController : null);
			lv.setDropListener(draggingEnable ? dropListener : null);
			lv.setDragListener(draggingEnable ? dragListener : null);

			// This may create the adapter if none exists yet.
			obtainListAdapter(this.getActivity()).setDragAllowed(draggingEnable);

			// sort finish button animation
			float[] from = draggingEnable ? new float[]{200, 0} : new float[]{0, 200};
			// Enabling slides the button from translationY 200 to 0 while fading in, and shows it
			// when the animation starts. Disabling does the reverse and sets it GONE when the
			// animation stops.
			float[] alpha = draggingEnable ? new float[]{0, 1} : new float[]{1, 0};

			AnimationBuilder animator = ViewAnimator
					.animate(finishSortingButton);
			if (draggingEnable) {
				animator.onStart(this::showFinishButton).fadeIn();
			} else {
				animator.onStop(this::hideFinishButton).fadeOut();
			}

			animator.translationY(from[0], from[1])
					.duration(250).alpha(alpha[0], alpha[1])
					.start();
		} else {
			AppUtils.logVerbose("setDraggingEnabled called but the content view is not there yet. Not a problem, will update itself on onViewCreated.");
		}

		// Runs even when the view is missing, so MainActivity's sort icon follows the drag flag.
		this.notifyActivitySortState();
	}

	private void setSortingMode(boolean active) {
		// Entering sort mode needs at least two favorites: with one, a toast explains and
		// sortingActive stays unchanged. With no activity, the check and the tip are skipped and
		// the mode is entered anyway.
		if (active) {
			Context ctx = this.getActivity();
			if (ctx != null) {
				int numOfFavorites = LocalDataManager.getFavoriteIds(ctx).size();
				if (numOfFavorites < 2) {
					Toast.makeText(this.getActivity(), R.string.dialog_favorites_reorder_not_enough_stations, Toast.LENGTH_SHORT).show();
					return;
				}
				this.showSortingTip();
				orderChanged = false;
			}
		} else { // !active
			// Leaving shows the saved toast only if a drop actually moved something.
			if (orderChanged) {
				if (this.getActivity() != null)
					Toast.makeText(this.getActivity(), R.string.order_has_been_saved, Toast.LENGTH_SHORT).show();
				orderChanged = false;
			}
		}
		sortingActive = active;
		updateDraggingState();
	}

	private void notifyActivitySortState() {
		try {
			// A host other than MainActivity throws ClassCastException, which the catch logs. The
			// activity receives the drag-allowed flag, not the sorting flag.
			MainActivity activity = (MainActivity) this.getActivity();
			if (activity != null) {
				activity.updateSortIcon(null, isDragAllowed());
			}
		} catch (Exception e) {
			AppUtils.logError("Exception while trying to inform enclosing activity about the floating finish sorting button is pressed. " + e);
		}
	}

	private void onItemMoved(int from, int to) {
		// Dropping an item where it started changes nothing and leaves orderChanged untouched.
		if (from == to) {
			return;
		}

		FragmentActivity activity = getActivity();

		LocalDataManager.moveFavorite(activity, from, to);

		refreshAdapter();
		orderChanged = true;
		LocalDataManager.saveFavoriteOrder(activity);
	}

	private void onSortFinishClicked(View v) {
		setSortingMode(false);
	}

	private void showFinishButton() {
		finishSortingButton.setVisibility(View.VISIBLE);
	}

	private void hideFinishButton() {
		finishSortingButton.setVisibility(View.GONE);
	}

	public void scrollToStation(Station s) {
		// The station is looked up in PlayingManager's list; a negative index means it is absent,
		// and nothing scrolls.
		int index = s.findIndexInList(PlayingManager.getStationList());
		if (index >= 0) {
			// getListView throws when there is no content view yet. That and any other exception
			// are only logged.
			try {
				ListView lv = getListView();
				lv.requestFocusFromTouch();
				lv.setSelection(index);
			} catch (Exception e) {
				AppUtils.logError("EXCEPTION WHILE SCROLLING LISTVIEW TO STATION: " + e.getMessage());
			}
		}
	}

	public void scrollToTop() {
		// Scrolling needs the fragment to be added; otherwise the request is remembered for
		// onResume.
		if (this.isAdded()) {
			getListView().setSelectionAfterHeaderView();
		} else {
			pendingScrollToTop = true;
		}
	}

	// * * * * * * * * * * * * * * * * *
	// Public interface
	// * * * * * * * * * * * * * * * * *

	public boolean isSortingActive() {
		return sortingActive;
	}

	public String getSortLabel(Context context) {
		return listAdapter.getLabel(context);
	}

	public boolean isDragAllowed() {
		return dragAllowed;
	}

	public void setDragAllowed(boolean dragAllowed) {
		this.dragAllowed = dragAllowed;
		// Changing the permission also leaves sorting mode, which may show the saved toast, and
		// then reapplies the drag state.
		setSortingMode(false);
		updateDraggingState();
	}

	public void showSortingTip() {
		Context context = this.getActivity();
		// The tip is shown once. It needs an activity, an unset shown-flag and more than one
		// favorite, and it sets the flag after showing.
		if (   context != null
		    && !LocalDataManager.isFavoritesReorderTipShown(this.getActivity())
		    && LocalDataManager.getFavoriteIds(context).size() > 1) {
			Toast.makeText(context, R.string.dialog_favorites_reorder_sorting_mode, Toast.LENGTH_SHORT).show();
			LocalDataManager.markFavoritesReorderTipShown(context);
		}
	}

	public void toggleSortingMode() {
		setSortingMode(!sortingActive);
	}

	public void updateDraggingState() {
		// Dragging needs both the user's sorting mode and the outside permission.
		setDraggingEnabled(sortingActive && dragAllowed);
	}

	// * * * * * * * * * * * * * * * * *
	// List control
	// * * * * * * * * * * * * * * * * *

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// The row item is taken as a Station, made current in PlayingManager and started, and then
		// MainActivity is poked.
		Station selected = (Station) this.getListAdapter().getItem(position);
		PlayingManager.playStation(selected);
		PlayingManager.beginPlayingCurrentStation(true);
		MainActivity.schedulePokeForActivity(this.getActivity());

	}

	@Override
	public void setListAdapter(ListAdapter adapter) {
		AppUtils.logVerbose("StationListFragment setListAdapter: " + adapter);
		// A null adapter leaves the field as it is. After onDestroy detaches the adapter, the
		// field still holds it, so a later onCreate on this instance can reattach it. A non-null
		// adapter must be a StationListAdapter, or the cast fails.
		if (adapter != null) {
			listAdapter = (StationListAdapter) adapter;
		}
		super.setListAdapter(adapter);
	}

	// * * * * * * * * * * * * * * * * *
	// Lifecycle
	// * * * * * * * * * * * * * * * * *

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logVerbose(this + " created. (savedInstanceState:" + savedInstanceState + ")");
		EventBus.getDefault().register(this);

		if (listAdapter != null) {
			AppUtils.logVerbose("StationListAdapter found recycled list adapter! " + listAdapter);
			setListAdapter(listAdapter);
		} else {
			// With no stations loaded, no adapter is made here; the init-data event triggers
			// refreshAdapter later.
			if (DataManager.hasStations()) {
				refreshAdapter();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_favorites, container, false);
	}

	@Override
	public void onDestroy() {
		AppUtils.logVerbose(this + " destroyed. ");
		EventBus.getDefault().unregister(this);
		setListAdapter(null);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Subscribe
	public void onEventMainThread(MessageEvent e) {
		if (e.getMessage().equals("EVENT_INIT_DATA_UPDATED")) {
			AppUtils.logDebug(this + " got stations updated event. WILL RELOAD NOW, AND THIS MAY BE UNNECESSARY. Test it sometime.");
			refreshAdapter();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The fragment is now added, so scrollToTop scrolls instead of setting the flag again.
		if (pendingScrollToTop) {
			scrollToTop();
			pendingScrollToTop = false;
		}
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final DragSortListView lv = (DragSortListView) getListView();
		// The controller needs the list view, so it is built here, with removal off and sorting
		// on. setDraggingEnabled attaches it only while dragging.
		dragSortController = new DragSortController(lv);
		dragSortController.setRemoveEnabled(false);
		dragSortController.setSortEnabled(true);
		dragSortController.setDragInitMode(DragSortController.ON_DOWN);

		// this is the finish sorting button
		finishSortingButton = view.findViewById(R.id.fab_favorites_list_search_stations);
		finishSortingButton.setOnClickListener(this::onSortFinishClicked);

		// Applies any drag state that setDraggingEnabled could not apply before the view existed.
		if (DataManager.hasStations()) {
			updateDraggingState();
		}
	}

	// * * * * * * * * * * * * * * * * *
	// Interface with the rest of the app.
	// * * * * * * * * * * * * * * * * *

	/**
	 * Returns the list adapter, creating and attaching it on first use.
	 */
	public StationListAdapter obtainListAdapter(Context context) {
		if (listAdapter == null) {
			// A null context falls back to the host activity.
			Context ctx = context == null ? this.getActivity() : context;
			listAdapter = new StationListAdapter(ctx);
			this.setListAdapter(listAdapter);
		}
		return listAdapter;
	}

	/**
	 * Tells the list adapter to reload the actual list content.
	 */
	public void refreshAdapter() {
		// Creates the adapter if needed before reloading it.
		obtainListAdapter(null).reload();
	}
}
