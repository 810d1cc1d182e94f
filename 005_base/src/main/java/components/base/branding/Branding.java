package components.base.branding;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Product, agent, service and schema names of the installed brand. They are read from lib/brand.nfo
 * (a properties file, replaced when a branding set is loaded); missing keys keep the SimpleClicks names.
 */
public class Branding {

	public static final String brandFile = "lib/brand.nfo";

	public static String brand;
	public static Date brandDate;
	public static String agentName;
	public static String agentShortName;
	public static String agentSchemaName;
	public static String agentWinServiceName;
	public static String agentNixServiceName;
	public static String agentMacServiceName;
	public static String serverShortName;

	static {
		reloadBranding();
	}

	public static synchronized void reloadBranding() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(brandFile)) {
			p.load(in);
		} catch (Exception e) {
			// no brand file: keep the defaults
		}
		brand = p.getProperty("brand", "SimpleClicks");
		agentName = p.getProperty("agent.name", brand + " Agent");
		agentShortName = p.getProperty("agent.shortname", brand);
		agentSchemaName = p.getProperty("agent.schemaname", "scagent");
		agentWinServiceName = p.getProperty("agent.winservicename", brand);
		agentNixServiceName = p.getProperty("agent.nixservicename", brand.toLowerCase());
		agentMacServiceName = p.getProperty("agent.macservicename", brand.toLowerCase() + ".agent");
		serverShortName = p.getProperty("server.shortname", agentShortName);
		try {
			brandDate = new SimpleDateFormat("dd.MM.yyyy").parse(p.getProperty("brand.date"));
		} catch (Exception e) {
			brandDate = null;
		}
	}
}
