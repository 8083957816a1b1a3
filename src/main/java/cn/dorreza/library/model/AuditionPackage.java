/*
 * Adds one list of item titles to everything RecommendPackage holds; the list stays null until
 * set.
 */
package cn.dorreza.library.model;

import java.util.List;

/**
 * A trial listening package: a recommended package plus the titles of its items.
 */
public class AuditionPackage extends RecommendPackage {
    private List<String> ItemTitleList;

    public List<String> getItemTitleList() {
        return ItemTitleList;
    }

    public void setItemTitleList(List<String> itemTitleList) {
        ItemTitleList = itemTitleList;
    }
}
