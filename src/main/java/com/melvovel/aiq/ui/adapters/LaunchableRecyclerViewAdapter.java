package com.melvovel.aiq.ui.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

/**
 * Base class for a RecyclerView adapter that is bound to a Cursor. The methods from this class are
 * abstracted to reflect an adapter with some kind of cursor.
 *
 * @param <VH> Type of ViewHolder implemented with {@link RecyclerView.ViewHolder android.support.v7.widget.RecyclerView.ViewHolder}
 */
public abstract class LaunchableRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final static String TAG = LaunchableRecyclerViewAdapter.class.getSimpleName();


    /**
     * May be null; getItemCount then reports 0 rows.
     */
    private Cursor data;

    /**
     * Moves the cursor to the given position and binds it to the holder.
     *
     * @param holder   Same as {@link #onBindViewHolder(RecyclerView.ViewHolder, android.database.Cursor) onBindViewHolder(holder, getItem(position))}
     * @param position Position of data you need
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
        // A failed move is only logged. Binding still goes ahead with the cursor where it is.
        if (!data.moveToPosition(position)) {
            Log.d(TAG, "Couldn't move to position on data with count " + data.getCount());
        }
        onBindViewHolder(holder, data);
    }

    /**
     * The {@link #onBindViewHolder(RecyclerView.ViewHolder, int) onBindViewHolder} method is implemented in this adapter. To make classes less cumbersome, this method hides the cursor details
     * from the implementation.
     *
     * @param holder The ViewHolder to set the values in
     * @param item   The data to put inside the ViewHolder
     */
    public abstract void onBindViewHolder(VH holder, Cursor item);

    @Override
    public int getItemCount() {
        return (data == null) ? 0 : data.getCount();
    }

    /**
     * Unlike swapCursor, this closes the previous cursor. Do not use it if the old cursor is still
     * used elsewhere.
     */
    public void changeCursor(Cursor items) {
        Cursor old = swapCursor(items);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Returns the previous cursor unclosed; the caller owns it. A non-null new cursor is
     * positioned on its first row.
     */
    public Cursor swapCursor(Cursor items) {
        Cursor old = this.data;
        this.data = items;
        if (items != null) {
            items.moveToFirst();
        }
        return old;
    }
}
