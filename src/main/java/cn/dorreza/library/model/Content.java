/*
 * Holds one course page whose kind is not yet fixed. Besides the shared CourseEntity fields, it
 * keeps the union of the fields its kinds need, so a single parse can capture everything and the
 * page can later be read as one kind. Which fields are filled depends on ContentType, and the
 * others stay null.
 */
package cn.dorreza.library.model;

/**
 * A page of a course, as "course/content" lists them; ContentType tells its kind.
 */
public class Content extends CourseEntity {
    private int ContentType;

    public int getContentType() {
        return ContentType;
    }

    public void setContentType(int contentType) {
        ContentType = contentType;
    }

    // The fields of the page's own kind (CourseFeatures, CourseAudio, CourseRecord, CourseVideo,
    // CourseTopics), kept so the page can be read again as that kind.
    private String Title;
    private String Picture;
    private String AudioDescription;
    private ResourceEntity Resource;
    /**
     * A raw fastjson JSONArray, so its items stay untyped until they are converted to the item
     * type of the page's kind.
     */
    private com.alibaba.fastjson.JSONArray Items;

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getPicture() {
        return Picture;
    }

    public void setPicture(String picture) {
        Picture = picture;
    }

    public String getAudioDescription() {
        return AudioDescription;
    }

    public void setAudioDescription(String audioDescription) {
        AudioDescription = audioDescription;
    }

    public ResourceEntity getResource() {
        return Resource;
    }

    public void setResource(ResourceEntity resource) {
        Resource = resource;
    }

    public com.alibaba.fastjson.JSONArray getItems() {
        return Items;
    }

    public void setItems(com.alibaba.fastjson.JSONArray items) {
        Items = items;
    }
}
