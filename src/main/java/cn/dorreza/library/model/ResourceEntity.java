/*
 * Holds one media path string and implements Serializable, so it can travel with Java
 * serialization; the path is null until set.
 */
package cn.dorreza.library.model;

import java.io.Serializable;

/**
 * The media file of a course content, a path on the media host.
 */
public class ResourceEntity implements Serializable {
    private String ResourcePath;

    public String getResourcePath() {
        return ResourcePath;
    }

    public void setResourcePath(String resourcePath) {
        ResourcePath = resourcePath;
    }
}
