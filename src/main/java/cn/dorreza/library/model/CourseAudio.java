/*
 * Adds a title, a picture, an audio description and a ResourceEntity to the shared CourseEntity
 * fields. The same four fields exist on Content, so a Content of this kind can be copied onto a
 * CourseAudio field by field.
 */
package cn.dorreza.library.model;

/**
 * 音频课程: a course page with an audio to play.
 */
public class CourseAudio extends CourseEntity {
    private String Title;
    private String Picture;
    private String AudioDescription;
    private ResourceEntity Resource;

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
}
