/*
 * Extends MergeAdapter so the merged pieces can back a Spinner: drop-down views come from the
 * piece that owns the position, and adding bare views is rejected.
 */
package merge;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import java.util.List;

public class MergeSpinnerAdapter extends MergeAdapter
{
    /**
     * Subtracts each piece's count from position until it falls inside one; with pieces of 3 and 5
     * items, position 4 maps to index 1 of the second piece. Every piece must implement
     * SpinnerAdapter or the cast throws, and null is returned when position is past the total.
     */
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        for (ListAdapter piece : getPieces()) {
            int size = piece.getCount();

            if (position < size) {
                return(((SpinnerAdapter)piece).getDropDownView(position,
                                                               convertView,
                                                               parent));
            }

            position -= size;
        }

        return(null);
    }

    /**
     * Each view-adding overload throws RuntimeException, because getDropDownView casts every piece
     * to SpinnerAdapter.
     */
    @Override
    public void addView(View view) {
      throw new RuntimeException("Not supported with MergeSpinnerAdapter");
    }

    @Override
    public void addView(View view, boolean enabled) {
      throw new RuntimeException("Not supported with MergeSpinnerAdapter");
    }

    @Override
    public void addViews(List<View> views) {
      throw new RuntimeException("Not supported with MergeSpinnerAdapter");
    }

    @Override
    public void addViews(List<View> views, boolean enabled) {
      throw new RuntimeException("Not supported with MergeSpinnerAdapter");
    }
  }
