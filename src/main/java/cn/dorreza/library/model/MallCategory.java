/*
 * Keeps a mall category's name, image and link URL exactly as the setters receive them; each is
 * null until set.
 */
package cn.dorreza.library.model;

/**
 * A mall category shown in the discovery list.
 */
public class MallCategory {
    private String name;
    private String image;
    private String url;

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
