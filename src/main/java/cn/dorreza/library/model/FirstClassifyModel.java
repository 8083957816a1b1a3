/*
 * Pairs a first-level category name with the list of its second-level entries, giving one node of
 * a two-level category tree; both fields stay null until their setters run.
 */
package cn.dorreza.library.model;

import java.util.ArrayList;

/**
 * 一级分类: a group name and its second-level categories.
 */
public class FirstClassifyModel {
    private String firstClassifyName;
    private ArrayList<SecondClassifyModel> secondClassifyModelArrayList;

    public String getFirstClassifyName() {
        return firstClassifyName;
    }

    public void setFirstClassifyName(String firstClassifyName) {
        this.firstClassifyName = firstClassifyName;
    }

    /**
     * Hands back the stored list, not a copy, so edits made through it change this node.
     */
    public ArrayList<SecondClassifyModel> getSecondClassifyModelArrayList() {
        return secondClassifyModelArrayList;
    }

    public void setSecondClassifyModelArrayList(ArrayList<SecondClassifyModel> secondClassifyModelArrayList) {
        this.secondClassifyModelArrayList = secondClassifyModelArrayList;
    }
}
