/*
 * Four public strings, all null until a caller assigns them directly.
 */
package cn.dorreza.library.model;

/**
 * An address picked in the address picker.
 */
public class ShippingAddressVo {
    public String provinceName;
    public String cityName;
    public String districtName;
    public String districtId;
}
