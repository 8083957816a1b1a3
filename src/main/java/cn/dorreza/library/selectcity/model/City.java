/*
 * Plain cloneable holder for a city's name, pinyin and code. The code has a setter but no getter,
 * and clone() is a shallow field copy that CityGroup.clone relies on.
 */
package cn.dorreza.library.selectcity.model;

public class City implements   Cloneable {
    private String name;
    private String pinyin;
    private String code;

    public  City(){
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
