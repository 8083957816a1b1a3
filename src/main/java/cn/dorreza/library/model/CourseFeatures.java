/*
 * Adds a list of ItemsEntity pages, each with a pagination label, a description and a picture, to
 * the shared CourseEntity fields. ItemsEntity implements Serializable because the outer class
 * inherits it, and an unserializable element in Items would make writing the course fail. The list
 * is returned by reference and is null until set.
 */
package cn.dorreza.library.model;

import java.io.Serializable;
import java.util.List;

/**
 * 课程特色: guide pages of a course.
 */
public class CourseFeatures extends CourseEntity {
    private List<ItemsEntity> Items;

    public List<ItemsEntity> getItems() {
        return Items;
    }

    public void setItems(List<ItemsEntity> items) {
        Items = items;
    }

    public static class ItemsEntity implements Serializable {
        private String Pagination;
        private String Description;
        private String Picture;

        public String getPagination() {
            return Pagination;
        }

        public void setPagination(String pagination) {
            Pagination = pagination;
        }

        public String getDescription() {
            return Description;
        }

        public void setDescription(String description) {
            Description = description;
        }

        public String getPicture() {
            return Picture;
        }

        public void setPicture(String picture) {
            Picture = picture;
        }
    }
}
