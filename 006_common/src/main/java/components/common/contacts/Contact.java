package components.common.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import components.base.mapper.TimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

// Base of every contact (client, customer, location, recipient): number, names, address and how to reach it
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class Contact {

	public String contactId = String.valueOf(-1);
	public String contactNo = "";
	public int contactType = ContactTypes.Unknown.getValue();
	public String company = "";
	public String name1 = "";
	public String name2 = "";
	public String street = "";
	public String zip = "";
	public String city = "";
	public String country = "";
	public String phone = "";
	public String mail = "";
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	// "name1 name2", or the company if the contact has no name
	public String fqName() {
		String name = (nvl(name1) + " " + nvl(name2)).trim();
		return name.isEmpty() ? nvl(company).trim() : name;
	}

	// "name2, name1"
	public String fqName2() {
		if (nvl(name1).trim().isEmpty() || nvl(name2).trim().isEmpty()) {
			return fqName();
		}
		return name2.trim() + ", " + name1.trim();
	}

	// the name with the company: "name1 name2 (company)"
	public String fqName3() {
		String name = fqName();
		String comp = nvl(company).trim();
		return comp.isEmpty() || comp.equals(name) ? name : name + " (" + comp + ")";
	}

	// name of the contact in lists: "contactNo - company"
	public String getGroupName() {
		String name = nvl(company).trim().isEmpty() ? fqName() : company.trim();
		return nvl(contactNo).trim().isEmpty() ? name : contactNo.trim() + " - " + name;
	}

	// first address line: the company, or the name
	public String getAddressPart1() {
		return nvl(company).trim().isEmpty() ? fqName() : company.trim();
	}

	// second address line: "street, zip city"
	public String getAddressPart2() {
		String place = (nvl(zip) + " " + nvl(city)).trim();
		String street = nvl(this.street).trim();
		return street.isEmpty() ? place : place.isEmpty() ? street : street + ", " + place;
	}

	public void updateTimestamp() {
		recordTimestamp = new Timestamp(System.currentTimeMillis());
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
