package components.common.backend;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Result layout an EXT JS data store reads: success, message, total and the data records.
 * data is a plain list: the back end fills results of any record type through JSONResult&lt;?&gt;.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class EXTJSDataStore<T> {
	public boolean success = false;
	public String message;
	// -1: not set, the size of data is used
	public int total = -1;
	public List data = new ArrayList();
	public List data2;
	public List data3;

	public void setData(List data) {
		this.data = data;
	}

	// an array of records, or a single record
	public void setData(Object... records) {
		this.data = new ArrayList(Arrays.asList(records));
	}

	// the JSON reader fills data through here, so the records come as T
	@JsonProperty("data")
	private void setRecords(List<T> data) {
		this.data = data;
	}

	public void addData(Object record) {
		data.add(record);
	}

	public void setData2(List data2) {
		this.data2 = data2;
	}

	public void setData3(List data3) {
		this.data3 = data3;
	}
}
