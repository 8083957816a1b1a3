/*
 * Each city owns its districts in districdlist, which starts empty rather than null so it can be
 * appended to at once.
 */
package cn.dorreza.library.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A city, as the address lists and province_data.xml give it.
 */
public class AddrCity {
    public String Id;
    public String Name;
    public List<AddrDistric> districdlist = new ArrayList<AddrDistric>();
}
