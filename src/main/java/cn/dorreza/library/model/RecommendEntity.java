/*
 * Public fields are set directly; resourceType is 0 and resource is null until assigned.
 */
package cn.dorreza.library.model;

/**
 * An entry of the recommend list; resource is the JSON text of the entry itself, read by its type.
 */
public class RecommendEntity {
    public int resourceType;
    public String resource;
}
