/*
 * Builds a list of provinces, each holding its cities and their districts, from the SAX events of
 * an address XML document. Opening a Province, City or district element creates a fresh object
 * named from its first attribute. Closing that element appends the object to the list one level
 * up, so the tree depends on the document nesting districts inside cities inside provinces. Text
 * content is ignored.
 */
package cn.dorreza.library.common;

import cn.dorreza.library.model.AddrCity;
import cn.dorreza.library.model.AddrDistric;
import cn.dorreza.library.model.AddrProvince;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AddressXmlHandler extends DefaultHandler {
	  private List<AddrProvince> provinces = new ArrayList<AddrProvince>();
	  
	  public List<AddrProvince> getProvinces(){
	    return provinces;
	  }
	  AddrProvince currentProvince = new AddrProvince();
	  AddrCity currentCity = new AddrCity();
	  AddrDistric currentDistrict = new AddrDistric();
	  
	  @Override
	  public void startDocument() throws SAXException {
	  }
	  /**
	   * 处理开始标签
	   */
	  @Override
	  public void startElement(String namespaceURI, String localName,
	      String qName, Attributes atts) throws SAXException {
		  if (qName.equals("Province")) {
			  currentProvince = new AddrProvince();
			  // Attributes are read by position, not by name, so the name must be the first
			  // attribute and, for district, the id must be the second.
			  currentProvince.Name = atts.getValue(0);
		  }
		  else if (qName.equals("City")) {
			  currentCity = new AddrCity();
			  currentCity.Name = atts.getValue(0);
		  }
		  else if (qName.equals("district")) {
			  currentDistrict = new AddrDistric();
			  currentDistrict.Name = atts.getValue(0);
			  currentDistrict.Id = atts.getValue(1);
		  }
	  }
	  /**
	   * 处理结束标签
	   */
	  @Override
	  public void endElement(String uri, String localName, String qName)
	      throws SAXException {
	    //遇到结束标签的时候，我们要把getter完整对象添加list
	   if (qName.equals("district")) {
		   currentCity.districdlist.add(currentDistrict);
	    } else if (qName.equals("City")) {
	    	currentProvince.citylist.add(currentCity);
	    } else if (qName.equals("Province")) {
	    	provinces.add(currentProvince);
	    }
	  }
	  /**
	   * 处理text
	   */
	  @Override
	  public void characters(char[] ch, int start, int length)
	      throws SAXException {
	  }
}
