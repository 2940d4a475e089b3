/*
 * Base for builders that produce an Excel report. It holds the sheet name, header labels, column
 * width and font settings that subclasses read when they lay out and style rows, and it declares
 * the steps a subclass must supply: title, header, data and trailer rows, generation of the whole
 * workbook, and output as bytes or to a file. It can also read the first sheet of an existing
 * workbook, choosing the older binary format or the XML format by file extension.
 */
package th.co.peltebex.vcare.crmdev.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public abstract class BaseExcelManager {
	protected String sheetName;
	protected String[] headerText;
	/**
	 * POI measures column width in 1/256 of a character, hence the factor of 256.
	 */
	protected int columnWidth = 256*20; // Approximately 20 characters wide
	protected String fontName = "Tahoma";
	protected short headerFontSize = 10; 
	protected short bodyFontSize = 10;
	
	public BaseExcelManager() {
		
	}
	
	public abstract void createTitleRow() throws Exception;
	public abstract void createHeaderRow(String[] headerText);
	/**
	 * The count returned here is what a generating subclass passes on to createTailerRow.
	 */
	public abstract int createDataRows() throws Exception;
	public abstract void createTailerRow(int numberOfRecord) throws Exception;
	public abstract boolean generateExcelFile() throws Exception;
	public abstract byte[] excelToBinary() throws IOException;
	public abstract void excelToDisk(String fileName) throws IOException;

	/**
	 * Returns null when the file is null or not a regular file; only the first sheet is read, and
	 * any name not ending in lowercase ".xls" (including ".XLS") is opened as an XSSF workbook.
	 */
	public Iterator<Row> readExcelFile(File excelFile) throws IOException {
		Iterator<Row> rowsIterator = null;
		FileInputStream fileIS = null;
		try {
			if (excelFile != null && excelFile.isFile()) {
				fileIS = new FileInputStream(excelFile);
			
				if (excelFile.getName().endsWith(".xls")) {
					HSSFWorkbook workbook = new HSSFWorkbook(fileIS);
					HSSFSheet sheet = workbook.getSheetAt(0);
					rowsIterator = sheet.iterator();
				} else {
					XSSFWorkbook workbook = new XSSFWorkbook(fileIS);
					XSSFSheet sheet = workbook.getSheetAt(0);
					rowsIterator = sheet.iterator();
				}
			}
		} finally {
			// The stream is closed as soon as the workbook has been built from it, before the
			// caller walks the returned iterator.
			if (fileIS != null) {
				fileIS.close();
				fileIS = null;
			}
		}
		
		return rowsIterator;
	}
	
	public String getSheetName() {
		return sheetName;
	}
	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
	public String[] getHeaderText() {
		return headerText;
	}
	public void setHeaderText(String[] headerText) {
		this.headerText = headerText;
	}
	public int getColumnWidth() {
		return columnWidth;
	}
	public void setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
	}
	public String getFontName() {
		return fontName;
	}
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	public short getHeaderFontSize() {
		return headerFontSize;
	}
	public void setHeaderFontSize(short headerFontSize) {
		this.headerFontSize = headerFontSize;
	}
	public short getBodyFontSize() {
		return bodyFontSize;
	}
	public void setBodyFontSize(short bodyFontSize) {
		this.bodyFontSize = bodyFontSize;
	}
	
}
