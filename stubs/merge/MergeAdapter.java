/*
 * Stand-in for the merge.MergeAdapter library class, which no package registry serves: a ListAdapter
 * that shows its pieces (adapters and plain views) one after another, in the order they were added.
 */
package merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

    /**
     * A change in any piece is a change of the whole list.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        pieces.add(adapter);
        adapter.registerDataSetObserver(observer);
    }

    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        addViews(Collections.singletonList(view), enabled);
    }

    public void addViews(List<View> views) {
        addViews(views, false);
    }

    public void addViews(List<View> views, boolean enabled) {
        addAdapter(new ViewsAdapter(views, enabled));
    }

    public List<ListAdapter> getPieces() {
        return pieces;
    }

    /**
     * The piece that shows the given position of the merged list, or null past its end.
     */
    public ListAdapter getAdapter(int position) {
        for (ListAdapter piece : pieces) {
            if (position < piece.getCount()) {
                return piece;
            }
            position -= piece.getCount();
        }
        return null;
    }

    /**
     * The position inside its own piece of a position of the merged list.
     */
    private int getPositionInPiece(int position) {
        for (ListAdapter piece : pieces) {
            if (position < piece.getCount()) {
                return position;
            }
            position -= piece.getCount();
        }
        return -1;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : pieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        ListAdapter piece = getAdapter(position);
        return piece == null ? null : piece.getItem(getPositionInPiece(position));
    }

    @Override
    public long getItemId(int position) {
        ListAdapter piece = getAdapter(position);
        return piece == null ? -1 : piece.getItemId(getPositionInPiece(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListAdapter piece = getAdapter(position);
        return piece == null ? null : piece.getView(getPositionInPiece(position), convertView, parent);
    }

    /**
     * Each piece keeps its own view types, numbered after those of the pieces before it.
     */
    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter piece : pieces) {
            count += piece.getViewTypeCount();
        }
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (ListAdapter piece : pieces) {
            if (position < piece.getCount()) {
                int type = piece.getItemViewType(position);
                return type < 0 ? type : typeOffset + type;
            }
            position -= piece.getCount();
            typeOffset += piece.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        ListAdapter piece = getAdapter(position);
        return piece != null && piece.isEnabled(getPositionInPiece(position));
    }

    /**
     * A piece made of fixed views.
     */
    private static class ViewsAdapter extends BaseAdapter {
        private final List<View> views;
        private final boolean enabled;

        ViewsAdapter(List<View> views, boolean enabled) {
            this.views = new ArrayList<View>(views);
            this.enabled = enabled;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object getItem(int position) {
            return views.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return views.get(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return enabled;
        }

        @Override
        public boolean isEnabled(int position) {
            return enabled;
        }
    }
}
