/*
 * Holds one set of device page counters: print, copy, fax, scan, duplex, staple and per-paper-size
 * counts, each split into colour, mono and colour levels, along with dates, clearing state and
 * attached counter rows. The instance is serialized as XML, JSON and a store entity, and it is
 * Serializable. Every long counter uses -99999 to mean "not reported". Each method that merges,
 * zeroes, divides, adds, derives totals or takes differences checks for that marker, so missing
 * values never enter the arithmetic. calculateTotals must run after the component counters are
 * filled, because it builds the function, level and grand totals from them. buildCounterSum turns
 * two readings into the usage between them.
 */
package components.core.device;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import components.base.mapper.TimestampAdapter;
import components.base.utils.BeanUtils;
import components.common.calculator.Calculator;
import components.common.mapper.StoreMapper;
import components.core.device.definition.DeviceDefinition;
import components.core.device.enums.CounterTypes;
import components.core.device.list.TCounterList;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB writes the XML elements in this order, and it rejects a mapped public field that is missing
 * from the list. A new counter field therefore needs an entry here, as well as handling in
 * updateUnsetValues, zeroUnsetValues, applyAvarageFaktor, add and buildCounterSum.
 */
@XmlType(propOrder = { "counterId", "deviceId", "counterType", "lifeCount",
		"total", "totalColor", "totalColorLevel1", "totalColorLevel2",
		"totalColorLevel3", "totalColorLevel0", "totalMono", "printerTotal", "printerColor",
		"printerColorLevel1", "printerColorLevel2", "printerColorLevel3", "printerColorLevel0",
		"printerMono", "copierTotal", "copierColor", "copierColorLevel1", "copierColorLevel2", "copierColorLevel3", "copierColorLevel0", "copierMono",
		"faxMono", "faxColor", "faxColorLevel1", "faxColorLevel2", "faxColorLevel3", "faxColorLevel0", "faxTotal", "scannerTotal", "scannerCopier",
		"scannerFax", "scannerOther", "duplex", "stapples", "pagesTotalA4",
		"pagesColorA4", "pagesColorA4Level1", "pagesColorA4Level2", "pagesColorA4Level3", "pagesColorA4Level0", "pagesMonoA4", "pagesTotalA3",
		"pagesColorA3", "pagesColorA3Level1", "pagesColorA3Level2", "pagesColorA3Level3", "pagesColorA3Level0", "pagesMonoA3",
		"pagesTotalA5", "pagesColorA5", "pagesColorA5Level1", "pagesColorA5Level2", "pagesColorA5Level3", "pagesColorA5Level0", "pagesMonoA5",
		"pagesTotalOther", "pagesColorOther","pagesColorOtherLevel1", "pagesColorOtherLevel2", "pagesColorOtherLevel3", "pagesColorOtherLevel0",
		"pagesMonoOther", "counterDate",
		"counterCheckDate", "cleared", "clearingId", "recordTimestamp",
		"counterMonth", "counterYear", "counterDay", "counterHour",
		"tCounters", "tCounter", "originId" })
@XmlRootElement
@StoreMapper.Entity
public class PrintCounter implements Serializable {

	// Fixed version id for Java serialization, so serialized instances stay readable while the
	// field set stays compatible.
	private static final long serialVersionUID = 1L;

	// Leaves every counter at the -99999 marker and every timestamp null. buildCounterSum relies
	// on this when it creates a fresh result.
	public PrintCounter() {

	}

	// Runs only when the garbage collector finalizes the object. Clearing the list also empties it
	// for any other object holding the same TCounterList reference.
	@Override
	protected void finalize() throws Throwable {
		if (tCounters != null)
			tCounters.clear();
		tCounters = null;
		tCounter = null;
		super.finalize();
	}

	// The state is copied reflectively from base first, and the resets below come after it so the
	// copy cannot overwrite them. The result keeps base's counter values but has id 0, the given
	// type, no clearing, and counterDate and recordTimestamp set to now. Reflection failures from
	// the copy reach the caller.
	public PrintCounter(PrintCounter base, int counterType) throws IllegalAccessException, NoSuchFieldException {
		BeanUtils.copyObject(base, this, true);
		this.counterId = 0;
		this.counterType = counterType;
		this.cleared = null;
		this.clearingId = 0;
		updateCounterDate();
		// If tCounter is non-null after the copy, updateTimestamp also forwards the stamp to that
		// row.
		updateTimestamp();
	}

	// Set to 0 on new and copied instances. copyTCounters hands this value to the attached row.
	public int counterId = 0;

	public int originId = 0;

	public String deviceId;

	// Numeric code that counterDesc resolves through CounterTypes. The copy constructor overwrites
	// it with its argument.
	public int counterType = 0;

	// Jackson emits this as an extra read-only property. It is a plain method and is not in the
	// XML property order, so JAXB does not write it.
	@JsonProperty
	public String counterDesc() {
		return CounterTypes.get(counterType).name();
	}

	// Every long counter starts at -99999, the "no value reported" marker. All methods compare
	// against this exact number, so 0 counts as a real reading. A negative value other than the
	// marker counts as set everywhere except calculateCounterPair, which turns any negative value
	// into the marker.
	public long lifeCount = -99999;

	// Derived by calculateTotals or calculateOIDTotal as totalColor plus totalMono.
	// buildCounterSum takes its difference directly instead of recomputing it.
	public long total = -99999;

	// Set by calculateTotals from the colour expression of the DeviceDefinition, and only when at
	// least one colour input is reported.
	public long totalColor = -99999;

	// calculateTotals overwrites each totalColorLevel field with the sum of the matching printer,
	// copier and fax level. The page-size level fields play no part in that sum.
	public long totalColorLevel1 = -99999;

	public long totalColorLevel2 = -99999;

	public long totalColorLevel3 = -99999;

	public long totalColorLevel0 = -99999;

	// Set by calculateTotals from the mono expression, and only when at least one mono input is
	// reported. Otherwise it keeps its earlier value.
	public long totalMono = -99999;

	// calculateTotals always overwrites this with printerColor plus printerMono, so a value the
	// device reported directly does not survive that call.
	public long printerTotal = -99999;

	public long printerColor = -99999;

	public long printerColorLevel1 = -99999;

	public long printerColorLevel2 = -99999;

	public long printerColorLevel3 = -99999;

	public long printerColorLevel0 = -99999;

	public long printerMono = -99999;

	// Recomputed from copierColor and copierMono in calculateTotals, under the same overwrite rule
	// as printerTotal.
	public long copierTotal = -99999;

	public long copierColor = -99999;

	public long copierColorLevel1 = -99999;

	public long copierColorLevel2 = -99999;

	public long copierColorLevel3 = -99999;

	public long copierColorLevel0 = -99999;

	public long copierMono = -99999;

	public long faxMono = -99999;

	public long faxColor = -99999;

	public long faxColorLevel1 = -99999;

	public long faxColorLevel2 = -99999;

	public long faxColorLevel3 = -99999;

	public long faxColorLevel0 = -99999;

	// Recomputed from faxColor and faxMono in calculateTotals, under the same overwrite rule as
	// printerTotal.
	public long faxTotal = -99999;

	// Recomputed in calculateTotals as the sum of scannerCopier, scannerFax and scannerOther,
	// skipping the ones that are unset.
	public long scannerTotal = -99999;

	public long scannerCopier = -99999;

	public long scannerFax = -99999;

	public long scannerOther = -99999;

	// duplex and stapples never feed a derived total. They are only merged, added, averaged and
	// differenced.
	public long duplex = -99999;

	public long stapples = -99999;

	// Unlike the function totals, each pagesTotal field is derived in calculateTotals only while
	// it is still unset. A reported total therefore wins over colour plus mono.
	public long pagesTotalA4 = -99999;

	public long pagesColorA4 = -99999;

	public long pagesColorA4Level1 = -99999;

	public long pagesColorA4Level2 = -99999;

	public long pagesColorA4Level3 = -99999;

	public long pagesColorA4Level0 = -99999;

	public long pagesMonoA4 = -99999;

	public long pagesTotalA3 = -99999;

	public long pagesColorA3 = -99999;

	public long pagesColorA3Level1 = -99999;

	public long pagesColorA3Level2 = -99999;

	public long pagesColorA3Level3 = -99999;

	public long pagesColorA3Level0 = -99999;

	public long pagesMonoA3 = -99999;

	public long pagesTotalA5 = -99999;

	public long pagesColorA5 = -99999;

	public long pagesColorA5Level1 = -99999;

	public long pagesColorA5Level2 = -99999;

	public long pagesColorA5Level3 = -99999;

	public long pagesColorA5Level0 = -99999;

	public long pagesMonoA5 = -99999;

	public long pagesTotalOther = -99999;

	public long pagesColorOther = -99999;

	public long pagesColorOtherLevel1 = -99999;

	public long pagesColorOtherLevel2 = -99999;

	public long pagesColorOtherLevel3 = -99999;

	public long pagesColorOtherLevel0 = -99999;

	public long pagesMonoOther = -99999;

	// TimestampAdapter converts the value for XML. updateCounterDate stamps it to now, and
	// buildCounterSum copies it from the start reading.
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp counterDate;

	// updateCheckDate stamps it to now. In a counter sum it comes from the end reading, so
	// counterDate and counterCheckDate together span the period.
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp counterCheckDate;

	// Time of clearing. setCleared sets it to now for a non-zero clearingId and to null for 0.
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp cleared;

	// isCleared depends only on this value being greater than 0, and never on the cleared
	// timestamp.
	public int clearingId;

	// updateTimestamp sets it to now. updateMaxTimestamp only ever moves it later.
	@XmlJavaTypeAdapter(TimestampAdapter.class)
	public Timestamp recordTimestamp;

	// No method in this class sets these date parts. They are only serialized and printed by
	// toString.
	public int counterMonth;
	public int counterYear;
	public int counterDay;
	public int counterHour;

	// Jackson skips this list, but it is still in the XML property order, so JAXB writes it.
	// finalize clears it.
	@JsonIgnore
	public TCounterList tCounters;

	// Receives updateTimestamp calls forwarded from this counter. copyTCounters replaces it with a
	// new row.
	@JsonIgnore
	public TCounterRow tCounter;

	// Plain setter. Nothing else is updated with it, including the attached rows.
	public void updateDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	// The time is taken from the system clock at the moment of the call. Forwarding to tCounter
	// lets the attached row be stamped together with this record.
	public void updateTimestamp() {
		recordTimestamp = new Timestamp(new Date().getTime());

		if (tCounter != null)
			tCounter.updateTimestamp();
	}

	// Keeps the later of the current stamp and the argument. For example, a current 10:00 and an
	// argument of 11:00 give 11:00, while an argument of 09:00 leaves 10:00. recordTimestamp and
	// the argument must both be non-null, because Timestamp.before reads both.
	public void updateMaxTimestamp(Timestamp timestamp) {
		if (this.recordTimestamp.before(timestamp))
			this.recordTimestamp = timestamp;
	}

	public void updateCounterDate() {
		this.counterDate = new Timestamp(new Date().getTime());
	}

	// Only counterCheckDate changes. counterDate and recordTimestamp keep their values.
	public void updateCheckDate() {
		this.counterCheckDate = new Timestamp(new Date().getTime());
	}

	// Fill-only merge: a field of this counter takes counter's value only when its own value is
	// the marker and counter's is not. Every long counter field is covered, while ids, dates and
	// rows are untouched. For example, total -99999 with counter.total 500 becomes 500 and sets
	// the flag, a total of 400 stays 400, and two unset totals stay unset. counter must be
	// non-null.
	public boolean updateUnsetValues(PrintCounter counter) {
		// A single flag is raised by any filled field. A true result means at least one counter
		// changed, not which one.
		boolean updated = false;

		// Both conditions are needed: the first keeps existing readings, and the second stops one
		// marker from overwriting another and raising the flag for nothing.
		if (this.lifeCount == -99999 && counter.lifeCount != -99999) {
			this.lifeCount = counter.lifeCount;
			updated = true;
		}

		if (this.total == -99999 && counter.total != -99999) {
			this.total = counter.total;
			updated = true;
		}

		if (this.totalColor == -99999 && counter.totalColor != -99999) {
			this.totalColor = counter.totalColor;
			updated = true;
		}

		if (this.totalColorLevel1 == -99999
				&& counter.totalColorLevel1 != -99999) {
			this.totalColorLevel1 = counter.totalColorLevel1;
			updated = true;
		}

		if (this.totalColorLevel2 == -99999
				&& counter.totalColorLevel2 != -99999) {
			this.totalColorLevel2 = counter.totalColorLevel2;
			updated = true;
		}

		if (this.totalColorLevel3 == -99999
				&& counter.totalColorLevel3 != -99999) {
			this.totalColorLevel3 = counter.totalColorLevel3;
			updated = true;
		}
		
		if (this.totalColorLevel0 == -99999
				&& counter.totalColorLevel0 != -99999) {
			this.totalColorLevel0 = counter.totalColorLevel0;
			updated = true;
		}

		if (this.totalMono == -99999 && counter.totalMono != -99999) {
			this.totalMono = counter.totalMono;
			updated = true;
		}

		if (this.printerTotal == -99999 && counter.printerTotal != -99999) {
			this.printerTotal = counter.printerTotal;
			updated = true;
		}

		if (this.printerColor == -99999 && counter.printerColor != -99999) {
			this.printerColor = counter.printerColor;
			updated = true;
		}
		
		if (this.printerColorLevel1 == -99999 && counter.printerColorLevel1 != -99999) {
			this.printerColorLevel1 = counter.printerColorLevel1;
			updated = true;
		}
		
		if (this.printerColorLevel2 == -99999 && counter.printerColorLevel2 != -99999) {
			this.printerColorLevel2 = counter.printerColorLevel2;
			updated = true;
		}
		
		if (this.printerColorLevel3 == -99999 && counter.printerColorLevel3 != -99999) {
			this.printerColorLevel3 = counter.printerColorLevel3;
			updated = true;
		}
		
		if (this.printerColorLevel0 == -99999 && counter.printerColorLevel0 != -99999) {
			this.printerColorLevel0 = counter.printerColorLevel0;
			updated = true;
		}

		if (this.printerMono == -99999 && counter.printerMono != -99999) {
			this.printerMono = counter.printerMono;
			updated = true;
		}

		if (this.copierTotal == -99999 && counter.copierTotal != -99999) {
			this.copierTotal = counter.copierTotal;
			updated = true;
		}

		if (this.copierColor == -99999 && counter.copierColor != -99999) {
			this.copierColor = counter.copierColor;
			updated = true;
		}
		
		if (this.copierColorLevel1 == -99999 && counter.copierColorLevel1 != -99999) {
			this.copierColorLevel1 = counter.copierColorLevel1;
			updated = true;
		}
		
		if (this.copierColorLevel2 == -99999 && counter.copierColorLevel2 != -99999) {
			this.copierColorLevel2 = counter.copierColorLevel2;
			updated = true;
		}
		
		if (this.copierColorLevel3 == -99999 && counter.copierColorLevel3 != -99999) {
			this.copierColorLevel3 = counter.copierColorLevel3;
			updated = true;
		}
		
		if (this.copierColorLevel0 == -99999 && counter.copierColorLevel0 != -99999) {
			this.copierColorLevel0 = counter.copierColorLevel0;
			updated = true;
		}

		if (this.copierMono == -99999 && counter.copierMono != -99999) {
			this.copierMono = counter.copierMono;
			updated = true;
		}

		if (this.faxTotal == -99999 && counter.faxTotal != -99999) {
			this.faxTotal = counter.faxTotal;
			updated = true;
		}

		if (this.faxColor == -99999 && counter.faxColor != -99999) {
			this.faxColor = counter.faxColor;
			updated = true;
		}
		
		if (this.faxColorLevel1 == -99999 && counter.faxColorLevel1 != -99999) {
			this.faxColorLevel1 = counter.faxColorLevel1;
			updated = true;
		}
		
		if (this.faxColorLevel2 == -99999 && counter.faxColorLevel2 != -99999) {
			this.faxColorLevel2 = counter.faxColorLevel2;
			updated = true;
		}
		
		if (this.faxColorLevel3 == -99999 && counter.faxColorLevel3 != -99999) {
			this.faxColorLevel3 = counter.faxColorLevel3;
			updated = true;
		}
		
		if (this.faxColorLevel0 == -99999 && counter.faxColorLevel0 != -99999) {
			this.faxColorLevel0 = counter.faxColorLevel0;
			updated = true;
		}

		if (this.faxMono == -99999 && counter.faxMono != -99999) {
			this.faxMono = counter.faxMono;
			updated = true;
		}

		if (this.scannerTotal == -99999 && counter.scannerTotal != -99999) {
			this.scannerTotal = counter.scannerTotal;
			updated = true;
		}

		if (this.scannerCopier == -99999 && counter.scannerCopier != -99999) {
			this.scannerCopier = counter.scannerCopier;
			updated = true;
		}

		if (this.scannerFax == -99999 && counter.scannerFax != -99999) {
			this.scannerFax = counter.scannerFax;
			updated = true;
		}

		if (this.scannerOther == -99999 && counter.scannerOther != -99999) {
			this.scannerOther = counter.scannerOther;
			updated = true;
		}

		if (this.duplex == -99999 && counter.duplex != -99999) {
			this.duplex = counter.duplex;
			updated = true;
		}

		if (this.stapples == -99999 && counter.stapples != -99999) {
			this.stapples = counter.stapples;
			updated = true;
		}

		if (this.pagesTotalA4 == -99999 && counter.pagesTotalA4 != -99999) {
			this.pagesTotalA4 = counter.pagesTotalA4;
			updated = true;
		}

		if (this.pagesColorA4 == -99999 && counter.pagesColorA4 != -99999) {
			this.pagesColorA4 = counter.pagesColorA4;
			updated = true;
		}
		
		if (this.pagesColorA4Level1 == -99999 && counter.pagesColorA4Level1 != -99999) {
			this.pagesColorA4Level1 = counter.pagesColorA4Level1;
			updated = true;
		}
		
		if (this.pagesColorA4Level2 == -99999 && counter.pagesColorA4Level2 != -99999) {
			this.pagesColorA4Level2 = counter.pagesColorA4Level2;
			updated = true;
		}
		
		if (this.pagesColorA4Level3 == -99999 && counter.pagesColorA4Level3 != -99999) {
			this.pagesColorA4Level3 = counter.pagesColorA4Level3;
			updated = true;
		}
		
		if (this.pagesColorA4Level0 == -99999 && counter.pagesColorA4Level0 != -99999) {
			this.pagesColorA4Level0 = counter.pagesColorA4Level0;
			updated = true;
		}

		if (this.pagesMonoA4 == -99999 && counter.pagesMonoA4 != -99999) {
			this.pagesMonoA4 = counter.pagesMonoA4;
			updated = true;
		}

		if (this.pagesTotalA3 == -99999 && counter.pagesTotalA3 != -99999) {
			this.pagesTotalA3 = counter.pagesTotalA3;
			updated = true;
		}

		if (this.pagesColorA3 == -99999 && counter.pagesColorA3 != -99999) {
			this.pagesColorA3 = counter.pagesColorA3;
			updated = true;
		}
		
		if (this.pagesColorA3Level1 == -99999 && counter.pagesColorA3Level1 != -99999) {
			this.pagesColorA3Level1 = counter.pagesColorA3Level1;
			updated = true;
		}
		
		if (this.pagesColorA3Level2 == -99999 && counter.pagesColorA3Level2 != -99999) {
			this.pagesColorA3Level2 = counter.pagesColorA3Level2;
			updated = true;
		}
		
		if (this.pagesColorA3Level3 == -99999 && counter.pagesColorA3Level3 != -99999) {
			this.pagesColorA3Level3 = counter.pagesColorA3Level3;
			updated = true;
		}
		
		if (this.pagesColorA3Level0 == -99999 && counter.pagesColorA3Level0 != -99999) {
			this.pagesColorA3Level0 = counter.pagesColorA3Level0;
			updated = true;
		}

		if (this.pagesMonoA3 == -99999 && counter.pagesMonoA3 != -99999) {
			this.pagesMonoA3 = counter.pagesMonoA3;
			updated = true;
		}

		if (this.pagesTotalA5 == -99999 && counter.pagesTotalA5 != -99999) {
			this.pagesTotalA5 = counter.pagesTotalA5;
			updated = true;
		}

		if (this.pagesColorA5 == -99999 && counter.pagesColorA5 != -99999) {
			this.pagesColorA5 = counter.pagesColorA5;
			updated = true;
		}
		
		if (this.pagesColorA5Level1 == -99999 && counter.pagesColorA5Level1 != -99999) {
			this.pagesColorA5Level1 = counter.pagesColorA5Level1;
			updated = true;
		}
		
		if (this.pagesColorA5Level2 == -99999 && counter.pagesColorA5Level2 != -99999) {
			this.pagesColorA5Level2 = counter.pagesColorA5Level2;
			updated = true;
		}
		
		if (this.pagesColorA5Level3 == -99999 && counter.pagesColorA5Level3 != -99999) {
			this.pagesColorA5Level3 = counter.pagesColorA5Level3;
			updated = true;
		}
		
		if (this.pagesColorA5Level0 == -99999 && counter.pagesColorA5Level0 != -99999) {
			this.pagesColorA5Level0 = counter.pagesColorA5Level0;
			updated = true;
		}

		if (this.pagesMonoA5 == -99999 && counter.pagesMonoA5 != -99999) {
			this.pagesMonoA5 = counter.pagesMonoA5;
			updated = true;
		}

		if (this.pagesTotalOther == -99999
				&& counter.pagesTotalOther != -99999) {
			this.pagesTotalOther = counter.pagesTotalOther;
			updated = true;
		}

		if (this.pagesColorOther == -99999
				&& counter.pagesColorOther != -99999) {
			this.pagesColorOther = counter.pagesColorOther;
			updated = true;
		}
		
		if (this.pagesColorOtherLevel1 == -99999
				&& counter.pagesColorOtherLevel1 != -99999) {
			this.pagesColorOtherLevel1 = counter.pagesColorOtherLevel1;
			updated = true;
		}
		
		if (this.pagesColorOtherLevel2 == -99999
				&& counter.pagesColorOtherLevel2 != -99999) {
			this.pagesColorOtherLevel2 = counter.pagesColorOtherLevel2;
			updated = true;
		}
		
		if (this.pagesColorOtherLevel3 == -99999
				&& counter.pagesColorOtherLevel3 != -99999) {
			this.pagesColorOtherLevel3 = counter.pagesColorOtherLevel3;
			updated = true;
		}
		
		if (this.pagesColorOtherLevel0 == -99999
				&& counter.pagesColorOtherLevel0 != -99999) {
			this.pagesColorOtherLevel0 = counter.pagesColorOtherLevel0;
			updated = true;
		}

		if (this.pagesMonoOther == -99999 && counter.pagesMonoOther != -99999) {
			this.pagesMonoOther = counter.pagesMonoOther;
			updated = true;
		}

		return updated;
	}

	// Turns every remaining marker into 0. Afterwards the other methods can no longer tell a
	// missing value from a real zero. For example, calculateTotals would then give printerTotal 0
	// instead of -99999 when neither printer counter was reported.
	public void zeroUnsetValues() {
		// The same test-and-replace step repeats for every long counter field, with no other side
		// effects.
		if (this.lifeCount == -99999) {
			this.lifeCount = 0;
		}
		if (this.total == -99999) {
			this.total = 0;
		}
		if (this.totalColor == -99999) {
			this.totalColor = 0;
		}
		if (this.totalColorLevel1 == -99999) {
			this.totalColorLevel1 = 0;
		}
		if (this.totalColorLevel2 == -99999) {
			this.totalColorLevel2 = 0;
		}
		if (this.totalColorLevel3 == -99999) {
			this.totalColorLevel3 = 0;
		}
		if (this.totalColorLevel0 == -99999) {
			this.totalColorLevel0 = 0;
		}

		if (this.totalMono == -99999) {
			this.totalMono = 0;
		}

		if (this.printerTotal == -99999) {
			this.printerTotal = 0;
		}

		if (this.printerColor == -99999) {
			this.printerColor = 0;
		}
		
		if (this.printerColorLevel1 == -99999) {
			this.printerColorLevel1 = 0;
		}
		
		if (this.printerColorLevel2 == -99999) {
			this.printerColorLevel2 = 0;
		}
		
		if (this.printerColorLevel3 == -99999) {
			this.printerColorLevel3 = 0;
		}
		
		if (this.printerColorLevel0 == -99999) {
			this.printerColorLevel0 = 0;
		}

		if (this.printerMono == -99999) {
			this.printerMono = 0;
		}

		if (this.copierTotal == -99999) {
			this.copierTotal = 0;
		}

		if (this.copierColor == -99999) {
			this.copierColor = 0;
		}
		
		if (this.copierColorLevel1 == -99999) {
			this.copierColorLevel1 = 0;
		}
		
		if (this.copierColorLevel2 == -99999) {
			this.copierColorLevel2 = 0;
		}
		
		if (this.copierColorLevel3 == -99999) {
			this.copierColorLevel3 = 0;
		}
		
		if (this.copierColorLevel0 == -99999) {
			this.copierColorLevel0 = 0;
		}

		if (this.copierMono == -99999) {
			this.copierMono = 0;
		}

		if (this.faxTotal == -99999) {
			this.faxTotal = 0;
		}

		if (this.faxColor == -99999) {
			this.faxColor = 0;
		}
		
		if (this.faxColorLevel1 == -99999) {
			this.faxColorLevel1 = 0;
		}
		
		if (this.faxColorLevel2 == -99999) {
			this.faxColorLevel2 = 0;
		}
		
		if (this.faxColorLevel3 == -99999) {
			this.faxColorLevel3 = 0;
		}
		
		if (this.faxColorLevel0 == -99999) {
			this.faxColorLevel0 = 0;
		}

		if (this.faxMono == -99999) {
			this.faxMono = 0;
		}

		if (this.scannerTotal == -99999) {
			this.scannerTotal = 0;
		}

		if (this.scannerCopier == -99999) {
			this.scannerCopier = 0;
		}

		if (this.scannerFax == -99999) {
			this.scannerFax = 0;
		}

		if (this.scannerOther == -99999) {
			this.scannerOther = 0;
		}

		if (this.duplex == -99999) {
			this.duplex = 0;
		}

		if (this.stapples == -99999) {
			this.stapples = 0;
		}

		if (this.pagesTotalA4 == -99999) {
			this.pagesTotalA4 = 0;
		}

		if (this.pagesColorA4 == -99999) {
			this.pagesColorA4 = 0;
		}
		
		if (this.pagesColorA4Level1 == -99999) {
			this.pagesColorA4Level1 = 0;
		}
		
		if (this.pagesColorA4Level2 == -99999) {
			this.pagesColorA4Level2 = 0;
		}
		
		if (this.pagesColorA4Level3 == -99999) {
			this.pagesColorA4Level3 = 0;
		}
		
		if (this.pagesColorA4Level0 == -99999) {
			this.pagesColorA4Level0 = 0;
		}

		if (this.pagesMonoA4 == -99999) {
			this.pagesMonoA4 = 0;
		}

		if (this.pagesTotalA3 == -99999) {
			this.pagesTotalA3 = 0;
		}

		if (this.pagesColorA3 == -99999) {
			this.pagesColorA3 = 0;
		}
		
		if (this.pagesColorA3Level1 == -99999) {
			this.pagesColorA3Level1 = 0;
		}
		
		if (this.pagesColorA3Level2 == -99999) {
			this.pagesColorA3Level2 = 0;
		}
		
		if (this.pagesColorA3Level3 == -99999) {
			this.pagesColorA3Level3 = 0;
		}
		
		if (this.pagesColorA3Level0 == -99999) {
			this.pagesColorA3Level0 = 0;
		}

		if (this.pagesMonoA3 == -99999) {
			this.pagesMonoA3 = 0;
		}

		if (this.pagesTotalA5 == -99999) {
			this.pagesTotalA5 = 0;
		}

		if (this.pagesColorA5 == -99999) {
			this.pagesColorA5 = 0;
		}
		
		if (this.pagesColorA5Level1 == -99999) {
			this.pagesColorA5Level1 = 0;
		}
		
		if (this.pagesColorA5Level2 == -99999) {
			this.pagesColorA5Level2 = 0;
		}
		
		if (this.pagesColorA5Level3 == -99999) {
			this.pagesColorA5Level3 = 0;
		}
		
		if (this.pagesColorA5Level0 == -99999) {
			this.pagesColorA5Level0 = 0;
		}

		if (this.pagesMonoA5 == -99999) {
			this.pagesMonoA5 = 0;
		}

		if (this.pagesTotalOther == -99999) {
			this.pagesTotalOther = 0;
		}

		if (this.pagesColorOther == -99999) {
			this.pagesColorOther = 0;
		}
		
		if (this.pagesColorOtherLevel1 == -99999) {
			this.pagesColorOtherLevel1 = 0;
		}
		
		if (this.pagesColorOtherLevel2 == -99999) {
			this.pagesColorOtherLevel2 = 0;
		}
		
		if (this.pagesColorOtherLevel3 == -99999) {
			this.pagesColorOtherLevel3 = 0;
		}
		
		if (this.pagesColorOtherLevel0 == -99999) {
			this.pagesColorOtherLevel0 = 0;
		}

		if (this.pagesMonoOther == -99999) {
			this.pagesMonoOther = 0;
		}
	}

	// Divides every reported counter by faktor using Java long division, which truncates toward
	// zero. For example, a total of 1000 with faktor 3 becomes 333, and 7 with faktor 2 becomes 3.
	// Fields holding the marker are skipped, so they stay -99999 instead of becoming a fraction of
	// it.
	public void applyAvarageFaktor(int faktor) {
		// Returning early for 0 avoids the ArithmeticException that long division by zero would
		// throw, and leaves every value unchanged.
		if (faktor == 0)
			return;

		if (this.lifeCount != -99999) {
			this.lifeCount /= faktor;
		}
		if (this.total != -99999) {
			this.total /= faktor;
		}
		if (this.totalColor != -99999) {
			this.totalColor /= faktor;
		}
		if (this.totalColorLevel1 != -99999) {
			this.totalColorLevel1 /= faktor;
		}
		if (this.totalColorLevel2 != -99999) {
			this.totalColorLevel2 /= faktor;
		}
		if (this.totalColorLevel3 != -99999) {
			this.totalColorLevel3 /= faktor;
		}
		if (this.totalColorLevel0 != -99999) {
			this.totalColorLevel0 /= faktor;
		}

		if (this.totalMono != -99999) {
			this.totalMono /= faktor;
		}

		if (this.printerTotal != -99999) {
			this.printerTotal /= faktor;
		}

		if (this.printerColor != -99999) {
			this.printerColor /= faktor;
		}
		
		if (this.printerColorLevel1 != -99999) {
			this.printerColorLevel1 /= faktor;
		}
		
		if (this.printerColorLevel2 != -99999) {
			this.printerColorLevel2 /= faktor;
		}
		
		if (this.printerColorLevel3 != -99999) {
			this.printerColorLevel3 /= faktor;
		}
		
		if (this.printerColorLevel0 != -99999) {
			this.printerColorLevel0 /= faktor;
		}

		if (this.printerMono != -99999) {
			this.printerMono /= faktor;
		}

		if (this.copierTotal != -99999) {
			this.copierTotal /= faktor;
		}
		if (this.copierColor != -99999) {
			this.copierColor /= faktor;
		}
		
		if (this.copierColorLevel1 != -99999) {
			this.copierColorLevel1 /= faktor;
		}
		
		if (this.copierColorLevel2 != -99999) {
			this.copierColorLevel2 /= faktor;
		}
		
		if (this.copierColorLevel3 != -99999) {
			this.copierColorLevel3 /= faktor;
		}
		
		if (this.copierColorLevel0 != -99999) {
			this.copierColorLevel0 /= faktor;
		}

		if (this.copierMono != -99999) {
			this.copierMono /= faktor;
		}

		if (this.faxTotal != -99999) {
			this.faxTotal /= faktor;
		}

		if (this.faxColor != -99999) {
			this.faxColor /= faktor;
		}
		
		if (this.faxColorLevel1 != -99999) {
			this.faxColorLevel1 /= faktor;
		}
		
		if (this.faxColorLevel2 != -99999) {
			this.faxColorLevel2 /= faktor;
		}
		
		if (this.faxColorLevel3 != -99999) {
			this.faxColorLevel3 /= faktor;
		}
		
		if (this.faxColorLevel0 != -99999) {
			this.faxColorLevel0 /= faktor;
		}

		if (this.faxMono != -99999) {
			this.faxMono /= faktor;
		}

		if (this.scannerTotal != -99999) {
			this.scannerTotal /= faktor;
		}

		if (this.scannerCopier != -99999) {
			this.scannerCopier /= faktor;
		}

		if (this.scannerFax != -99999) {
			this.scannerFax /= faktor;
		}

		if (this.scannerOther != -99999) {
			this.scannerOther /= faktor;
		}

		if (this.duplex != -99999) {
			this.duplex /= faktor;
		}

		if (this.stapples != -99999) {
			this.stapples /= faktor;
		}

		if (this.pagesTotalA4 != -99999) {
			this.pagesTotalA4 /= faktor;
		}

		if (this.pagesColorA4 != -99999) {
			this.pagesColorA4 /= faktor;
		}

		if (this.pagesColorA4Level1 != -99999) {
			this.pagesColorA4Level1 /= faktor;
		}
		
		if (this.pagesColorA4Level2 != -99999) {
			this.pagesColorA4Level2 /= faktor;
		}
		
		if (this.pagesColorA4Level3 != -99999) {
			this.pagesColorA4Level3 /= faktor;
		}
		
		if (this.pagesColorA4Level0 != -99999) {
			this.pagesColorA4Level0 /= faktor;
		}
		
		if (this.pagesMonoA4 != -99999) {
			this.pagesMonoA4 /= faktor;
		}

		if (this.pagesTotalA3 != -99999) {
			this.pagesTotalA3 /= faktor;
		}

		if (this.pagesColorA3 != -99999) {
			this.pagesColorA3 /= faktor;
		}
		
		if (this.pagesColorA3Level1 != -99999) {
			this.pagesColorA3Level1 /= faktor;
		}
		
		if (this.pagesColorA3Level2 != -99999) {
			this.pagesColorA3Level2 /= faktor;
		}
		
		if (this.pagesColorA3Level3 != -99999) {
			this.pagesColorA3Level3 /= faktor;
		}
		
		if (this.pagesColorA3Level0 != -99999) {
			this.pagesColorA3Level0 /= faktor;
		}

		if (this.pagesMonoA3 != -99999) {
			this.pagesMonoA3 /= faktor;
		}

		if (this.pagesTotalA5 != -99999) {
			this.pagesTotalA5 /= faktor;
		}

		if (this.pagesColorA5 != -99999) {
			this.pagesColorA5 /= faktor;
		}

		if (this.pagesColorA5Level1 != -99999) {
			this.pagesColorA5Level1 /= faktor;
		}
		
		if (this.pagesColorA5Level2 != -99999) {
			this.pagesColorA5Level2 /= faktor;
		}
		
		if (this.pagesColorA5Level3 != -99999) {
			this.pagesColorA5Level3 /= faktor;
		}
		
		if (this.pagesColorA5Level0 != -99999) {
			this.pagesColorA5Level0 /= faktor;
		}
		
		if (this.pagesMonoA5 != -99999) {
			this.pagesMonoA5 /= faktor;
		}

		if (this.pagesTotalOther != -99999) {
			this.pagesTotalOther /= faktor;
		}

		if (this.pagesColorOther != -99999) {
			this.pagesColorOther /= faktor;
		}
		
		if (this.pagesColorOtherLevel1 != -99999) {
			this.pagesColorOtherLevel1 /= faktor;
		}
		
		if (this.pagesColorOtherLevel2 != -99999) {
			this.pagesColorOtherLevel2 /= faktor;
		}
		
		if (this.pagesColorOtherLevel3 != -99999) {
			this.pagesColorOtherLevel3 /= faktor;
		}
		
		if (this.pagesColorOtherLevel0 != -99999) {
			this.pagesColorOtherLevel0 /= faktor;
		}
				
		if (this.pagesMonoOther != -99999) {
			this.pagesMonoOther /= faktor;
		}
	}

	// Accumulates counter into this counter field by field. When both values are reported they are
	// summed. When only counter's value is reported it is copied in. When counter's value is the
	// marker this field is kept. For example, a total starting at -99999, added with 200 and then
	// 300, ends at 500. Ids, dates, clearing state and rows are not touched, and counter must be
	// non-null.
	public void add(PrintCounter counter) {

		// The else branch covers an unset value here, so the marker itself is never added into a
		// sum.
		if (this.lifeCount != -99999 && counter.lifeCount != -99999) {
			this.lifeCount += counter.lifeCount;
		} else if (counter.lifeCount != -99999) {
			this.lifeCount = counter.lifeCount;
		}

		if (this.total != -99999 && counter.total != -99999) {
			this.total += counter.total;
		} else if (counter.total != -99999) {
			this.total = counter.total;
		}

		if (this.totalColor != -99999 && counter.totalColor != -99999) {
			this.totalColor += counter.totalColor;
		} else if (counter.totalColor != -99999) {
			this.totalColor = counter.totalColor;
		}
		
		if (this.totalColorLevel1 != -99999 && counter.totalColorLevel1 != -99999) {
			this.totalColorLevel1 += counter.totalColorLevel1;
		} else if (counter.totalColorLevel1 != -99999) {
			this.totalColorLevel1 = counter.totalColorLevel1;
		}
		
		if (this.totalColorLevel2 != -99999 && counter.totalColorLevel2 != -99999) {
			this.totalColorLevel2 += counter.totalColorLevel2;
		} else if (counter.totalColorLevel2 != -99999) {
			this.totalColorLevel2 = counter.totalColorLevel2;
		}
		
		if (this.totalColorLevel3 != -99999 && counter.totalColorLevel3 != -99999) {
			this.totalColorLevel3 += counter.totalColorLevel3;
		} else if (counter.totalColorLevel3 != -99999) {
			this.totalColorLevel3 = counter.totalColorLevel3;
		}
		
		if (this.totalColorLevel0 != -99999 && counter.totalColorLevel0 != -99999) {
			this.totalColorLevel0 += counter.totalColorLevel0;
		} else if (counter.totalColorLevel0 != -99999) {
			this.totalColorLevel0 = counter.totalColorLevel0;
		}

		if (this.totalMono != -99999 && counter.totalMono != -99999) {
			this.totalMono += counter.totalMono;
		} else if (counter.totalMono != -99999) {
			this.totalMono = counter.totalMono;
		}

		if (this.printerTotal != -99999 && counter.printerTotal != -99999) {
			this.printerTotal += counter.printerTotal;
		} else if (counter.printerTotal != -99999) {
			this.printerTotal = counter.printerTotal;
		}

		if (this.printerColor != -99999 && counter.printerColor != -99999) {
			this.printerColor += counter.printerColor;
		} else if (counter.printerColor != -99999) {
			this.printerColor = counter.printerColor;
		}
		
		if (this.printerColorLevel1 != -99999 && counter.printerColorLevel1 != -99999) {
			this.printerColorLevel1 += counter.printerColorLevel1;
		} else if (counter.printerColorLevel1 != -99999) {
			this.printerColorLevel1 = counter.printerColorLevel1;
		}
		
		if (this.printerColorLevel2 != -99999 && counter.printerColorLevel2 != -99999) {
			this.printerColorLevel2 += counter.printerColorLevel2;
		} else if (counter.printerColorLevel2 != -99999) {
			this.printerColorLevel2 = counter.printerColorLevel2;
		}
		
		if (this.printerColorLevel3 != -99999 && counter.printerColorLevel3 != -99999) {
			this.printerColorLevel3 += counter.printerColorLevel3;
		} else if (counter.printerColorLevel3 != -99999) {
			this.printerColorLevel3 = counter.printerColorLevel3;
		}
		
		if (this.printerColorLevel0 != -99999 && counter.printerColorLevel0 != -99999) {
			this.printerColorLevel0 += counter.printerColorLevel0;
		} else if (counter.printerColorLevel0 != -99999) {
			this.printerColorLevel0 = counter.printerColorLevel0;
		}

		if (this.printerMono != -99999 && counter.printerMono != -99999) {
			this.printerMono += counter.printerMono;
		} else if (counter.printerMono != -99999) {
			this.printerMono = counter.printerMono;
		}

		if (this.copierTotal != -99999 && counter.copierTotal != -99999) {
			this.copierTotal += counter.copierTotal;
		} else if (counter.copierTotal != -99999) {
			this.copierTotal = counter.copierTotal;
		}

		if (this.copierColor != -99999 && counter.copierColor != -99999) {
			this.copierColor += counter.copierColor;
		} else if (counter.copierColor != -99999) {
			this.copierColor = counter.copierColor;
		}
		
		if (this.copierColorLevel1 != -99999 && counter.copierColorLevel1 != -99999) {
			this.copierColorLevel1 += counter.copierColorLevel1;
		} else if (counter.copierColorLevel1 != -99999) {
			this.copierColorLevel1 = counter.copierColorLevel1;
		}
		
		if (this.copierColorLevel2 != -99999 && counter.copierColorLevel2 != -99999) {
			this.copierColorLevel2 += counter.copierColorLevel2;
		} else if (counter.copierColorLevel2 != -99999) {
			this.copierColorLevel2 = counter.copierColorLevel2;
		}
		
		if (this.copierColorLevel3 != -99999 && counter.copierColorLevel3 != -99999) {
			this.copierColorLevel3 += counter.copierColorLevel3;
		} else if (counter.copierColorLevel3 != -99999) {
			this.copierColorLevel3 = counter.copierColorLevel3;
		}
		
		if (this.copierColorLevel0 != -99999 && counter.copierColorLevel0 != -99999) {
			this.copierColorLevel0 += counter.copierColorLevel0;
		} else if (counter.copierColorLevel0 != -99999) {
			this.copierColorLevel0 = counter.copierColorLevel0;
		}

		if (this.copierMono != -99999 && counter.copierMono != -99999) {
			this.copierMono += counter.copierMono;
		} else if (counter.copierMono != -99999) {
			this.copierMono = counter.copierMono;
		}

		if (this.faxTotal != -99999 && counter.faxTotal != -99999) {
			this.faxTotal += counter.faxTotal;
		} else if (counter.faxTotal != -99999) {
			this.faxTotal = counter.faxTotal;
		}

		if (this.faxColor != -99999 && counter.faxColor != -99999) {
			this.faxColor += counter.faxColor;
		} else if (counter.faxColor != -99999) {
			this.faxColor = counter.faxColor;
		}
		
		if (this.faxColorLevel1 != -99999 && counter.faxColorLevel1 != -99999) {
			this.faxColorLevel1 += counter.faxColorLevel1;
		} else if (counter.faxColorLevel1 != -99999) {
			this.faxColorLevel1 = counter.faxColorLevel1;
		}
		
		if (this.faxColorLevel2 != -99999 && counter.faxColorLevel2 != -99999) {
			this.faxColorLevel2 += counter.faxColorLevel2;
		} else if (counter.faxColorLevel2 != -99999) {
			this.faxColorLevel2 = counter.faxColorLevel2;
		}
		
		if (this.faxColorLevel3 != -99999 && counter.faxColorLevel3 != -99999) {
			this.faxColorLevel3 += counter.faxColorLevel3;
		} else if (counter.faxColorLevel3 != -99999) {
			this.faxColorLevel3 = counter.faxColorLevel3;
		}
		
		if (this.faxColorLevel0 != -99999 && counter.faxColorLevel0 != -99999) {
			this.faxColorLevel0 += counter.faxColorLevel0;
		} else if (counter.faxColorLevel0 != -99999) {
			this.faxColorLevel0 = counter.faxColorLevel0;
		}

		if (this.faxMono != -99999 && counter.faxMono != -99999) {
			this.faxMono += counter.faxMono;
		} else if (counter.faxMono != -99999) {
			this.faxMono = counter.faxMono;
		}

		if (this.scannerTotal != -99999 && counter.scannerTotal != -99999) {
			this.scannerTotal += counter.scannerTotal;
		} else if (counter.scannerTotal != -99999) {
			this.scannerTotal = counter.scannerTotal;
		}

		if (this.scannerCopier != -99999 && counter.scannerCopier != -99999) {
			this.scannerCopier += counter.scannerCopier;
		} else if (counter.scannerCopier != -99999) {
			this.scannerCopier = counter.scannerCopier;
		}

		if (this.scannerFax != -99999 && counter.scannerFax != -99999) {
			this.scannerFax += counter.scannerFax;
		} else if (counter.scannerFax != -99999) {
			this.scannerFax = counter.scannerFax;
		}

		if (this.scannerOther != -99999 && counter.scannerOther != -99999) {
			this.scannerOther += counter.scannerOther;
		} else if (counter.scannerOther != -99999) {
			this.scannerOther = counter.scannerOther;
		}

		if (this.duplex != -99999 && counter.duplex != -99999) {
			this.duplex += counter.duplex;
		} else if (counter.duplex != -99999) {
			this.duplex = counter.duplex;
		}

		if (this.stapples != -99999 && counter.stapples != -99999) {
			this.stapples += counter.stapples;
		} else if (counter.stapples != -99999) {
			this.stapples = counter.stapples;
		}

		if (this.pagesTotalA4 != -99999 && counter.pagesTotalA4 != -99999) {
			this.pagesTotalA4 += counter.pagesTotalA4;
		} else if (counter.pagesTotalA4 != -99999) {
			this.pagesTotalA4 = counter.pagesTotalA4;
		}

		if (this.pagesColorA4 != -99999 && counter.pagesColorA4 != -99999) {
			this.pagesColorA4 += counter.pagesColorA4;
		} else if (counter.pagesColorA4 != -99999) {
			this.pagesColorA4 = counter.pagesColorA4;
		}
		
		if (this.pagesColorA4Level1 != -99999 && counter.pagesColorA4Level1 != -99999) {
			this.pagesColorA4Level1 += counter.pagesColorA4Level1;
		} else if (counter.pagesColorA4Level1 != -99999) {
			this.pagesColorA4Level1 = counter.pagesColorA4Level1;
		}
		
		if (this.pagesColorA4Level2 != -99999 && counter.pagesColorA4Level2 != -99999) {
			this.pagesColorA4Level2 += counter.pagesColorA4Level2;
		} else if (counter.pagesColorA4Level2 != -99999) {
			this.pagesColorA4Level2 = counter.pagesColorA4Level2;
		}
		
		if (this.pagesColorA4Level3 != -99999 && counter.pagesColorA4Level3 != -99999) {
			this.pagesColorA4Level3 += counter.pagesColorA4Level3;
		} else if (counter.pagesColorA4Level3 != -99999) {
			this.pagesColorA4Level3 = counter.pagesColorA4Level3;
		}
		
		if (this.pagesColorA4Level0 != -99999 && counter.pagesColorA4Level0 != -99999) {
			this.pagesColorA4Level0 += counter.pagesColorA4Level0;
		} else if (counter.pagesColorA4Level0 != -99999) {
			this.pagesColorA4Level0 = counter.pagesColorA4Level0;
		}

		if (this.pagesMonoA4 != -99999 && counter.pagesMonoA4 != -99999) {
			this.pagesMonoA4 += counter.pagesMonoA4;
		} else if (counter.pagesMonoA4 != -99999) {
			this.pagesMonoA4 = counter.pagesMonoA4;
		}

		if (this.pagesTotalA3 != -99999 && counter.pagesTotalA3 != -99999) {
			this.pagesTotalA3 += counter.pagesTotalA3;
		} else if (counter.pagesTotalA3 != -99999) {
			this.pagesTotalA3 = counter.pagesTotalA3;
		}

		if (this.pagesColorA3 != -99999 && counter.pagesColorA3 != -99999) {
			this.pagesColorA3 += counter.pagesColorA3;
		} else if (counter.pagesColorA3 != -99999) {
			this.pagesColorA3 = counter.pagesColorA3;
		}
		
		if (this.pagesColorA3Level1 != -99999 && counter.pagesColorA3Level1 != -99999) {
			this.pagesColorA3Level1 += counter.pagesColorA3Level1;
		} else if (counter.pagesColorA3Level1 != -99999) {
			this.pagesColorA3Level1 = counter.pagesColorA3Level1;
		}
		
		if (this.pagesColorA3Level2 != -99999 && counter.pagesColorA3Level2 != -99999) {
			this.pagesColorA3Level2 += counter.pagesColorA3Level2;
		} else if (counter.pagesColorA3Level2 != -99999) {
			this.pagesColorA3Level2 = counter.pagesColorA3Level2;
		}
		
		if (this.pagesColorA3Level3 != -99999 && counter.pagesColorA3Level3 != -99999) {
			this.pagesColorA3Level3 += counter.pagesColorA3Level3;
		} else if (counter.pagesColorA3Level3 != -99999) {
			this.pagesColorA3Level3 = counter.pagesColorA3Level3;
		}
		
		if (this.pagesColorA3Level0 != -99999 && counter.pagesColorA3Level0 != -99999) {
			this.pagesColorA3Level0 += counter.pagesColorA3Level0;
		} else if (counter.pagesColorA3Level0 != -99999) {
			this.pagesColorA3Level0 = counter.pagesColorA3Level0;
		}

		if (this.pagesMonoA3 != -99999 && counter.pagesMonoA3 != -99999) {
			this.pagesMonoA3 += counter.pagesMonoA3;
		} else if (counter.pagesMonoA3 != -99999) {
			this.pagesMonoA3 = counter.pagesMonoA3;
		}

		if (this.pagesTotalA5 != -99999 && counter.pagesTotalA5 != -99999) {
			this.pagesTotalA5 += counter.pagesTotalA5;
		} else if (counter.pagesTotalA5 != -99999) {
			this.pagesTotalA5 = counter.pagesTotalA5;
		}

		if (this.pagesColorA5 != -99999 && counter.pagesColorA5 != -99999) {
			this.pagesColorA5 += counter.pagesColorA5;
		} else if (counter.pagesColorA5 != -99999) {
			this.pagesColorA5 = counter.pagesColorA5;
		}
		
		if (this.pagesColorA5Level1 != -99999 && counter.pagesColorA5Level1 != -99999) {
			this.pagesColorA5Level1 += counter.pagesColorA5Level1;
		} else if (counter.pagesColorA5Level1 != -99999) {
			this.pagesColorA5Level1 = counter.pagesColorA5Level1;
		}
		
		if (this.pagesColorA5Level2 != -99999 && counter.pagesColorA5Level2 != -99999) {
			this.pagesColorA5Level2 += counter.pagesColorA5Level2;
		} else if (counter.pagesColorA5Level2 != -99999) {
			this.pagesColorA5Level2 = counter.pagesColorA5Level2;
		}
		
		if (this.pagesColorA5Level3 != -99999 && counter.pagesColorA5Level3 != -99999) {
			this.pagesColorA5Level3 += counter.pagesColorA5Level3;
		} else if (counter.pagesColorA5Level3 != -99999) {
			this.pagesColorA5Level3 = counter.pagesColorA5Level3;
		}
		
		if (this.pagesColorA5Level0 != -99999 && counter.pagesColorA5Level0 != -99999) {
			this.pagesColorA5Level0 += counter.pagesColorA5Level0;
		} else if (counter.pagesColorA5Level0 != -99999) {
			this.pagesColorA5Level0 = counter.pagesColorA5Level0;
		}

		if (this.pagesMonoA5 != -99999 && counter.pagesMonoA5 != -99999) {
			this.pagesMonoA5 += counter.pagesMonoA5;
		} else if (counter.pagesMonoA5 != -99999) {
			this.pagesMonoA5 = counter.pagesMonoA5;
		}

		if (this.pagesTotalOther != -99999 && counter.pagesTotalOther != -99999) {
			this.pagesTotalOther += counter.pagesTotalOther;
		} else if (counter.pagesTotalOther != -99999) {
			this.pagesTotalOther = counter.pagesTotalOther;
		}

		if (this.pagesColorOther != -99999 && counter.pagesColorOther != -99999) {
			this.pagesColorOther += counter.pagesColorOther;
		} else if (counter.pagesColorOther != -99999) {
			this.pagesColorOther = counter.pagesColorOther;
		}
		
		if (this.pagesColorOtherLevel1 != -99999 && counter.pagesColorOtherLevel1 != -99999) {
			this.pagesColorOtherLevel1 += counter.pagesColorOtherLevel1;
		} else if (counter.pagesColorOtherLevel1 != -99999) {
			this.pagesColorOtherLevel1 = counter.pagesColorOtherLevel1;
		}
		
		if (this.pagesColorOtherLevel2 != -99999 && counter.pagesColorOtherLevel2 != -99999) {
			this.pagesColorOtherLevel2 += counter.pagesColorOtherLevel2;
		} else if (counter.pagesColorOtherLevel2 != -99999) {
			this.pagesColorOtherLevel2 = counter.pagesColorOtherLevel2;
		}
		
		if (this.pagesColorOtherLevel3 != -99999 && counter.pagesColorOtherLevel3 != -99999) {
			this.pagesColorOtherLevel3 += counter.pagesColorOtherLevel3;
		} else if (counter.pagesColorOtherLevel3 != -99999) {
			this.pagesColorOtherLevel3 = counter.pagesColorOtherLevel3;
		}
		
		if (this.pagesColorOtherLevel0 != -99999 && counter.pagesColorOtherLevel0 != -99999) {
			this.pagesColorOtherLevel0 += counter.pagesColorOtherLevel0;
		} else if (counter.pagesColorOtherLevel0 != -99999) {
			this.pagesColorOtherLevel0 = counter.pagesColorOtherLevel0;
		}
				
		if (this.pagesMonoOther != -99999 && counter.pagesMonoOther != -99999) {
			this.pagesMonoOther += counter.pagesMonoOther;
		} else if (counter.pagesMonoOther != -99999) {
			this.pagesMonoOther = counter.pagesMonoOther;
		}
	}

	// Rebuilds the derived counters from the function counters. printer, copier, fax and scanner
	// totals are always recomputed. Page-size totals are filled only while unset. Colour-level
	// totals are summed per level. totalMono and totalColor come from the DeviceDefinition
	// expressions, and the grand total comes last because it reads them. def must be non-null
	// whenever any mono or colour input is reported.
	public void calculateTotals(DeviceDefinition def) {
		// Drucker
		printerTotal = 0;
		// A total is the marker only when both parts are missing; otherwise the missing part
		// counts as nothing. For example, printerColor 120 with printerMono -99999 gives 120, 120
		// with 80 gives 200, and both unset gives -99999.
		if (printerColor == -99999 && printerMono == -99999) {
			printerTotal = -99999;
		} else {
			if (printerColor != -99999)
				printerTotal += printerColor;

			if (printerMono != -99999)
				printerTotal += printerMono;
		}

		// Kopierer
		copierTotal = 0;
		// Same rule as the printer total, applied to copierColor and copierMono.
		if (copierColor == -99999 && copierMono == -99999) {
			copierTotal = -99999;
		} else {
			if (copierColor != -99999)
				copierTotal += copierColor;

			if (copierMono != -99999)
				copierTotal += copierMono;
		}

		// Fax
		faxTotal = 0;
		// Same rule as the printer total, applied to faxColor and faxMono.
		if (faxColor == -99999 && faxMono == -99999) {
			faxTotal = -99999;
		} else {
			if (faxColor != -99999)
				faxTotal += faxColor;

			if (faxMono != -99999)
				faxTotal += faxMono;
		}

		// Scanner

		scannerTotal = 0;
		// Three parts feed this total. For example, scannerCopier 10, scannerFax -99999 and
		// scannerOther 5 give 15, and only all three unset leaves the marker.
		if (scannerCopier == -99999 && scannerFax == -99999
				&& scannerOther == -99999) {
			scannerTotal = -99999;
		} else {
			if (scannerCopier != -99999)
				scannerTotal += scannerCopier;
			if (scannerFax != -99999)
				scannerTotal += scannerFax;
			if (scannerOther != -99999)
				scannerTotal += scannerOther;
		}

		// Gesamt PagesA3

		if (pagesTotalA3 == -99999) {
			// Reached only when no A3 total was reported. It is reset to 0 and then either marked
			// unset or summed; for example, colour 50 with mono 150 gives 200.
			pagesTotalA3 = 0;
			if (pagesColorA3 == -99999 && pagesMonoA3 == -99999) {
				pagesTotalA3 = -99999;
			} else {
				if (pagesColorA3 != -99999)
					pagesTotalA3 += pagesColorA3;
				if (pagesMonoA3 != -99999)
					pagesTotalA3 += pagesMonoA3;
			}
		}

		// Gesamt PagesA4

		if (pagesTotalA4 == -99999) {
			// Same derivation for A4, which also runs only when pagesTotalA4 is still the marker.
			pagesTotalA4 = 0;
			if (pagesColorA4 == -99999 && pagesMonoA4 == -99999) {
				pagesTotalA4 = -99999;
			} else {
				if (pagesColorA4 != -99999)
					pagesTotalA4 += pagesColorA4;
				if (pagesMonoA4 != -99999)
					pagesTotalA4 += pagesMonoA4;
			}
		}

		// Gesamt PagesA5

		if (pagesTotalA5 == -99999) {
			// Same derivation for A5, which also runs only when pagesTotalA5 is still the marker.
			pagesTotalA5 = 0;
			if (pagesColorA5 == -99999 && pagesMonoA5 == -99999) {
				pagesTotalA5 = -99999;
			} else {
				if (pagesColorA5 != -99999)
					pagesTotalA5 += pagesColorA5;
				if (pagesMonoA5 != -99999)
					pagesTotalA5 += pagesMonoA5;
			}
		}

		// Gesamt PagesOther

		if (pagesTotalOther == -99999) {
			// Same derivation for the other paper sizes, which also runs only when pagesTotalOther
			// is still the marker.
			pagesTotalOther = 0;
			if (pagesColorOther == -99999 && pagesMonoOther == -99999) {
				pagesTotalOther = -99999;
			} else {
				if (pagesColorOther != -99999)
					pagesTotalOther += pagesColorOther;
				if (pagesMonoOther != -99999)
					pagesTotalOther += pagesMonoOther;
			}
		}
		
		//Farblevel
		totalColorLevel1 = 0;
		// Level totals are always overwritten, and each one is the marker only when the printer,
		// copier and fax values of that level are all unset. For example, printerColorLevel1 40,
		// copierColorLevel1 -99999 and faxColorLevel1 2 give 42.
		if ( printerColorLevel1 == -99999 
			&& copierColorLevel1 == -99999
			&& faxColorLevel1 == -99999) {
				totalColorLevel1 = -99999;
			} else {
				if (printerColorLevel1 != -99999)
					totalColorLevel1 += printerColorLevel1;
				if (copierColorLevel1 != -99999)
					totalColorLevel1 += copierColorLevel1;
				if (faxColorLevel1 != -99999)
					totalColorLevel1 += faxColorLevel1;
			}
		
		// Level 2 follows the level 1 rule.
		totalColorLevel2 = 0;
		if ( printerColorLevel2 == -99999 
			&& copierColorLevel2 == -99999
			&& faxColorLevel2 == -99999) {
				totalColorLevel2 = -99999;
			} else {
				if (printerColorLevel2 != -99999)
					totalColorLevel2 += printerColorLevel2;
				if (copierColorLevel2 != -99999)
					totalColorLevel2 += copierColorLevel2;
				if (faxColorLevel2 != -99999)
					totalColorLevel2 += faxColorLevel2;
			}
		
		// Level 3 follows the level 1 rule.
		totalColorLevel3 = 0;
		if ( printerColorLevel3 == -99999 
			&& copierColorLevel3 == -99999
			&& faxColorLevel3 == -99999) {
				totalColorLevel3 = -99999;
			} else {
				if (printerColorLevel3 != -99999)
					totalColorLevel3 += printerColorLevel3;
				if (copierColorLevel3 != -99999)
					totalColorLevel3 += copierColorLevel3;
				if (faxColorLevel3 != -99999)
					totalColorLevel3 += faxColorLevel3;
			}
		
		// Level 0 follows the level 1 rule.
		totalColorLevel0 = 0;
		if ( printerColorLevel0 == -99999 
			&& copierColorLevel0 == -99999
			&& faxColorLevel0 == -99999) {
				totalColorLevel0 = -99999;
			} else {
				if (printerColorLevel0 != -99999)
					totalColorLevel0 += printerColorLevel0;
				if (copierColorLevel0 != -99999)
					totalColorLevel0 += copierColorLevel0;
				if (faxColorLevel0 != -99999)
					totalColorLevel0 += faxColorLevel0;
			}

		// Calculation String

		Calculator calc = new Calculator();

		// Unset inputs are given to the Calculator as 0.0, so the expressions never see the
		// marker. All six variables are registered before either parse, so both the mono and the
		// colour expression can refer to any of them.
		calc.addVariable("printerMono",
				printerMono != -99999 ? printerMono : 0.0);
		calc.addVariable("copierMono", copierMono != -99999 ? copierMono : 0.0);
		calc.addVariable("faxMono", faxMono != -99999 ? faxMono : 0.0);

		calc.addVariable("printerColor",
				printerColor != -99999 ? printerColor : 0.0);
		calc.addVariable("copierColor", copierColor != -99999 ? copierColor : 0.0);
		calc.addVariable("faxColor", faxColor != -99999 ? faxColor : 0.0);

		// The mono expression is evaluated only if at least one mono input is reported. Otherwise
		// totalMono keeps its current value, which may be a filled-in value or the marker.
		if (printerMono != -99999 || copierMono != -99999 || faxMono != -99999) {
			calc.parse(def.totalCalculationMono);
			totalMono = calc.calculateLong();
		}

		// The colour expression has the same guard, applied to the colour inputs. It reuses the
		// same Calculator and its variables after the mono result has been read.
		if (printerColor != -99999 || copierColor != -99999
				|| faxColor != -99999) {
			calc.parse(def.totalCalculationColor);
			totalColor = calc.calculateLong();
		}

		// Drucker Gesamt Gesamt
		total = 0;
		// The grand total is the marker only when all six function inputs are unset. Otherwise it
		// adds whichever of totalColor and totalMono is reported. For example, totalColor 300 with
		// totalMono -99999 gives 300. These values must be computed above before this step runs.
		if (printerMono == -99999 && copierMono == -99999 && faxMono == -99999
				&& printerColor == -99999 && copierColor == -99999
				&& faxColor == -99999) {
			total = -99999;
		} else {
			if (totalColor != -99999)
				total += totalColor;
			if (totalMono != -99999)
				total += totalMono;
		}
	}

	// Forms total from totalColor and totalMono as they stand, with no Calculator and no other
	// recomputation. For example, totalColor -99999 with totalMono 800 gives 800, and both unset
	// gives -99999.
	public void calculateOIDTotal() {

		// PRINTER OID TOTAL
		total = 0;
		if (totalColor == -99999 && totalMono == -99999) {
			total = -99999;
		} else {
			if (totalColor != -99999)
				total += totalColor;
			if (totalMono != -99999)
				total += totalMono;
		}
	}

	// @XmlTransient keeps this getter-like method out of the XML. A negative clearingId also reads
	// as not cleared.
	@XmlTransient
	public boolean isCleared() {
		return clearingId > 0;
	}

	// Always creates a fresh result counter, which stays all-marker if either reading is null.
	public static PrintCounter buildCounterSum(PrintCounter start, PrintCounter end) {
		return buildCounterSum(start, end, null);
	}

	// Builds the usage between two readings into sum, or into a new counter when sum is null. A
	// passed-in sum keeps its own id, device, type and clearing fields, because only the counter
	// fields, the two dates and the record stamp are written.
	public static PrintCounter buildCounterSum(PrintCounter start, PrintCounter end,
			PrintCounter sum) {
		if (sum == null) {
			sum = new PrintCounter();

		}
		// If either reading is null, sum is returned untouched. A fresh sum then has every counter
		// at -99999 and null timestamps.
		if (end != null && start != null) {

			// Each field, totals included, is the difference of the two stored values computed by
			// calculateCounterPair. The totals are differenced directly rather than rebuilt from
			// the differenced parts.
			sum.lifeCount = calculateCounterPair(start.lifeCount,
					end.lifeCount);

			sum.total = calculateCounterPair(start.total, end.total);

			sum.totalMono = calculateCounterPair(start.totalMono,
					end.totalMono);

			sum.totalColor = calculateCounterPair(start.totalColor,
					end.totalColor);
				
			sum.totalColorLevel1 = calculateCounterPair(start.totalColorLevel1,
					end.totalColorLevel1);
			
			sum.totalColorLevel2 = calculateCounterPair(start.totalColorLevel2,
					end.totalColorLevel2);
			
			sum.totalColorLevel3 = calculateCounterPair(start.totalColorLevel3,
					end.totalColorLevel3);
			
			sum.totalColorLevel0 = calculateCounterPair(start.totalColorLevel0,
					end.totalColorLevel0);

			// PRINTER (von Drucker)

			sum.printerTotal = calculateCounterPair(start.printerTotal,
					end.printerTotal);

			sum.printerMono = calculateCounterPair(start.printerMono,
					end.printerMono);

			sum.printerColor = calculateCounterPair(start.printerColor,
					end.printerColor);
			
			sum.printerColorLevel1 = calculateCounterPair(start.printerColorLevel1,
					end.printerColorLevel1);
			
			sum.printerColorLevel2 = calculateCounterPair(start.printerColorLevel2,
					end.printerColorLevel2);
			
			sum.printerColorLevel3 = calculateCounterPair(start.printerColorLevel3,
					end.printerColorLevel3);
			
			sum.printerColorLevel0 = calculateCounterPair(start.printerColorLevel0,
					end.printerColorLevel0);

			// COPIER

			sum.copierTotal = calculateCounterPair(start.copierTotal,
					end.copierTotal);

			sum.copierMono = calculateCounterPair(start.copierMono,
					end.copierMono);

			sum.copierColor = calculateCounterPair(start.copierColor,
					end.copierColor);
			
			sum.copierColorLevel1 = calculateCounterPair(start.copierColorLevel1,
					end.copierColorLevel1);
			
			sum.copierColorLevel2 = calculateCounterPair(start.copierColorLevel2,
					end.copierColorLevel2);
			
			sum.copierColorLevel3 = calculateCounterPair(start.copierColorLevel3,
					end.copierColorLevel3);
			
			sum.copierColorLevel0 = calculateCounterPair(start.copierColorLevel0,
					end.copierColorLevel0);

			// FAX

			sum.faxTotal = calculateCounterPair(start.faxTotal,
					end.faxTotal);

			sum.faxMono = calculateCounterPair(start.faxMono, end.faxMono);

			sum.faxColor = calculateCounterPair(start.faxColor,
					end.faxColor);
			
			sum.faxColorLevel1 = calculateCounterPair(start.faxColorLevel1,
					end.faxColorLevel1);
			
			sum.faxColorLevel2 = calculateCounterPair(start.faxColorLevel2,
					end.faxColorLevel2);
			
			sum.faxColorLevel3 = calculateCounterPair(start.faxColorLevel3,
					end.faxColorLevel3);
			
			sum.faxColorLevel0 = calculateCounterPair(start.faxColorLevel0,
					end.faxColorLevel0);

			// SCANNER

			sum.scannerTotal = calculateCounterPair(start.scannerTotal,
					end.scannerTotal);

			sum.scannerCopier = calculateCounterPair(start.scannerCopier,
					end.scannerCopier);

			sum.scannerFax = calculateCounterPair(start.scannerFax,
					end.scannerFax);

			sum.scannerOther = calculateCounterPair(start.scannerOther,
					end.scannerOther);

			// DUPLEX & STAPPLES

			sum.duplex = calculateCounterPair(start.duplex, end.duplex);

			sum.stapples = calculateCounterPair(start.stapples,
					end.stapples);

			// SIZE A4

			sum.pagesTotalA4 = calculateCounterPair(start.pagesTotalA4,
					end.pagesTotalA4);

			sum.pagesColorA4 = calculateCounterPair(start.pagesColorA4,
					end.pagesColorA4);

			sum.pagesMonoA4 = calculateCounterPair(start.pagesMonoA4,
					end.pagesMonoA4);
			
			sum.pagesColorA4Level1 = calculateCounterPair(start.pagesColorA4Level1,
					end.pagesColorA4Level1);
			
			sum.pagesColorA4Level2 = calculateCounterPair(start.pagesColorA4Level2,
					end.pagesColorA4Level2);
			
			sum.pagesColorA4Level3 = calculateCounterPair(start.pagesColorA4Level3,
					end.pagesColorA4Level3);
			
			sum.pagesColorA4Level0 = calculateCounterPair(start.pagesColorA4Level0,
					end.pagesColorA4Level0);

			// SIZE A3

			sum.pagesTotalA3 = calculateCounterPair(start.pagesTotalA3,
					end.pagesTotalA3);

			sum.pagesColorA3 = calculateCounterPair(start.pagesColorA3,
					end.pagesColorA3);

			sum.pagesMonoA3 = calculateCounterPair(start.pagesMonoA3,
					end.pagesMonoA3);
			
			sum.pagesColorA3Level1 = calculateCounterPair(start.pagesColorA3Level1,
					end.pagesColorA3Level1);
			
			sum.pagesColorA3Level2 = calculateCounterPair(start.pagesColorA3Level2,
					end.pagesColorA3Level2);
			
			sum.pagesColorA3Level3 = calculateCounterPair(start.pagesColorA3Level3,
					end.pagesColorA3Level3);
			
			sum.pagesColorA3Level0 = calculateCounterPair(start.pagesColorA3Level0,
					end.pagesColorA3Level0);

			// SIZE A5

			sum.pagesTotalA5 = calculateCounterPair(start.pagesTotalA5,
					end.pagesTotalA5);

			sum.pagesColorA5 = calculateCounterPair(start.pagesColorA5,
					end.pagesColorA5);

			sum.pagesMonoA5 = calculateCounterPair(start.pagesMonoA5,
					end.pagesMonoA5);
			
			sum.pagesColorA5Level1 = calculateCounterPair(start.pagesColorA5Level1,
					end.pagesColorA5Level1);
			
			sum.pagesColorA5Level2 = calculateCounterPair(start.pagesColorA5Level2,
					end.pagesColorA5Level2);
			
			sum.pagesColorA5Level3 = calculateCounterPair(start.pagesColorA5Level3,
					end.pagesColorA5Level3);
			
			sum.pagesColorA5Level0 = calculateCounterPair(start.pagesColorA5Level0,
					end.pagesColorA5Level0);
			
			// SIZE OTHER

			sum.pagesTotalOther = calculateCounterPair(
					start.pagesTotalOther, end.pagesTotalOther);

			sum.pagesColorOther = calculateCounterPair(
					start.pagesColorOther, end.pagesColorOther);

			sum.pagesMonoOther = calculateCounterPair(
					start.pagesMonoOther, end.pagesMonoOther);
			
			sum.pagesColorOtherLevel1 = calculateCounterPair(
					start.pagesColorOtherLevel1, end.pagesColorOtherLevel1);
			
			sum.pagesColorOtherLevel2 = calculateCounterPair(
					start.pagesColorOtherLevel2, end.pagesColorOtherLevel2);
			
			sum.pagesColorOtherLevel3 = calculateCounterPair(
					start.pagesColorOtherLevel3, end.pagesColorOtherLevel3);
			
			sum.pagesColorOtherLevel0 = calculateCounterPair(
					start.pagesColorOtherLevel0, end.pagesColorOtherLevel0);


			// SUM COUNTER DATE

			sum.counterDate = start.counterDate;

			// The sum keeps the start's counterDate, set on the line above, and takes the end's
			// check date. The result therefore carries the bounds of the measured period.
			sum.counterCheckDate = end.counterCheckDate;
			// recordTimestamp is stamped with the time the sum was built, not with either
			// reading's stamp.
			sum.updateTimestamp();
		}

		return sum;
	}
	
	// Only the level 1 counters of printer, copier and fax are consulted. A counter that reports
	// levels 0, 2 or 3 alone, or only the total or page-size levels, returns false.
	public boolean hasColorLevelCounters() {
		return (printerColorLevel1 != -99999 || copierColorLevel1 != -99999 || faxColorLevel1 != -99999);
	}
	
	// Copies every colour-level field as it is, markers included. Unlike updateUnsetValues, an
	// unset source value replaces a reported one here. counter must be non-null.
	public void copyColorLevelCounters(PrintCounter counter) {
		totalColorLevel1 = counter.totalColorLevel1;
		totalColorLevel2 = counter.totalColorLevel2;
		totalColorLevel3 = counter.totalColorLevel3;
		totalColorLevel0 = counter.totalColorLevel0;
		printerColorLevel1 = counter.printerColorLevel1;
		printerColorLevel2 = counter.printerColorLevel2;
		printerColorLevel3 = counter.printerColorLevel3;
		printerColorLevel0 = counter.printerColorLevel0;
		copierColorLevel1 = counter.copierColorLevel1;
		copierColorLevel2 = counter.copierColorLevel2;
		copierColorLevel3 = counter.copierColorLevel3;
		copierColorLevel0 = counter.copierColorLevel0;
		faxColorLevel1 = counter.faxColorLevel1;
		faxColorLevel2 = counter.faxColorLevel2;
		faxColorLevel3 = counter.faxColorLevel3;
		faxColorLevel0 = counter.faxColorLevel0;
		pagesColorA4Level1 = counter.pagesColorA4Level1;
		pagesColorA4Level2 = counter.pagesColorA4Level2;
		pagesColorA4Level3 = counter.pagesColorA4Level3;
		pagesColorA4Level0 = counter.pagesColorA4Level0;
		pagesColorA3Level1 = counter.pagesColorA3Level1;
		pagesColorA3Level2 = counter.pagesColorA3Level2;
		pagesColorA3Level3 = counter.pagesColorA3Level3;
		pagesColorA3Level0 = counter.pagesColorA3Level0;
		pagesColorA5Level1 = counter.pagesColorA5Level1;
		pagesColorA5Level2 = counter.pagesColorA5Level2;
		pagesColorA5Level3 = counter.pagesColorA5Level3;
		pagesColorA5Level0 = counter.pagesColorA5Level0;
		pagesColorOtherLevel1 = counter.pagesColorOtherLevel1;
		pagesColorOtherLevel2 = counter.pagesColorOtherLevel2;
		pagesColorOtherLevel3 = counter.pagesColorOtherLevel3;
		pagesColorOtherLevel0 = counter.pagesColorOtherLevel0;
	}
	
	// The new row takes this counter's id before the copy from counter's row runs. Any previous
	// row is dropped, and counter must be non-null.
	public void copyTCounters(PrintCounter counter) {
		tCounter = new TCounterRow();
		tCounter.counterId = counterId;
		tCounter.copy(counter.tCounter);
	}
	
	// Difference of two readings. If either value is negative, including the marker, the result is
	// the marker. A falling reading gives 0 instead of a negative count. For example, start 1200
	// and end 1500 give 300, start 1500 and end 1200 give 0, and start -99999 gives -99999.
	private static long calculateCounterPair(long start, long end) {
		if (end >= 0 && start >= 0) {
			long res = end - start;
			return res < 0 ? 0 : res;
		} else {
			return -99999;
		}
	}

	// Compares a chosen set of counters: life count, the function colour, mono and level counters,
	// the scanner parts, the A4, A3 and A5 page counters, the three grand totals, duplex and
	// staples. Ids, dates, level totals, function totals, page totals and the other-size group are
	// left out. &= runs every comparison without short-circuiting. obj must be a non-null
	// PrintCounter because of the cast and the field reads. Object.equals is not overridden.
	public boolean checkEqual(Object obj) {
		boolean result = true;

		PrintCounter c = (PrintCounter) obj;

		result &= lifeCount == c.lifeCount;
		result &= printerColor == c.printerColor;
		result &= printerColorLevel1 == c.printerColorLevel1;
		result &= printerColorLevel2 == c.printerColorLevel2;
		result &= printerColorLevel3 == c.printerColorLevel3;
		result &= printerColorLevel0 == c.printerColorLevel0;
		result &= printerMono == c.printerMono;
		result &= copierColor == c.copierColor;
		result &= copierColorLevel1 == c.copierColorLevel1;
		result &= copierColorLevel2 == c.copierColorLevel2;
		result &= copierColorLevel3 == c.copierColorLevel3;
		result &= copierColorLevel0 == c.copierColorLevel0;
		result &= copierMono == c.copierMono;
		result &= faxMono == c.faxMono;
		result &= faxColor == c.faxColor;
		result &= faxColorLevel1 == c.faxColorLevel1;
		result &= faxColorLevel2 == c.faxColorLevel2;
		result &= faxColorLevel3 == c.faxColorLevel3;
		result &= faxColorLevel0 == c.faxColorLevel0;
		result &= scannerCopier == c.scannerCopier;
		result &= scannerFax == c.scannerFax;
		result &= scannerOther == c.scannerOther;
		result &= pagesMonoA4 == c.pagesMonoA4;
		result &= pagesColorA4 == c.pagesColorA4;
		result &= pagesColorA4Level1 == c.pagesColorA4Level1;
		result &= pagesColorA4Level2 == c.pagesColorA4Level2;
		result &= pagesColorA4Level3 == c.pagesColorA4Level3;
		result &= pagesColorA4Level0 == c.pagesColorA4Level0;
		result &= pagesMonoA3 == c.pagesMonoA3;
		result &= pagesColorA3 == c.pagesColorA3;
		result &= pagesColorA3Level1 == c.pagesColorA3Level1;
		result &= pagesColorA3Level2 == c.pagesColorA3Level2;
		result &= pagesColorA3Level3 == c.pagesColorA3Level3;
		result &= pagesColorA3Level0 == c.pagesColorA3Level0;
		result &= pagesMonoA5 == c.pagesMonoA5;
		result &= pagesColorA5 == c.pagesColorA5;
		result &= pagesColorA5Level1 == c.pagesColorA5Level1;
		result &= pagesColorA5Level2 == c.pagesColorA5Level2;
		result &= pagesColorA5Level3 == c.pagesColorA5Level3;
		result &= pagesColorA5Level0 == c.pagesColorA5Level0;
		result &= total == c.total;
		result &= totalMono == c.totalMono;
		result &= totalColor == c.totalColor;
		result &= duplex == c.duplex;
		result &= stapples == c.stapples;
		return result;
	}

	// 0 removes the clearing time. Any other value stamps the time as now, so a negative id sets
	// cleared while isCleared still returns false. updateTimestamp runs in both cases, which also
	// reaches the attached row.
	public void setCleared(int clearingId) {
		this.clearingId = clearingId;
		if (clearingId == 0) {
			this.cleared = null;
		} else {
			this.cleared = new Timestamp(new Date().getTime());

		}
		updateTimestamp();
	}

	// The text covers ids, the main counters, dates and the date parts. The colour-level fields,
	// originId and the rows are not included.
	@Override
	public String toString() {
		return "PrintCounter [counterId=" + counterId + ", deviceId="
				+ deviceId + ", counterType=" + counterType + ", lifeCount="
				+ lifeCount + ", total=" + total + ", totalColor="
				+ totalColor + ", totalMono=" + totalMono + ", printerTotal="
				+ printerTotal + ", counterDate=" + counterDate
				+ ", counterCheckDate=" + counterCheckDate + ", printerColor="
				+ printerColor + ", printerMono=" + printerMono
				+ ", copierTotal=" + copierTotal + ", copierColor="
				+ copierColor + ", copierMono=" + copierMono + ", faxMono="
				+ faxMono + ", faxColor=" + faxColor + ", faxTotal=" + faxTotal
				+ ", scannerTotal=" + scannerTotal + ", scannerCopier="
				+ scannerCopier + ", scannerFax=" + scannerFax
				+ ", scannerOther=" + scannerOther + ", duplex=" + duplex
				+ ", stapples=" + stapples + ", pagesTotalA4=" + pagesTotalA4
				+ ", pagesColorA4=" + pagesColorA4 + ", pagesMonoA4="
				+ pagesMonoA4 + ", pagesTotalA3=" + pagesTotalA3
				+ ", pagesColorA3=" + pagesColorA3 + ", pagesMonoA3="
				+ pagesMonoA3 + ", pagesTotalA5=" + pagesTotalA5
				+ ", pagesColorA5=" + pagesColorA5 + ", pagesMonoA5="
				+ pagesMonoA5 + ", pagesTotalOther=" + pagesTotalOther
				+ ", pagesColorOther=" + pagesColorOther + ", pagesMonoOther="
				+ pagesMonoOther + ", cleared=" + cleared + ", clearingId="
				+ clearingId + ", recordTimestamp=" + recordTimestamp
				+ ", counterMonth=" + counterMonth + ", counterYear="
				+ counterYear + ", counterDay=" + counterDay
				+ ", counterHour=" + counterHour + "]";
	}

	// Reflective copy into target through BeanUtils. Reflection exceptions reach the caller
	// unchanged.
	public void copyTo(Object target) throws IllegalAccessException, NoSuchFieldException {
		BeanUtils.copyKnownProperties(this, target, true);
	}
}
