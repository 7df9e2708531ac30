package com.PrivoBex.SoundBooster;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

/**
 * Adapter that sets up its own RecyclerView, edit button, divider and drag handling, and tracks
 * only an item count. The flags are bits: 1 shows the status label, 2 enables editing, 4 shows the
 * accessory arrow, 8 shows the header.
 */
public class ItemListAdapter extends RecyclerView.Adapter
{
	/**
	 * Listener for list events
	 */
	interface ItemListener
	{
		/**
		 * Called when an item is selected.
		 *
		 * @param vh ItemViewHolder of the selected item
		 * @param position Position of the selected item
		 */
		void onItemClicked(ItemViewHolder vh, int position);

		/**
		 * Called when the delete button of the selected item is tapped
		 *
		 * @param vh ItemViewHolder of the selected item
		 * @param position Position of the selected item
		 */
		void onItemDeleteClicked(ItemViewHolder vh, int position);

		/**
		 * Called when the edit mode is changed.
		 *
		 * @param edit If true edit mode is turned on
		 * @param animated Indication if animation is turned on
		 * @return If true access is allowed to change edit mode, otherwise this is denied
		 */
		boolean onEditModeChanged(boolean edit, boolean animated);

		/**
		 * Called when an item has been moved by the user.
		 *
		 * @param fromPosition Old position of the item
		 * @param toPosition New position of the item
		 */
		void onItemMoved(int fromPosition, int toPosition);

		/**
		 * Called when an item is bounded.
		 *
		 * @param vh ItemViewHolder of the bounded item
		 * @param position Position of the bounded item
		 */
		void onItemBound(ItemViewHolder vh, int position);
	}

	/* recycler view item view holder */
	public class ItemViewHolder extends RecyclerView.ViewHolder implements ListItemTouchCallback.ItemDragStateListener
	{
		int flags;
		ConstraintLayout headerView;
		TextView headerTitle;
		ConstraintLayout bodyView;
		ConstraintLayout contentView;
		TextView labelTitle;
		TextView labelStatus;
		ImageView accessoryImage;
		View deleteButton;
		View moveButton;

		ItemViewHolder(View view)
		{
			super(view);

			headerView = view.findViewById(R.id.recycler_view_item_header);
			headerTitle = view.findViewById(R.id.recycler_view_item_header_title);
			bodyView = view.findViewById(R.id.recycler_view_item_body);
			contentView = view.findViewById(R.id.recycler_view_item_content_view);
			labelTitle = view.findViewById(R.id.recycle_view_item_label_title);
			labelTitle.setMaxLines(1);
			labelStatus = view.findViewById(R.id.recycle_view_item_label_status);
			accessoryImage = view.findViewById(R.id.recycler_view_item_accessory_image);
			deleteButton = view.findViewById(R.id.recycler_view_item_delete_button);
			moveButton = view.findViewById(R.id.recycler_view_item_move_button);
		}

		/**
		 * Returns true if the item view contain a flag
		 *
		 * @param flag Flag to verify
		 * @return If true flag is set
		 */
		boolean hasFlag(int flag)
		{
			// All bits of flag must be set, so hasFlag(0) is always true. For example, with flags
			// 6, hasFlag(2) is true but hasFlag(3) is false.
			return (flags & flag) == flag;
		}

		/**
		 * Animate the height of the item view.
		 *
		 * @param height Height to animate to
		 * @param duration Duration of the animation in milliseconds
		 */
		void animateHeight(int height, int duration)
		{
			// The same LayoutParams object is changed and set again on every frame, so each frame
			// triggers a relayout. The animation starts from the current height, not the requested
			// one.
			final ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)bodyView.getLayoutParams();

			ValueAnimator va = ValueAnimator.ofInt(this.bodyView.getHeight(), height);

			va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animation)
				{
					lp.height = (Integer) animation.getAnimatedValue();
					bodyView.setLayoutParams(lp);
				}
			});

			va.setDuration(duration);
			va.start();
		}

		@Override
		public void onItemSelected(int itemPosition)
		{
		}

		@Override
		public void onItemReleased(int itemPosition)
		{
		}
	}

	private ItemListener listener;
	private RecyclerView recyclerView;
	private ItemTouchHelper touchHelper;
	private LinearLayoutManager layoutManager;
	private Button editButton;
	private int itemCount;
	private int flags;

	/**
	 * Create instance of the ItemListAdapter class.
	 *
	 * @param view Container view
	 * @param itemCount Number of items in the list (can be updated later with setItemCount)
	 * @param flags Optional flags
	 * @param listener Associated list event listener
	 */
	ItemListAdapter(View view, int itemCount, int flags, ItemListener listener)
	{
		// The container must hold the recycler view, because the next lines use it without a null
		// check.
		this.recyclerView = view.findViewById(R.id.recycler_view_general_view);

		// store item parameters
		this.listener = listener;
		this.flags = flags;
		this.itemCount = itemCount;

		recyclerView.setBackgroundColor(AppDelegate.getAppContext().getResources().getColor(R.color.white));

		layoutManager = new LinearLayoutManager(AppDelegate.getAppContext());
		recyclerView.setLayoutManager(layoutManager);

		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(this);

		editButton = view.findViewById(R.id.toolbar_edit_button);

		// The listener is notified of this first mode change during construction and its answer is
		// ignored. The width is also applied here without animation.
		setEditMode(false, false);

		// manage edit button
		if (editButton != null)
		{
			if (!isEditEnabled())
			{
				editButton.setVisibility(View.GONE);
			}
			else
			{
				editButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// With no listener the edit button does nothing, because permission to
						// change the mode cannot be asked.
						if (ItemListAdapter.this.listener == null)
							return;

						// switch to new edit mode
						boolean newEdit = !editButton.isSelected();

						// check if mode change is allowed
						if (ItemListAdapter.this.listener.onEditModeChanged(newEdit, true))
							setEditMode(!editButton.isSelected(), true);
					}
				});
			}
		}

		// separator line in list
		DividerItemDecoration decoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());

		decoration.setDrawable(AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.table_item_divider));

		recyclerView.addItemDecoration(decoration);

		// drag and drop handler
		touchHelper = new ItemTouchHelper(new ListItemTouchCallback(new ListItemTouchCallback.ItemMoveListener()
		{
			@Override
			public void onItemSwiped(int position)
			{
			}

			@Override
			public boolean onItemMove(int fromPosition, int toPosition)
			{
				// Returning true lets every drag step go ahead. The listener hears only about the
				// final drop, through onItemMoveFinished.
				ItemListAdapter.this.notifyItemMoved(fromPosition, toPosition);
				return true;
			}

			@Override
			public void onItemMoveFinished(int fromPosition, int toPosition)
			{
				if (ItemListAdapter.this.listener != null)
					ItemListAdapter.this.listener.onItemMoved(fromPosition, toPosition);
			}
		}));

		touchHelper.attachToRecyclerView(recyclerView);
	}

	/**
	 * Return true if the edit button (edit/done) is enabled.
	 *
	 * @return If true edit is enabled
	 */
	private boolean isEditEnabled()
	{
		// Bit 2 controls both the edit button and the per-row delete and move buttons.
		return (flags & 2) == 2;
	}

	@Override
	public int getItemCount()
	{
		// The adapter holds no item data. Change the count only through setItemCount, which
		// rebinds every row.
		return itemCount;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
		return createItemViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		bindItem((ItemViewHolder)viewHolder, position);
	}

	public void bindItem(ItemViewHolder holder, int position)
	{
		final ItemViewHolder vh = holder;

		// remove previous custom content view
		int vCount = vh.contentView.getChildCount();

		// Only tagged children are removed, and untagged views from the layout stay. After a
		// removal the count is read again and i steps back, so the child that moves into slot i is
		// not skipped.
		for (int i = 0; i < vCount; i++)
		{
			View view = vh.contentView.getChildAt(i);
			if (view != null && view.getTag() != null)
			{
				vh.contentView.removeView(view);
				vCount = vh.contentView.getChildCount();
				i--;
			}
		}

		// set flags
		vh.flags = flags;

		// header
		vh.headerView.setVisibility(vh.hasFlag(8) ? View.VISIBLE : View.GONE);

		// label
		vh.labelStatus.setVisibility(vh.hasFlag(1) ? View.VISIBLE : View.GONE);
		vh.labelTitle.setGravity(vh.hasFlag(1) ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);

		vh.accessoryImage.setColorFilter(ContextCompat.getColor(AppDelegate.getCurrentActivity(), R.color.appColor));

		// accessory image
		Drawable accessoryImage = null;

		if (vh.hasFlag(4))
			accessoryImage = AppDelegate.getCurrentActivity().getResources().getDrawable(R.drawable.arrow_next);

		vh.accessoryImage.setImageDrawable(accessoryImage);

		// handle click events
		vh.bodyView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// suppress click if we're in edit mode
				if (editButton != null && editButton.isSelected())
					return;

				if (listener != null)
					listener.onItemClicked(vh, vh.getAdapterPosition());
			}
		});

		// setup item for edit mode
		if (vh.hasFlag(2))
		{
			vh.deleteButton.setVisibility(View.VISIBLE);
			vh.moveButton.setVisibility(View.VISIBLE);

			// drag and drop
			vh.moveButton.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						touchHelper.startDrag(vh);
						v.performClick();
					}

					// Returning false lets the touch continue to the view's normal handling.
					return false;
				}
			});

			vh.deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (listener != null)
						listener.onItemDeleteClicked(vh, vh.getAdapterPosition());
				}
			});
		}
		else
		{
			// INVISIBLE, not GONE, keeps the buttons' space in the row layout.
			vh.deleteButton.setVisibility(View.INVISIBLE);
			vh.moveButton.setVisibility(View.INVISIBLE);

			vh.moveButton.setOnClickListener(null);
			vh.deleteButton.setOnClickListener(null);
		}

		if (listener != null)
			listener.onItemBound(vh, vh.getAdapterPosition());
	}

	void setListener(ItemListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Set the edit mode of the recycler view.
	 *
	 * @param editMode New edit mode of the view
	 * @param animated If true the mode change will be animated
	 */
	void setEditMode(boolean editMode, boolean animated)
	{
		// Every call notifies the listener, and the return value is ignored here, so this method
		// cannot be vetoed.
		if (listener != null)
			listener.onEditModeChanged(editMode, animated);

		if (editButton != null)
		{
			editButton.setSelected(editMode);
			Resources resources = AppDelegate.getCurrentActivity().getResources();
			editButton.setText(resources.getString(editMode ? R.string.active_profiles_done : R.string.active_profiles_edit));
		}

		int newWidth;
		final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)recyclerView.getLayoutParams();

		if (editMode)
		{
			newWidth = AppDelegate.getScreenWidth();
		} else
		{
			// Outside edit mode the list is wider than the screen by two edit-item widths plus one
			// pixel. For example, a 1080 px screen with a 120 px dimension gives 1080 + 240 + 1 =
			// 1321.
			newWidth = AppDelegate.getScreenWidth() + (int)(AppDelegate.getAppContext().getResources().getDimension(R.dimen.recycler_view_edit_item_width)*2) + 1;
		}

		if (!animated)
		{
			layoutParams.width = newWidth;
			recyclerView.setLayoutParams(layoutParams);
			return;
		}

		// The animation starts from the measured width, so a change that is already running
		// continues from where it is.
		ValueAnimator va = ValueAnimator.ofInt(recyclerView.getMeasuredWidth(), newWidth);

		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				layoutParams.width = (Integer) animation.getAnimatedValue();
				recyclerView.setLayoutParams(layoutParams);
			}
		});

		va.setDuration(200);
		va.start();
	}

	public ItemViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType)
	{
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_view_item, viewGroup, false);
		return new ItemViewHolder(view);
	}

	RecyclerView getRecyclerView()
	{
		return recyclerView;
	}

	ItemViewHolder getItemHolder(int index)
	{
		return (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(index);
	}

	LinearLayoutManager getLayoutManager()
	{
		return layoutManager;
	}

	void setItemCount(int count)
	{
		itemCount = count;
		notifyDataSetChanged();
	}

	/**
	 * This requires the layout to contain the edit button; otherwise it throws.
	 */
	boolean isEditing() {return editButton.isSelected();}

	int getListItemHeight()
	{
		//	default item height for a ListView
		TypedValue typedValue = new TypedValue();
		DisplayMetrics metrics= new DisplayMetrics();
		AppDelegate.getCurrentActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
		((WindowManager)AppDelegate.getCurrentActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

		// Converts the theme's preferred list item height into pixels for the current display.
		return (int)TypedValue.complexToDimension(typedValue.data,metrics);
	}
}
