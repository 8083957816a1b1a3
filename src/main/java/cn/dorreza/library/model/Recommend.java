/*
 * Holds one recommended resource id, null until setId is called.
 */
package cn.dorreza.library.model;

/**
 * The id of a recommended resource.
 */
public class Recommend {
    private String Id;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }
}
