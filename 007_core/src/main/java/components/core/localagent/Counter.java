/*
 * Holds one reading of a device's usage counters as a JAXB-bindable root element, with public
 * fields read and written directly and the reading time kept in counterDate.
 */
package components.core.localagent;

import components.base.mapper.XmlTimestampAdapter;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public class Counter {
	//Device counter
	public long lifeCount = -99999;

	/**
	 * Every counter starts at -99999, so a field never filled in stays distinguishable from a
	 * genuine count of zero.
	 */
	public long printerColor=-99999;
	public long printerMono=-99999;
	public long copierColor=-99999;
	public long copierMono=-99999;
	public long faxMono=-99999;
	public long faxColor=-99999;
	public long scannerCopier=-99999;
	public long scannerFax=-99999;
	public long scannerOther=-99999;
	public long duplex=-99999;
	public long stapples=-99999;

	//Paper counts
	public long pagesColorA4=-99999;
	public long pagesMonoA4=-99999;
	public long pagesColorA3=-99999;
	public long pagesMonoA3=-99999;
	public long pagesColorA5=-99999;
	public long pagesMonoA5=-99999;
	public long pagesColorOther=-99999;
	public long pagesMonoOther=-99999;

	/**
	 * The adapter handles the conversion between java.sql.Timestamp and its XML text, since JAXB
	 * has no built-in mapping for that type.
	 */
	@XmlJavaTypeAdapter(XmlTimestampAdapter.class)
	public Timestamp counterDate;
}
