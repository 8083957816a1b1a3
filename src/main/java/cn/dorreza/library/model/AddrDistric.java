/*
 * The leaf of the province, city and district tree: an Id and a Name.
 */
package cn.dorreza.library.model;

/**
 * A district, as the address lists and province_data.xml give it.
 */
public class AddrDistric {
    public String Id;
    public String Name;
}
