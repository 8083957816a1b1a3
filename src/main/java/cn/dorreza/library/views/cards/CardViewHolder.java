/*
 * A subclass's createViewHolder returns this; CardAdapter puts getCardView into the row, attaches
 * its click listener and passes getViewHolder to the bind methods.
 */
package cn.dorreza.library.views.cards;

import android.view.View;

/**
 * One card of a row: its root view and the caller's holder of the card's inner views.
 */
public class CardViewHolder<VH> {
    private final View cardView;
    private final VH viewHolder;

    public CardViewHolder(View cardView, VH viewHolder) {
        this.cardView = cardView;
        this.viewHolder = viewHolder;
    }

    public View getCardView() {
        return cardView;
    }

    public VH getViewHolder() {
        return viewHolder;
    }
}
