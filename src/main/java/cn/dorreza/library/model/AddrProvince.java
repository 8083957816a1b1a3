/*
 * The root of the address tree: each province owns its cities in citylist, which starts empty
 * rather than null.
 */
package cn.dorreza.library.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A province, as the address lists and province_data.xml give it.
 */
public class AddrProvince {
    public String Id;
    public String Name;
    public List<AddrCity> citylist = new ArrayList<AddrCity>();
}
