/*
 * Serves as the base class that Content, Course, CourseAudio and CourseFeatures extend, giving
 * every course page the same five string fields. The colours are kept as strings and are not
 * parsed here. Because it implements Serializable, its subclasses are serializable too, and any
 * object they hold must be serializable as well; CourseFeatures.ItemsEntity implements the
 * interface for that reason.
 */
package cn.dorreza.library.model;

import java.io.Serializable;

/**
 * 课程内容的公共部分: the page title, its text and background colours, description and picture.
 */
public class CourseEntity implements Serializable {
    private String Title1;
    private String TextColour;
    private String BackgroundColour;
    private String Description;
    private String ContentPicture;

    public String getTitle1() {
        return Title1;
    }

    public void setTitle1(String title1) {
        Title1 = title1;
    }

    public String getTextColour() {
        return TextColour;
    }

    public void setTextColour(String textColour) {
        TextColour = textColour;
    }

    public String getBackgroundColour() {
        return BackgroundColour;
    }

    public void setBackgroundColour(String backgroundColour) {
        BackgroundColour = backgroundColour;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getContentPicture() {
        return ContentPicture;
    }

    public void setContentPicture(String contentPicture) {
        ContentPicture = contentPicture;
    }
}
