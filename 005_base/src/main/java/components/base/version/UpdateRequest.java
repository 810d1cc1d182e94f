/*
 * Holds one update-check message as a JAXB-mapped bean with public fields covering product,
 * platform, Java, customer, license and booking data, key lists, update details and a success flag
 * with result text. getBase64 turns the object into XML through XMLMapper and then into a Base64
 * string. fromBase64 reverses that: it decodes the Base64, rewrites German umlauts and ß as
 * numeric character references, and parses the XML back into a new instance. The class keeps no
 * state beyond its fields, and no call order is required.
 */
package components.base.version;

import components.base.mapper.DateAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class UpdateRequest {

	/**
	 * Starts false and stays so unless a caller or the parsed XML sets it.
	 */
	public boolean autoRequest = false;

    public String productId;
    public String productBrand;
    public String productLine;
    public int productType;
    public String productVersion;
    public String productMainVersion;
    public String productBuildno;
    /**
     * Every Date field goes through DateAdapter to get its XML text form.
     */
    @XmlJavaTypeAdapter(DateAdapter.class)
    public Date productReleaseDate;
    
    public String osVersion;
    public String osName;
    public String osArch;
    public String javaVersion;
    public String javaVendor;
    public String javaSpecVersion;
    public String javaMajorVersion;
    
    public String dealerNo;
    public String customerNo;
    public String customerName;
    public String manufacturer;
    public String model;
    public int usedLicenses;
    public int activatedLicenses;
    public int neededLicenses;
    public int managedDevices;
    public int unmanagedDevices;
    
    @XmlJavaTypeAdapter(DateAdapter.class)
    public Date productSupportUntil;
    @XmlJavaTypeAdapter(DateAdapter.class)
    public Date productLicenseUntil;

    /**
     * Each key list starts out empty rather than null, so code can add keys to a freshly built
     * request at once.
     */
    public List<String> productKeys = new ArrayList<String>();
    public List<String> productExtKeys = new ArrayList<String>();
    public List<String> supportKeys = new ArrayList<String>();
    public List<String> activationKeys = new ArrayList<>();
    public List<String> newProductExtKeys = new ArrayList<String>();
    public List<String> newSupportKeys = new ArrayList<String>();
    
    /**
     * The update flags stay false until something fills them in.
     */
    public boolean updateAvailable = false;
    public boolean updateUseable = false;
    public String updateVersion;
    public String updateBuildno;
    public String updateRequiredVersion;
    @XmlJavaTypeAdapter(DateAdapter.class)
    public Date updateReleaseDate;
    public String updateFileName;
    
    public boolean success;
    public String resultMessage;
    
    public String bookingClientId;
    public int bookingServiceType;
    public int bookingType;

    @XmlTransient
    public String getBase64() throws Exception{
        // new String(byte[]) and getBytes() both use the platform default charset, so non-ASCII
        // text survives the round trip only when both ends share that charset.
        String xml = new String(XMLMapper.toXML(this));
        String base64 = new String(Base64.encode(xml.getBytes()));
        return base64;
    }
    
    /**
     * Replaces each of the seven letters with its decimal numeric reference and leaves everything
     * else unchanged, so "Müller" becomes "M&#252;ller". Because the references are plain ASCII,
     * the order of the replacements does not matter.
     */
    public static String escapeUml(String xml) {
		xml = xml.replace("ü", "&#252;");
		xml = xml.replace("ö", "&#246;");
		xml = xml.replace("ä", "&#228;");
		xml = xml.replace("Ä", "&#196;");
		xml = xml.replace("Ö", "&#214;");
		xml = xml.replace("Ü", "&#220;");
		xml = xml.replace("ß", "&#223;");
		return xml;
    }
    
    public static UpdateRequest fromBase64(String base64) throws Exception {
        String xml = new String(Base64.decode(base64));
        // Escaping runs before parsing, so the XML parser sees these letters only as ASCII
        // references, whatever charset the decoding produced.
        xml = escapeUml(xml);
        return XMLMapper.fromXML(xml, UpdateRequest.class);
    }

	/**
	 * Only some fields are printed; the Java, manufacturer, model, device-count, activation-key,
	 * updateBuildno and booking fields are left out.
	 */
	@Override
	public String toString() {
		return "UpdateRequest [autoRequest=" + autoRequest + ", productId="
				+ productId + ", productBrand=" + productBrand
				+ ", productLine=" + productLine + ", productType="
				+ productType + ", productVersion=" + productVersion
				+ ", productMainVersion=" + productMainVersion
				+ ", productBuildno=" + productBuildno + ", productReleaseDate="
				+ productReleaseDate + ", osVersion=" + osVersion + ", osName="
				+ osName + ", osArch=" + osArch + ", dealerNo=" + dealerNo
				+ ", customerNo=" + customerNo + ", customerName="
				+ customerName + ", usedLicenses=" + usedLicenses
				+ ", activatedLicenses=" + activatedLicenses + ", neededLicenses=" + neededLicenses
				+ ", productSupportUntil=" + productSupportUntil
				+ ", productLicenseUntil=" + productLicenseUntil
				+ ", productKeys=" + productKeys + ", productExtKeys="
                                + productExtKeys + ", supportKeys=" + supportKeys
                                + ", newProductExtKeys=" + newProductExtKeys
                                + ", newSupportKeys=" + newSupportKeys
                                + ", updateAvailable=" + updateAvailable + ", updateUseable=" + updateUseable
				+ ", updateVersion=" + updateVersion
				+ ", updateRequiredVersion=" + updateRequiredVersion
				+ ", updateReleaseDate=" + updateReleaseDate
				+ ", updateFileName=" + updateFileName + ", success="
				+ success + ", resultMessage=" + resultMessage + "]";
	}
}
