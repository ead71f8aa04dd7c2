// Stand-in for the rv-adapter-endless library (not served by any registry): it wraps an adapter
// and, while more data may come, adds a loading row (R.layout.item_loading) after its items.
// When that row is bound it asks the RequestToLoadMoreListener for more, once, until the caller
// answers with onDataReady: true keeps the row, false removes it.
package com.rockerhieu.rvadapter.endless;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class EndlessRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface RequestToLoadMoreListener {
        void onLoadMoreRequested();
    }

    private static final int TYPE_LOADING = Integer.MIN_VALUE;

    private final RecyclerView.Adapter mWrapped;
    private final RequestToLoadMoreListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mKeepOnAppending = true;
    private boolean mDataPending;

    public EndlessRecyclerViewAdapter(RecyclerView.Adapter wrapped, RequestToLoadMoreListener listener) {
        mWrapped = wrapped;
        mListener = listener;
        setHasStableIds(wrapped.hasStableIds());
        // The loading row is last, so the wrapped adapter's positions are this adapter's positions.
        wrapped.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart, itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                notifyItemMoved(fromPosition, toPosition);
            }
        });
    }

    /**
     * Called once the data asked for has arrived (or none was needed): with true the loading row
     * stays and asks again the next time it is bound, with false it goes away.
     */
    public void onDataReady(boolean keepOnAppending) {
        mDataPending = false;
        if (keepOnAppending == mKeepOnAppending) {
            return;
        }
        mKeepOnAppending = keepOnAppending;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mWrapped.getItemCount() + (mKeepOnAppending ? 1 : 0);
    }

    private boolean isLoadingRow(int position) {
        return mKeepOnAppending && position == mWrapped.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isLoadingRow(position) ? TYPE_LOADING : mWrapped.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return isLoadingRow(position) ? RecyclerView.NO_ID : mWrapped.getItemId(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            return new RecyclerView.ViewHolder(view) { };
        }
        return mWrapped.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!isLoadingRow(position)) {
            mWrapped.onBindViewHolder(holder, position);
            return;
        }
        if (!mDataPending) {
            mDataPending = true;
            // Posted: the listener may change the data, which a RecyclerView forbids during layout.
            mHandler.post(mListener::onLoadMoreRequested);
        }
    }
}
