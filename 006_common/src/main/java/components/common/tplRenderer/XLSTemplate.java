/*
 * Fills an Excel workbook with repeated labels. open loads the template workbook and copies the
 * text, style and height of every row of its first sheet, plus its merged regions, into lists.
 * renderTemplate writes one filled copy of those rows per label number, shifted down by tplRows
 * rows per label, and close saves the whole workbook under the output name. The calls must run in
 * that order, since renderTemplate and close use the workbook and sheet that open sets.
 */
package components.common.tplRenderer;

import components.common.templates.TemplateParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Excel label sheet: the rows of the template workbook's first sheet form one label
 * whose ${...} cells are filled from the fields; label n is written below label n-1.
 */
@XmlRootElement
public class XLSTemplate extends TemplateParser {
	private String templateFile;
	private String outName;
	private Workbook workbook;
	private Sheet sheet;
	private int tplRows;
	/**
	 * Template text per row and cell, captured before rendering overwrites the first label's
	 * cells; null marks a cell the template row lacks.
	 */
	private List<String[]> texts = new ArrayList<String[]>();
	private List<CellStyle[]> cellStyles = new ArrayList<CellStyle[]>();
	private List<Short> heights = new ArrayList<Short>();
	private List<CellRangeAddress> merged = new ArrayList<CellRangeAddress>();

	public static XLSTemplate loadDefinition(String fileName) throws XMLStreamException, IOException {
		return loadDefinition(fileName, XLSTemplate.class);
	}

	public void setTemplateFile(String templateFile) {
		this.templateFile = templateFile;
	}

	/**
	 * Load the template workbook and remember its label rows; the labels go to fileName on close
	 */
	public void open(String fileName) throws IOException {
		outName = fileName;
		try (InputStream in = new FileInputStream(templateFile)) {
			workbook = WorkbookFactory.create(in);
		}
		sheet = workbook.getSheetAt(0);
		// getLastRowNum is zero-based, so a sheet whose last row is 4 gives a label of 5 rows.
		tplRows = sheet.getLastRowNum() + 1;
		DataFormatter formatter = new DataFormatter();
		// Cleared so that a second open does not append to the rows of the previous template.
		texts.clear();
		cellStyles.clear();
		heights.clear();
		merged.clear();
		for (int r = 0; r < tplRows; r++) {
			Row row = sheet.getRow(r);
			// getLastCellNum is one past the last cell index and negative for a row without cells,
			// hence the clamp to 0.
			int cells = row == null ? 0 : Math.max(row.getLastCellNum(), 0);
			String[] text = new String[cells];
			CellStyle[] style = new CellStyle[cells];
			for (int c = 0; c < cells; c++) {
				Cell cell = row.getCell(c);
				if (cell != null) {
					// String cells keep their raw text with the placeholders, and other cells keep
					// their displayed text, so every rendered cell is written as a string.
					text[c] = cell.getCellType() == CellType.STRING ? cell.getStringCellValue() : formatter.formatCellValue(cell);
					style[c] = cell.getCellStyle();
				}
			}
			texts.add(text);
			cellStyles.add(style);
			heights.add(row == null ? sheet.getDefaultRowHeight() : row.getHeight());
		}
		merged.addAll(sheet.getMergedRegions());
	}

	/**
	 * Write label number count (from 1) with the current field values
	 */
	public void renderTemplate(int count) {
		// With 5 template rows, label 3 starts at row 10 and fills rows 10 to 14, while label 1
		// reuses the template rows themselves.
		int offset = (count - 1) * tplRows;
		for (int r = 0; r < tplRows; r++) {
			Row row = sheet.getRow(offset + r);
			if (row == null) {
				row = sheet.createRow(offset + r);
			}
			row.setHeight(heights.get(r));
			String[] text = texts.get(r);
			for (int c = 0; c < text.length; c++) {
				if (text[c] != null) {
					Cell cell = row.createCell(c);
					cell.setCellStyle(cellStyles.get(r)[c]);
					cell.setCellValue(parseTemplate(text[c]));
				}
			}
		}
		// Label 1 lies on the template rows, which already carry the merged regions; each later
		// label gets copies shifted down by offset.
		if (offset > 0) {
			for (CellRangeAddress m : merged) {
				sheet.addMergedRegion(new CellRangeAddress(m.getFirstRow() + offset, m.getLastRow() + offset, m.getFirstColumn(), m.getLastColumn()));
			}
		}
	}

	public void close() throws IOException {
		try (OutputStream out = new FileOutputStream(outName)) {
			workbook.write(out);
		}
		workbook.close();
	}
}
