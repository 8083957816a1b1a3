/*
 * Cloneable group of City objects with a selected flag and a position, where -1 means no position
 * has been set. getCities returns the live list, so callers edit the group's contents directly.
 */
package cn.dorreza.library.selectcity.model;

import java.util.ArrayList;
import java.util.List;

public class CityGroup implements   Cloneable{

    private boolean selected = false;
    private int position = -1;
    private List<City> cities=new ArrayList<City>();
    
    public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public List<City> getCities() {
        return cities;
    }

    public CityGroup() {

    }

    @Override
    public Object clone() throws CloneNotSupportedException {
    	
    	// super.clone copies selected and position but would share the list. A fresh list filled
    	// with cloned City objects lets the copy and the original change independently.
    	CityGroup obj = (CityGroup) super.clone();
    	obj.cities=new ArrayList<City>();
    	for (City city : cities) {
			obj.cities.add((City) city.clone());
		}
        return obj;
    }
}
