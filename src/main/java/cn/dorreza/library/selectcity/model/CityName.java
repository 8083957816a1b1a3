/*
 * Cloneable holder of a single name; clone() is a shallow Object.clone copy.
 */
package cn.dorreza.library.selectcity.model;

public class CityName implements  Cloneable{
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
