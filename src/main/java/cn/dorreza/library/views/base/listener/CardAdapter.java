/*
 * A screen implements this and hands it to the cards CardAdapter's setListener; calls arrive
 * posted to the list's queue.
 */
package cn.dorreza.library.views.base.listener;

/**
 * Listener of a card list: the adapter calls refreshFooter() when its last rows are shown, so the
 * screen can update its load-more footer and request the next page.
 */
public interface CardAdapter {
    void refreshFooter();
}
