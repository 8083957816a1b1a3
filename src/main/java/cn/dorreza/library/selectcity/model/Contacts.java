package cn.dorreza.library.selectcity.model;

/**
 * A city as a search result: its name, with the NameSort letter kept as the pinyin.
 */
public class Contacts extends City {
}
