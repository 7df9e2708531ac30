package com.PrivoBex.SoundBooster;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Drag and swipe handling for list items. A drag across several positions is reported to the
 * listener as one move, from its first to its last position.
 */
public class ListItemTouchCallback extends android.support.v7.widget.a.a.a_2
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
    public boolean a()
    {
        return false;
    }

    @Override
    public boolean b()
    {
        return false;
    }

    @Override
    public int a(RecyclerView recyclerView, RecyclerView.x viewHolder)
    {
        final int dragFlags;
        final int swipeFlags;
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
        {
            dragFlags = 15; // LEFT | UP | RIGHT | DOWN
            swipeFlags = 0;
        }
        else
        {
            dragFlags = 3; // UP | DOWN
            swipeFlags = 48; // START | END
        }
        return b(dragFlags, swipeFlags);
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.x source, RecyclerView.x target)
    {
        // Only items of the same view type may swap places.
        if (source.h() != target.h())
            return false;
        // The start position is taken only on the first step of a drag, while the end follows
        // every step. Dragging 2→3→4 finishes as (2, 4).
        if (fromPosition == noPosition)
            fromPosition = source.e();
        toPosition = target.e();
        listener.onItemMove(source.e(), target.e());
        return true;
    }

    @Override
    public void a(RecyclerView.x viewHolder, int i)
    {
        listener.onItemSwiped(viewHolder.e());
    }

    @Override
    public void b(RecyclerView.x viewHolder, int actionState)
    {
        // 0: idle
        if (actionState != 0)
            if (viewHolder instanceof ItemDragStateListener)
            {
                ((ItemDragStateListener) viewHolder).onItemSelected(viewHolder.e());
                // Reset at the start of every drag or swipe, so a move from an earlier gesture is
                // never reported again.
                fromPosition = noPosition;
                toPosition = noPosition;
                movePending = true;
            }

        super.b(viewHolder, actionState);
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
    /**
     * These fields are static, so all instances share a single pending move.
     */
    private static boolean movePending;
    private static int fromPosition;
    private static int toPosition;
    private static int noPosition = -1;

    @Override
    public void a(Canvas c, RecyclerView recyclerView, RecyclerView.x viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive)
    {
        // 1: swipe
        if (actionState == 1)
        {
            // Fade out the view as it is swiped out of the parent's bounds
            final float alpha = 1.0f - Math.abs(dX) / (float) viewHolder.a.getWidth();
            viewHolder.a.setAlpha(alpha);
            viewHolder.a.setTranslationX(dX);
        }
        else
            super.a(c, recyclerView, viewHolder, dX, dY,
                    actionState, isCurrentlyActive);
    }

    @Override
    public void d(RecyclerView recyclerView, RecyclerView.x viewHolder)
    {
        super.d(recyclerView, viewHolder);
        // Restores the opacity faded during a swipe before the view is reused.
        viewHolder.a.setAlpha(1.0f);
        if (viewHolder instanceof ItemDragStateListener)
        {
            ((ItemDragStateListener) viewHolder).onItemReleased(viewHolder.e());
            if (movePending)
            {
                // If no move happened, movePending stays set until the next selection resets it.
                if (fromPosition != noPosition && toPosition != noPosition)
                {
                    listener.onItemMoveFinished(fromPosition, toPosition);
                    movePending = false;
                }
            }
        }
    }
}
