/*
 * Adapts RecyclerView drag gestures for a list or a grid, passing each step of a drag to an
 * ItemMoveListener. When the item is released, it reports the drag's first source position and
 * last target position as one finished move. Long-press drag and swipe gestures are off, so moves
 * start only when other code asks ItemTouchHelper to drag or swipe a holder. The move positions
 * and the pending flag are static, so every instance shares them, and onSelectedChanged must reset
 * them before onMove and clearView use them.
 */
package com.PrivoBex.SoundBooster;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ListItemTouchCallback extends ItemTouchHelper.Callback
{
    // listener
    public interface ItemMoveListener
    {
        void onItemMoveFinished(int fromPosition, int toPosition);
        boolean onItemMove(int fromPosition, int toPosition);
        void onItemSwiped(int position);
    }

    ListItemTouchCallback(ItemMoveListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled()
    {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        final int dragFlags;
        final int swipeFlags;
        // Grids allow dragging in all four directions and no swipe; linear lists drag vertically
        // and swipe horizontally.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
        {
            dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
            swipeFlags = 0;
        }
        else
        {
            dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        }
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
    {
        // Items of different view types never swap places.
        if (source.getItemViewType() != target.getItemViewType())
            return false;
        // Only the first move after a reset records the start, while the target updates on every
        // step. A drag from 2 to 5 through the steps 2→3, 3→4 and 4→5 therefore ends with from 2
        // and to 5.
        if (fromPosition == noPosition)
            fromPosition = source.getAdapterPosition();
        toPosition = target.getAdapterPosition();
        // Each step is passed to the listener as it happens, using the holders' current positions.
        listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        listener.onItemSwiped(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState)
    {
        // Only holders that implement ItemDragStateListener start a tracked move; other holders
        // leave the stored positions as they are.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE)
            if (viewHolder instanceof ItemDragStateListener)
            {
                ((ItemDragStateListener) viewHolder).onItemSelected(viewHolder.getAdapterPosition());
                fromPosition = noPosition;
                toPosition = noPosition;
                movePending = true;
            }

        super.onSelectedChanged(viewHolder, actionState);
    }

    // Listener interface
    public interface ItemDragStateListener
    {
        /**
         * Called when the ViewHolder is swiped or dragged by ItemTouchHelper.
         */
        void onItemSelected(int position);

        /**
         * Called when the ViewHolder is set in the idle state after interactive state.
         */
        void onItemReleased(int position);
    }
    private final ItemMoveListener listener;
    private static boolean movePending;
    private static int fromPosition;
    private static int toPosition;
    private static int noPosition = -1;

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE)
        {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            // Alpha falls with swipe distance; for example, dX at half the item width gives 0.5.
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        }
        else
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
                    actionState, isCurrentlyActive);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        super.clearView(recyclerView, viewHolder);
        // Restores the alpha that swipe drawing may have lowered, since the view can be reused for
        // another item.
        viewHolder.itemView.setAlpha(1.0f);
        if (viewHolder instanceof ItemDragStateListener)
        {
            ((ItemDragStateListener) viewHolder).onItemReleased(viewHolder.getAdapterPosition());
            if (movePending)
            {
                // The finished move is reported only if at least one onMove happened. A drop in
                // place leaves the pending flag set until the next selection resets it.
                if (fromPosition != noPosition && toPosition != noPosition)
                {
                    listener.onItemMoveFinished(fromPosition, toPosition);
                    movePending = false;
                }
            }
        }
    }
}
