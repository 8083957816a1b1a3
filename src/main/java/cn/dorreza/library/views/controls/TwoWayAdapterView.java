/*
 * Holds the listener slots and the selected position shared by its subclasses. A subclass supplies
 * the adapter and calls selectionChanged whenever its selection moves. That call fans out to the
 * item-selected listener, then the last-item listener, then the package's selection observers, in
 * that order. Clicks are reported through performItemClick. selectedPosition is package-visible so
 * subclasses can read and reset it directly; resetting it that way notifies no one.
 */
package cn.dorreza.library.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a view that shows an adapter's items in either direction and keeps one of them
 * selected. It tells its listeners about item clicks, about selection changes, and about the
 * selection reaching or leaving the last item.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(TwoWayAdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(TwoWayAdapterView<?> parent);
    }

    public interface OnItemIsLastListener {
        void onLastItemChanged(boolean isLast);
    }

    /** For views in this package that follow the item count and selection (page dots). */
    interface SelectionObserver {
        void onSelectionChanged(int count, int position);
    }

    public static final int INVALID_POSITION = -1;

    private OnItemClickListener itemClickListener;
    private OnItemSelectedListener itemSelectedListener;
    private OnItemIsLastListener itemIsLastListener;
    /**
     * Observers stay for the view's lifetime, since nothing removes them. Each is told of every
     * selection change after the public listeners.
     */
    private final List<SelectionObserver> selectionObservers = new ArrayList<SelectionObserver>();

    int selectedPosition = INVALID_POSITION;
    /**
     * Last value sent to the last-item listener. It starts false, so reaching the last item is
     * reported the first time it happens, for example selecting 0 in a one-item adapter.
     */
    private boolean lastReported;

    public TwoWayAdapterView(Context context) {
        super(context);
    }

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    public void setOnItemIsLastListener(OnItemIsLastListener listener) {
        itemIsLastListener = listener;
    }

    void addSelectionObserver(SelectionObserver observer) {
        selectionObservers.add(observer);
        // Gives a new observer the current count and selection at once, so it can draw correctly
        // without waiting for the next change. With no adapter that means count 0.
        observer.onSelectionChanged(getCount(), selectedPosition);
    }

    public int getCount() {
        T adapter = getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    public int getSelectedItemPosition() {
        return selectedPosition;
    }

    /** Calls the click listener; returns whether there was one. */
    public boolean performItemClick(View view, int position, long id) {
        if (itemClickListener == null) {
            return false;
        }
        // The click sound plays only when a listener exists, because the early return above skips
        // it.
        playSoundEffect(android.view.SoundEffectConstants.CLICK);
        itemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    /**
     * Records a new selection (INVALID_POSITION for none) and tells the listeners. The
     * last-item listener hears only when the selection reaches or leaves the last item.
     */
    void selectionChanged(int position, View view) {
        selectedPosition = position;
        // Count is read once and passed to every observer, so all of them see the same value for
        // this change.
        int count = getCount();
        if (itemSelectedListener != null) {
            if (position == INVALID_POSITION) {
                itemSelectedListener.onNothingSelected(this);
            } else {
                // A valid position needs an adapter to be set, since the item id comes from
                // getAdapter().
                itemSelectedListener.onItemSelected(this, view, position, getAdapter().getItemId(position));
            }
        }
        // Example: with 5 items, selecting 4 reports true and then moving to 3 reports false.
        // Going from 2 to 3, or selecting 4 again, reports nothing because the value did not flip.
        // An empty adapter never counts as last.
        boolean isLast = position != INVALID_POSITION && position == count - 1;
        if (isLast != lastReported) {
            lastReported = isLast;
            if (itemIsLastListener != null) {
                itemIsLastListener.onLastItemChanged(isLast);
            }
        }
        for (SelectionObserver observer : selectionObservers) {
            observer.onSelectionChanged(count, position);
        }
    }
}
