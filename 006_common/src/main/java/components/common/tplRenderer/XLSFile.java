/*
 * Writes and reads spreadsheets through Apache POI for the template's field list. openOut builds
 * the workbook, either a fresh copy of the template workbook or a new .xlsx with a bold, frozen
 * header row, and points rowIdx at the first free row. Each renderLine then fills the next row,
 * and closeOut writes the whole workbook to the stream at once. For reading, openIn loads the
 * first sheet, readHeader takes the row at rowIdx, and readLine skips blank rows before passing
 * values to the FieldReader base.
 */
package components.common.tplRenderer;

import components.common.templates.FieldReader;
import components.common.templates.FieldTypes;
import components.common.templates.RenderField;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * Excel file through Apache POI: a header row with the field names (or the rows of a
 * template workbook), then one row per rendered record; reads the first sheet of a
 * workbook back. New workbooks are .xlsx; any workbook POI knows can be read.
 */
@XmlRootElement
public class XLSFile extends FieldReader implements IORenderer {
	/**
	 * Only the path is kept; the file is read again in each openOut, so every output starts from
	 * the file's current contents.
	 */
	private String templateBody = null;
	private Workbook workbook = null;
	private Sheet sheet = null;
	private OutputStream out = null;
	/**
	 * True only when openOut(String) created the stream; closeOut closes the stream only in that
	 * case.
	 */
	private boolean ownStream = false;
	/**
	 * Styles belong to one workbook, so they are cached by colour name and cleared in openOut when
	 * a new workbook is built.
	 */
	private Map<String, CellStyle> styles = new HashMap<String, CellStyle>();
	private DataFormatter formatter = new DataFormatter();
	/**
	 * Index of the next row to write or read; getLine returns it.
	 */
	private int rowIdx = 0;

	public static XLSFile loadDefinition(String fileName) throws XMLStreamException, IOException {
		return loadDefinition(fileName, XLSFile.class);
	}

	/**
	 * Use this workbook as the start of every file rendered (rows are appended to its first sheet)
	 */
	public void loadTemplateBody(String fileName) {
		templateBody = fileName;
	}

	@Override
	public void openOut(String fileName) throws IOException {
		openOut(new FileOutputStream(fileName));
		// Set after the inner call, because that call resets ownStream to false.
		ownStream = true;
	}

	@Override
	public void openOut(OutputStream stream) throws IOException {
		removePlaceHolders();
		out = stream;
		ownStream = false;
		styles.clear();
		if (templateBody != null) {
			try (InputStream in = new FileInputStream(templateBody)) {
				workbook = WorkbookFactory.create(in);
			}
			sheet = workbook.getSheetAt(0);
			// getLastRowNum is zero-based, so a template with rows 0 to 4 makes the output start
			// at row 5; an empty sheet starts at row 0.
			rowIdx = sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
		} else {
			workbook = new XSSFWorkbook();
			// createSafeSheetName replaces characters not allowed in sheet names and shortens long
			// names; an empty report name gives "Report".
			sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(reportName == null || reportName.isEmpty() ? "Report" : reportName));
			Row row = sheet.createRow(0);
			for (int i = 0; i < fields.size(); i++) {
				Cell cell = row.createCell(i);
				cell.setCellValue(fields.get(i).getName());
				cell.setCellStyle(getStyle("BOLD"));
			}
			// Freezes the first row so the header stays visible while scrolling.
			sheet.createFreezePane(0, 1);
			rowIdx = 1;
		}
	}

	private CellStyle getStyle(String color) {
		CellStyle style = styles.get(color);
		if (style == null) {
			Font font = workbook.createFont();
			// "BOLD" is a pseudo colour used for the header cells.
			if (color.equals("BOLD")) {
				font.setBold(true);
			} else {
				for (IndexedColors c : IndexedColors.values()) {
					// Colour names are upper-cased and spaces become underscores before the
					// comparison with IndexedColors, e.g. "dark red" becomes DARK_RED; an unknown
					// name gives a style with the default font colour.
					if (c.name().equals(color.toUpperCase().replace(' ', '_'))) {
						font.setColor(c.getIndex());
					}
				}
			}
			style = workbook.createCellStyle();
			style.setFont(font);
			styles.put(color, style);
		}
		return style;
	}

	@Override
	public void renderLine() throws IOException {
		renderLine(null);
	}

	@Override
	public void renderLine(String color) throws IOException {
		Row row = sheet.createRow(rowIdx++);
		for (int i = 0; i < fields.size(); i++) {
			RenderField f = fields.get(i);
			Cell cell = row.createCell(i);
			FieldTypes type = f.getType();
			// Only values that are Numbers in a numeric field become numeric cells, so sums and
			// sorting work in the spreadsheet; everything else is stored as render() text, e.g. a
			// Date as "dd.MM.yyyy HH:mm".
			if (f.getValue() instanceof Number && (type == FieldTypes.Integer || type == FieldTypes.Long || type == FieldTypes.Double)) {
				cell.setCellValue(((Number) f.getValue()).doubleValue());
			} else {
				cell.setCellValue(f.render());
			}
			if (color != null) {
				cell.setCellStyle(getStyle(color));
			}
		}
	}

	@Override
	public void closeOut() throws IOException {
		// The workbook is serialized only here; nothing reaches the stream before closeOut.
		workbook.write(out);
		workbook.close();
		out.flush();
		if (ownStream) {
			out.close();
		}
	}

	@Override
	public void openIn(InputStream stream) throws IOException {
		workbook = WorkbookFactory.create(stream);
		sheet = workbook.getSheetAt(0);
		rowIdx = 0;
	}

	private List<String> readRow(Row row) {
		List<String> values = new ArrayList<String>();
		if (row != null) {
			// getLastCellNum is one past the last cell index, or -1 for a row without cells, which
			// gives an empty list; missing cells in between are formatted as "".
			for (int i = 0; i < row.getLastCellNum(); i++) {
				values.add(formatter.formatCellValue(row.getCell(i)));
			}
		}
		return values;
	}

	@Override
	public void readHeader() throws IOException {
		// After openIn the header is row 0; a missing row yields an empty header list.
		setHeader(readRow(sheet.getRow(rowIdx++)));
	}

	@Override
	public boolean readLine() throws IOException {
		while (rowIdx <= sheet.getLastRowNum()) {
			List<String> values = readRow(sheet.getRow(rowIdx++));
			// Rows whose cells are all blank are skipped; getLastRowNum is inclusive, so the last
			// row is read too.
			if (!String.join("", values).trim().isEmpty()) {
				setLineValues(values);
				return true;
			}
		}
		return false;
	}

	@Override
	public void closeIn() throws IOException {
		workbook.close();
	}

	@Override
	public int getLine() {
		// After a readLine this is one past the index of the row read, i.e. its one-based row
		// number.
		return rowIdx;
	}
}
