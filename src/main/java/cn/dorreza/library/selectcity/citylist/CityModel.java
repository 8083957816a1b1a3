/*
 * Holds one city's id, display name and sort key, filled through setters. Every field stays null
 * until it is set.
 */
package cn.dorreza.library.selectcity.citylist;

import java.io.Serializable;

/**
 * One row of the _city table (CityId, CityName, NameSort). Serializable so the search screen can
 * hand the chosen city back to CityList in the "city" extra.
 */
public class CityModel implements Serializable {
    private String cityID;
    private String cityName;
    /**
     * Sort key from the NameSort column, the column CitySearcher orders its loaded cities by.
     */
    private String nameSort;

    public String getCityID() {
        return cityID;
    }

    public void setCityID(String cityID) {
        this.cityID = cityID;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getNameSort() {
        return nameSort;
    }

    public void setNameSort(String nameSort) {
        this.nameSort = nameSort;
    }
}
