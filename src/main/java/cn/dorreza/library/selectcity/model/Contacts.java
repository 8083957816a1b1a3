package cn.dorreza.library.selectcity.model;

/**
 * A city as a search result: its name, with its pinyin (the PinYin column of _city).
 */
public class Contacts extends City {
}
