/*
 * A holder type only: the private constructor blocks instances, and each card slot inside
 * CardAdapter implements the nested interface.
 */
package cn.dorreza.library.views.cards;

import android.view.View;

/**
 * Child views of a card that react to clicks on their own.
 */
public final class CardChildViews {

    private CardChildViews() {
    }

    /**
     * Given to CardAdapter.bindChildViews: a view registered here reports its clicks to
     * CardAdapter.onChildClicked with the card's current item and the view's id.
     */
    public interface ChildViewsClickHandler {
        void registerChildView(View childView);
    }
}
