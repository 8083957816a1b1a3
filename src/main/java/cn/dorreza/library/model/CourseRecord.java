/*
 * Plain data holder for a recorded course that extends CourseEntity with a content type,
 * description, content picture and a separate picture. Each getter returns its field and each
 * setter overwrites it without checks, so null and empty strings pass through unchanged.
 */
package cn.dorreza.library.model;

/**
 * 录制课程的实体
 *
 */
public class CourseRecord extends CourseEntity {
    /**
     * ContentType : 3
     * Description : 描述
     */

    private int ContentType;
    private String Description;
    private String ContentPicture;

    private String Picture;

    public int getContentType() {
        return ContentType;
    }

    public void setContentType(int ContentType) {
        this.ContentType = ContentType;
    }

    public String getPicture() {
        return Picture;
    }

    public void setPicture(String picture) {
        Picture = picture;
    }

    /**
     * Overrides the parent's accessor so that it reads this class's own Description field.
     */
    @Override
    public String getDescription() {
        return Description;
    }

    @Override
    public void setDescription(String Description) {
        this.Description = Description;
    }

    @Override
    public String getContentPicture() {
        return ContentPicture;
    }

    @Override
    public void setContentPicture(String ContentPicture) {
        this.ContentPicture = ContentPicture;
    }
}
