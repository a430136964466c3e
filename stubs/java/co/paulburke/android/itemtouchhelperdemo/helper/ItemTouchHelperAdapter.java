// Stand-in for the ItemTouchHelper demo helpers (co.paulburke.android.itemtouchhelperdemo.helper): an
// adapter that reorders and removes rows on drag and swipe.
package co.paulburke.android.itemtouchhelperdemo.helper;

public interface ItemTouchHelperAdapter {
    /** Called when a dragged row passes another; returns true if the row was moved. */
    boolean onItemMove(int fromPosition, int toPosition);

    /** Called when a row is swiped away. */
    void onItemDismiss(int position);
}
