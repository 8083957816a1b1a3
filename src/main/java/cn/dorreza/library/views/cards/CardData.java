/*
 * A namespace for CardDataHolder, which CardAdapter builds anew for every card bind and passes to
 * bindViewHolder; its position indexes the flat item list.
 */
package cn.dorreza.library.views.cards;

/**
 * Data side of a card list.
 */
public final class CardData {

    private CardData() {
    }

    /**
     * One card's item together with its index in the adapter's data.
     */
    public static class CardDataHolder<T> {
        private final T data;
        private final int position;

        public CardDataHolder(T data, int position) {
            this.data = data;
            this.position = position;
        }

        public T getData() {
            return data;
        }

        public int getPosition() {
            return position;
        }
    }
}
