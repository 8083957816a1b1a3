/*
 * Data holder for a video course entry that extends CourseEntity with a content type, description,
 * content picture, picture, resource id, show type and a ResourceEntity object. Getters return the
 * stored field and setters replace it without validation. The description and content-picture
 * pairs override the parent's accessors so they use this class's own fields.
 */
package cn.dorreza.library.model;

/**
 * 录制课程的实体
 *
 */
public class CourseVideo extends CourseEntity {
    /**
     * ContentType : 3
     * Description : 描述
     * Resource : {"Audio":"","Thumbnail":"","Script":""}
     */

    private int ContentType;
    private String Description;
    private String ContentPicture;

    private String Picture;

    public int getResourceId() {
        return ResourceId;
    }

    public void setResourceId(int resourceId) {
        ResourceId = resourceId;
    }

    private int ResourceId;
    public String getPicture() {
        return Picture;
    }

    public void setPicture(String picture) {
        Picture = picture;
    }

    public int getContentType() {
        return ContentType;
    }

    public void setContentType(int ContentType) {
        this.ContentType = ContentType;
    }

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

    /**
     * Held by reference: getResource returns the same object that setResource received, and it is
     * null until set.
     */
    private ResourceEntity Resource;

    public ResourceEntity getResource() {
        return Resource;
    }

    public void setResource(ResourceEntity Resource) {
        this.Resource = Resource;
    }

    private String ShowType;

    public String getShowType()
    {
        return ShowType;
    }

    public void setShowType(String showType)
    {
        ShowType = showType;
    }
}
