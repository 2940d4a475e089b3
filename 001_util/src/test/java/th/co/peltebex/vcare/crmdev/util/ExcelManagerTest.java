/*
 * Drives the .xls and .xlsx report writers through the same title, header, data and tailer rows,
 * then reads each file back and checks each cell type. The two nested reports differ only in their
 * cell bean and style types. check generates the workbook, writes it to a temporary folder and
 * walks its rows in order. The test also checks the tailer's font colour on .xlsx and that reading
 * a missing file gives null.
 */
package th.co.peltebex.vcare.crmdev.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import th.co.peltebex.vcare.crmdev.util.model.HSSFCellBean;
import th.co.peltebex.vcare.crmdev.util.model.XSSFCellBean;

public class ExcelManagerTest {

	/**
	 * A fixed instant, so the date cell can be compared exactly after the round trip.
	 */
	static final Date WHEN = new Date(1700000000000L);
	/**
	 * One value of each type the cell beans must handle: string, Integer, double, BigDecimal,
	 * boolean and Date. The seventh header column is for the formula cell.
	 */
	static final Object[] VALUES = { "text", 5, 2.5d, new BigDecimal("10.25"), true, WHEN };
	static final String[] HEADER = { "S", "I", "D", "B", "F", "T", "SUM" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static class XlsReport extends BaseExcelXlsManager {
		XlsReport() {
			setSheetName("Report");
			setHeaderText(HEADER);
		}

		public void createTitleRow() {
			createRow(Arrays.asList(new HSSFCellBean("Title", getTitleCellStyle(), null)), 30f);
		}

		public int createDataRows() {
			HSSFCellStyle style = getBodyCellStyle();
			List<HSSFCellBean> cells = new ArrayList<HSSFCellBean>();
			for (Object value : VALUES) cells.add(new HSSFCellBean(value, style, null));
			// A null value with a formula. The title is asserted at row index 1; with the header
			// and data on the next rows, the data sits at Excel row 4, where C4 and D4 are the 2.5
			// and 10.25 cells. Only the formula text is checked, not its result.
			cells.add(new HSSFCellBean(null, style, "C4+D4"));
			createRow(cells);
			return 1;
		}

		public void createTailerRow(int numberOfRecord) {
			createRow(Arrays.asList(new HSSFCellBean("Total " + numberOfRecord, getSummaryCellStyle(true), null)));
		}
	}

	static class XlsxReport extends BaseExcelXlsxManager {
		XlsxReport() {
			setSheetName("Report");
			setHeaderText(HEADER);
		}

		public void createTitleRow() {
			createRow(Arrays.asList(new XSSFCellBean("Title", getTitleCellStyle(), null)), 30f);
		}

		public int createDataRows() {
			XSSFCellStyle style = getBodyCellStyle();
			List<XSSFCellBean> cells = new ArrayList<XSSFCellBean>();
			for (Object value : VALUES) cells.add(new XSSFCellBean(value, style, null));
			cells.add(new XSSFCellBean(null, style, "C4+D4"));
			createRow(cells);
			return 1;
		}

		public void createTailerRow(int numberOfRecord) {
			createRow(Arrays.asList(new XSSFCellBean("Total " + numberOfRecord, getSummaryCellStyle(true), null)));
		}
	}

	/**
	 * Works for both formats through the base type. Generation must succeed and give non-empty
	 * bytes before the file is written and read back. It returns the tailer cell so the caller can
	 * inspect its style.
	 */
	Cell check(BaseExcelManager report, String fileName) throws Exception {
		assertTrue(report.generateExcelFile());
		assertTrue(report.excelToBinary().length > 0);
		File file = new File(folder.getRoot(), fileName);
		report.excelToDisk(file.getPath());

		Iterator<Row> rows = report.readExcelFile(file);
		Row title = rows.next();
		// Index 1, not 0: the first row is left unwritten, and the row iterator moves past it.
		assertEquals(1, title.getRowNum());
		assertEquals("Title", title.getCell(0).getStringCellValue());
		Row header = rows.next();
		assertEquals("SUM", header.getCell(6).getStringCellValue());
		Row data = rows.next();
		assertEquals("text", data.getCell(0).getStringCellValue());
		// The Integer 5 comes back as a string cell, whereas the double and BigDecimal come back
		// as numbers.
		assertEquals("5", data.getCell(1).getStringCellValue());
		assertEquals(2.5d, data.getCell(2).getNumericCellValue(), 0);
		assertEquals(10.25d, data.getCell(3).getNumericCellValue(), 0);
		assertTrue(data.getCell(4).getBooleanCellValue());
		assertEquals(WHEN, data.getCell(5).getDateCellValue());
		assertEquals("C4+D4", data.getCell(6).getCellFormula());
		Cell total = rows.next().getCell(0);
		assertEquals("Total 1", total.getStringCellValue());
		// Exactly four rows: title, header, one data row, and the tailer, whose text carries the
		// count 1 returned by createDataRows.
		assertTrue(!rows.hasNext());
		return total;
	}

	@Test
	public void xlsAndXlsxReportsAreWrittenAndReadBack() throws Exception {
		check(new XlsReport(), "report.xls");
		XSSFCell total = (XSSFCell) check(new XlsxReport(), "report.xlsx");
		// getSummaryCellStyle(true) is expected to give the .xlsx tailer a font of RGB 0, 0, 255.
		assertArrayEquals(new byte[] { 0, 0, (byte) 255 }, total.getCellStyle().getFont().getXSSFColor().getRGB());
		// A file that does not exist gives null rather than an exception.
		assertNull(new XlsReport().readExcelFile(new File(folder.getRoot(), "missing.xls")));
	}
}
