// A small stand-in for androidx's ConcatAdapter (androidx.recyclerview), because Google's Maven is out of
// reach. Written from this app's callers: shows several adapters one after the other in one list. Each
// adapter's view types get list-wide types of their own, so adapters may use the same numbers; item ids
// follow the configured StableIdMode.
package androidx.recyclerview.widget;

import android.util.LongSparseArray;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class ConcatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final Config config;
    final ArrayList<Part> parts = new ArrayList<>();
    // List-wide view type -> the part that owns it.
    final SparseArray<Part> typeOwners = new SparseArray<>();
    int nextType;
    long nextId;

    @SafeVarargs
    public ConcatAdapter(Config config, RecyclerView.Adapter<? extends RecyclerView.ViewHolder>... adapters) {
        this.config = config;
        setHasStableIds(config.stableIdMode != Config.StableIdMode.NO_STABLE_IDS);
        // Every adapter is added here without looking at its stable ids; the library's
        // ConcatAdapter throws IllegalArgumentException for a wrapped adapter without stable ids
        // when the mode is ISOLATED_STABLE_IDS or SHARED_STABLE_IDS.
        for (RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter : adapters) parts.add(new Part(adapter));
    }

    /** One wrapped adapter, with its type and id maps. */
    final class Part extends RecyclerView.AdapterDataObserver {
        final RecyclerView.Adapter adapter;
        final SparseIntArray localToGlobal = new SparseIntArray();
        final SparseIntArray globalToLocal = new SparseIntArray();
        final LongSparseArray<Long> ids = new LongSparseArray<>();

        Part(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
            adapter.observers.add(this);
        }

        int offset() {
            int offset = 0;
            for (Part part : parts) {
                if (part == this) break;
                offset += part.adapter.getItemCount();
            }
            return offset;
        }

        @Override
        void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        void onItemRangeChanged(int start, int count) {
            notifyItemRangeChanged(offset() + start, count);
        }

        @Override
        void onItemRangeMoved(int from, int to) {
            int offset = offset();
            notifyItemMoved(offset + from, offset + to);
        }
    }

    /** The part holding a list-wide position; position[0] is made local to it. */
    Part partAt(int[] position) {
        for (Part part : parts) {
            int count = part.adapter.getItemCount();
            if (position[0] < count) return part;
            position[0] -= count;
        }
        throw new IllegalArgumentException("Cannot find wrapper for " + position[0]);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Part part : parts) count += part.adapter.getItemCount();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] local = {position};
        Part part = partAt(local);
        int type = part.adapter.getItemViewType(local[0]);
        int index = part.localToGlobal.indexOfKey(type);
        if (index >= 0) return part.localToGlobal.valueAt(index);
        // View types are always isolated here, each part getting fresh list-wide numbers; the
        // library's Config also has an isolateViewTypes setting that, when turned off, lets
        // adapters share the same type numbers.
        int global = nextType++;
        part.localToGlobal.put(type, global);
        part.globalToLocal.put(global, type);
        typeOwners.put(global, part);
        return global;
    }

    @Override
    public long getItemId(int position) {
        int[] local = {position};
        Part part = partAt(local);
        long id = part.adapter.getItemId(local[0]);
        switch (config.stableIdMode) {
            case SHARED_STABLE_IDS:
                return id;
            case ISOLATED_STABLE_IDS: {
                Long global = part.ids.get(id);
                if (global == null) {
                    global = nextId++;
                    part.ids.put(id, global);
                }
                return global;
            }
            default:
                return RecyclerView.NO_ID;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Part part = typeOwners.get(viewType);
        if (part == null) throw new IllegalArgumentException("Cannot find the wrapper for global view type " + viewType);
        return part.adapter.onCreateViewHolder(parent, part.globalToLocal.get(viewType));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] local = {position};
        Part part = partAt(local);
        holder.bindingOffset = position - local[0];
        part.adapter.onBindViewHolder(holder, local[0]);
    }

    public static final class Config {
        final StableIdMode stableIdMode;

        Config(StableIdMode stableIdMode) {
            this.stableIdMode = stableIdMode;
        }

        public enum StableIdMode {
            NO_STABLE_IDS, ISOLATED_STABLE_IDS, SHARED_STABLE_IDS
        }

        public static final class Builder {
            StableIdMode stableIdMode = StableIdMode.NO_STABLE_IDS;

            public Builder setStableIdMode(StableIdMode mode) {
                stableIdMode = mode;
                return this;
            }

            public Config build() {
                return new Config(stableIdMode);
            }
        }
    }
}
