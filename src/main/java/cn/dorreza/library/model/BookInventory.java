/*
 * Holds one book's stock record as a plain bean: a quantity, a lock flag, a sale flag and a list
 * of nested LocationViews, each pairing a location view name with a list of picture paths. Every
 * accessor reads or writes its field directly, with no checks or defaults, so an unset list stays
 * null and an unset count stays 0.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A book's stock in the library: count, lock and sale state, and where it stands.
 */
public class BookInventory {
    private int bookQty;
    private boolean isLock;
    private boolean isOnSale;
    /**
     * Null until setLocationViewsList is called; the getter hands back the same list object, so a
     * caller's edits to it show through here.
     */
    private List<LocationViews> locationViewsList;

    public int getBookQty() {
        return bookQty;
    }

    public void setBookQty(int bookQty) {
        this.bookQty = bookQty;
    }

    public boolean isLock() {
        return isLock;
    }

    public void setIsLock(boolean isLock) {
        this.isLock = isLock;
    }

    public boolean isOnSale() {
        return isOnSale;
    }

    public void setIsOnSale(boolean isOnSale) {
        this.isOnSale = isOnSale;
    }

    public List<LocationViews> getLocationViewsList() {
        return locationViewsList;
    }

    public void setLocationViewsList(List<LocationViews> locationViewsList) {
        this.locationViewsList = locationViewsList;
    }

    public static class LocationViews {
        private String locationViewName;
        private List<String> picPaths;

        public String getLocationViewName() {
            return locationViewName;
        }

        public void setLocationViewName(String locationViewName) {
            this.locationViewName = locationViewName;
        }

        public List<String> getPicPaths() {
            return picPaths;
        }

        public void setPicPaths(List<String> picPaths) {
            this.picPaths = picPaths;
        }
    }
}
