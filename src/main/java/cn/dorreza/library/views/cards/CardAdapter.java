/*
 * Keeps its own copy of the items in data and maps them to rows: row p shows items p*columns
 * through (p+1)*columns-1, and the last row may be part-filled. Each row is a horizontal
 * LinearLayout built once and then recycled, and its tag holds one Card per column. A Card owns a
 * subclass's CardViewHolder and remembers the item it shows; both of its click listeners read that
 * item at click time. Neither setData nor addData notifies observers, so the list shows changes
 * only after notifyDataSetChanged.
 */
package cn.dorreza.library.views.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import cn.dorreza.library.views.cards.CardChildViews.ChildViewsClickHandler;
import cn.dorreza.library.views.cards.CardData.CardDataHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter that lays its items out as cards, getColumnCount() cards to a row. Subclasses
 * create and bind one card; a click on a card goes to onCardClicked, a click on a child view
 * registered in bindChildViews goes to onChildClicked. When one of the last loadAheadRows rows is
 * shown, the listener is told through refreshFooter() so the screen can load the next page.
 */
public abstract class CardAdapter<T, VH> extends BaseAdapter {
    private final Context context;
    /**
     * Number of rows from the end whose display triggers refreshFooter; with 0 it never fires.
     */
    private final int loadAheadRows;
    private final List<T> data = new ArrayList<T>();
    private cn.dorreza.library.views.base.listener.CardAdapter listener;

    public CardAdapter(Context context, int loadAheadRows) {
        this.context = context;
        this.loadAheadRows = loadAheadRows;
    }

    protected abstract CardViewHolder<VH> createViewHolder(int cardWidth);

    protected abstract void bindViewHolder(CardDataHolder<T> cardDataHolder, VH viewHolder);

    protected abstract void bindChildViews(VH cardViewHolder, ChildViewsClickHandler childViewsClickHandler);

    protected abstract void onChildClicked(View v, T cardData, int viewId);

    protected abstract void onCardClicked(T cardData);

    /**
     * Cards in one row; one by default.
     */
    public int getColumnCount() {
        return 1;
    }

    /**
     * Called for every row as it is shown; rows keep their own background by default.
     */
    protected void setRowBackground(View row, int position) {
    }

    public Context getContext() {
        return context;
    }

    public void setListener(cn.dorreza.library.views.base.listener.CardAdapter listener) {
        this.listener = listener;
    }

    public void setData(List<T> items) {
        data.clear();
        if (items != null) {
            data.addAll(items);
        }
    }

    public void addData(List<T> items) {
        if (items != null) {
            data.addAll(items);
        }
    }

    public int getDataCount() {
        return data.size();
    }

    @Override
    public int getCount() {
        int columns = getColumnCount();
        // Rounds up: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, the last holding one item,
        // and 0 items give 0 rows.
        return (data.size() + columns - 1) / columns;
    }

    @Override
    public Object getItem(int position) {
        int columns = getColumnCount();
        int start = position * columns;
        // Returns a view onto data, not a copy; for example, row 2 of 7 items in 3 columns is
        // subList(6, 7).
        return data.subList(start, Math.min(start + columns, data.size()));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        int columns = getColumnCount();
        List<Card> cards;
        if (convertView == null) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Before the parent is measured its width is 0, so the screen width is used. Each card
            // is created for a fixed share, such as 1080 / 3 = 360 px, while the weight-1 params
            // below split the real row width.
            int rowWidth = parent.getWidth() > 0 ? parent.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
            cards = new ArrayList<Card>();
            for (int i = 0; i < columns; i++) {
                Card card = new Card(createViewHolder(rowWidth / columns));
                row.addView(card.holder.getCardView(),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                // Child views are registered once per card, when the row is made; later rebinds
                // keep those listeners, which read the Card's current item.
                bindChildViews(card.holder.getViewHolder(), card);
                cards.add(card);
            }
            row.setTag(cards);
            convertView = row;
        } else {
            cards = (List<Card>) convertView.getTag();
        }

        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            int index = position * columns + i;
            if (index < data.size()) {
                card.data = data.get(index);
                card.holder.getCardView().setVisibility(View.VISIBLE);
                // The holder carries the item's index in data, not the row position.
                bindViewHolder(new CardDataHolder<T>(card.data, index), card.holder.getViewHolder());
            } else {
                card.data = null;
                // INVISIBLE keeps the empty slot's space, so the other cards keep their width;
                // null data makes its clicks do nothing.
                card.holder.getCardView().setVisibility(View.INVISIBLE);
            }
        }
        setRowBackground(convertView, position);

        // For example, with 10 rows and loadAheadRows 2 the check fires on rows 8 and 9. Every
        // bind of such a row posts again, so refreshFooter can run several times for one page.
        if (listener != null && position >= getCount() - loadAheadRows) {
            // Posted, so the screen may change the list's footer outside this layout pass.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because setListener(null) may run before the posted task
                    // executes.
                    if (listener != null) {
                        listener.refreshFooter();
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * One card slot of a row and the item it currently shows.
     */
    private class Card implements ChildViewsClickHandler, View.OnClickListener {
        /**
         * The holder is fixed for the slot's life; data changes on each bind and is null for an
         * empty slot.
         */
        final CardViewHolder<VH> holder;
        T data;

        Card(CardViewHolder<VH> holder) {
            this.holder = holder;
            holder.getCardView().setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (data != null) {
                onCardClicked(data);
            }
        }

        @Override
        public void registerChildView(View childView) {
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (data != null) {
                        onChildClicked(v, data, v.getId());
                    }
                }
            });
        }
    }
}
