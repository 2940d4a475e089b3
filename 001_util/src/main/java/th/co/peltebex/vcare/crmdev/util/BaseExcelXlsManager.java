/*
 * Builds .xls workbooks for subclasses with POI's HSSF model. generateExcelFile runs a fixed
 * sequence: a new workbook, a sheet named by sheetName, then the subclass's title row, the header
 * row, the data rows and the trailer, passing the data-row count from createDataRows to
 * createTailerRow. The workbook and sheet fields are the shared state that every row and style
 * helper writes into, so those helpers and both output methods need generateExcelFile to have run
 * first. Rows are always appended under the sheet's current last row, so the order of calls
 * decides the layout.
 */
package th.co.peltebex.vcare.crmdev.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;

import th.co.peltebex.vcare.crmdev.util.model.HSSFCellBean;

public abstract class BaseExcelXlsManager extends BaseExcelManager {
	protected Logger logger = Logger.getLogger(BaseExcelXlsManager.class);
	/**
	 * Concatenated in front of each log message with no separator.
	 */
	protected String transID;
	protected final int EXCEL_ROW_NUMBER = 65535;
	protected HSSFWorkbook workbook;
	protected HSSFSheet sheet;
	
	public BaseExcelXlsManager() {
		super();
	}
	
	public String getTransID() {
		return transID;
	}

	public void setTransID(String transID) {
		this.transID = transID;
	}

	/**
	 * Returns the existing sheet of that name if the workbook has one, so a second call never adds
	 * a duplicate sheet.
	 */
	public HSSFSheet createHSSFSheet(String sheetName) {
		HSSFSheet sheet = workbook.getSheet(sheetName);
		if (sheet == null) {
			sheet = workbook.createSheet(sheetName);
		}
		
		return sheet;
	}
	
	/**
	 * Each style getter creates a new style and a new font in the workbook on every call. The
	 * title font is fixed at 20 points, red and bold, and ignores headerFontSize.
	 */
	public HSSFCellStyle getTitleCellStyle() {
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		HSSFFont font = workbook.createFont();
		font.setFontHeightInPoints((short)20);
		font.setFontName(getFontName());
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		font.setColor(HSSFColor.RED.index);
		cellStyle.setFont(font);
		cellStyle.setWrapText(false);
		cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
		
		return cellStyle;
	}
	
	public HSSFCellStyle getHeaderCellStyle() {
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		HSSFFont font = workbook.createFont();
		font.setFontHeightInPoints(getHeaderFontSize());
		font.setFontName(getFontName());
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		font.setColor(HSSFColor.BLACK.index);
		cellStyle.setFont(font);
		cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		cellStyle.setFillForegroundColor(HSSFColor.LIGHT_BLUE.index);
		cellStyle.setBorderTop(CellStyle.BORDER_THIN);
		cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
		cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
		cellStyle.setBorderRight(CellStyle.BORDER_THIN);
		
		return cellStyle;
	}
	
	public HSSFCellStyle getBodyCellStyle() {
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		HSSFFont font = workbook.createFont();
		font.setFontHeightInPoints(getBodyFontSize());
		font.setFontName(getFontName());
		font.setColor(HSSFColor.BLACK.index);
		cellStyle.setFont(font);
		cellStyle.setWrapText(true);		
		cellStyle.setBorderTop(CellStyle.BORDER_THIN);
		cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
		cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
		cellStyle.setBorderRight(CellStyle.BORDER_THIN);
		
		return cellStyle;
	}
	
	/**
	 * Unlike the body style this one sets no borders; the flag adds a double underline, which
	 * suits total rows.
	 */
	public HSSFCellStyle getSummaryCellStyle(boolean isDoubleUnderline) {
		HSSFCellStyle cellStyle = workbook.createCellStyle();
		HSSFFont font = workbook.createFont();
		font.setFontHeightInPoints(getBodyFontSize());
		font.setFontName(getFontName());
		font.setBoldweight(Font.BOLDWEIGHT_BOLD);
		font.setColor(HSSFColor.BLUE.index);
		if (isDoubleUnderline) {
			font.setUnderline(HSSFFont.U_DOUBLE);
		}
		cellStyle.setFont(font);
		cellStyle.setWrapText(true);
		cellStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
		cellStyle.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
		
		return cellStyle;
	}
	
	/**
	 * Cells are placed by list position, so the first bean goes to column 0; a null height keeps
	 * the sheet's default row height.
	 */
	public void createRow(List<HSSFCellBean> hssfCellBeanList, Float height) {
		int lastRowNum = sheet.getLastRowNum();
		// HSSF reports 0 as the last row number of an empty sheet, so the first row appended to an
		// empty sheet goes to index 1.
		HSSFRow row = sheet.createRow(lastRowNum+1);
		if (height != null) {
			row.setHeightInPoints(height);
		}
		for (int i = 0; i < hssfCellBeanList.size(); i++) {
			HSSFCellBean hssfCellBean = hssfCellBeanList.get(i);
			HSSFCell cell = row.createCell(i);
			Object cellValue = hssfCellBean.getCellValue();
			// A null value is written as the literal text "null", not as an empty cell.
			if (cellValue == null) {
				cell.setCellValue(new HSSFRichTextString("null"));
			} else if (cellValue instanceof String) {
				cell.setCellValue(new HSSFRichTextString(String.valueOf(cellValue)));
			} else if (cellValue instanceof Boolean) {
				cell.setCellValue((Boolean)cellValue);	
			} else if (cellValue instanceof Calendar) {
				cell.setCellValue((Calendar)cellValue);			
			} else if (cellValue instanceof Date) {
				cell.setCellValue((Date)cellValue);
			} else if (cellValue instanceof Integer) {
				// Integers are stored as text, while Double and BigDecimal become numeric cells.
				cell.setCellValue(new HSSFRichTextString(((Integer) cellValue).toString()));	
			} else if (cellValue instanceof Double) {
				cell.setCellValue((Double)cellValue);	
			} else if (cellValue instanceof BigDecimal) {
				// Converting to double keeps only about 15 to 17 significant digits of the
				// BigDecimal.
				cell.setCellValue(((BigDecimal) cellValue).doubleValue());
			}  else if (cellValue != null) {
				cell.setCellValue(new HSSFRichTextString(String.valueOf(cellValue)));
			}
			if (hssfCellBean.getStyle() != null) {
				cell.setCellStyle(hssfCellBean.getStyle());
			}
			
			String formula = hssfCellBean.getFormula();
			// A formula set here replaces the value written above.
			if (formula != null && !"".equals(formula)) {
				cell.setCellFormula(hssfCellBean.getFormula());
			}
		}
	}
	
	public void createRow(List<HSSFCellBean> hssfCellBeanList) {
		createRow(hssfCellBeanList, null);
	}

	/**
	 * A null array adds no row; otherwise all header cells share one style, and each header column
	 * also gets the configured width.
	 */
	@Override
	public void createHeaderRow(String[] headerText) {
		if (headerText == null)
			return;
		int lastRowNum = sheet.getLastRowNum();
		HSSFRow row = sheet.createRow(lastRowNum+1);
		HSSFCellStyle cellStyle = getHeaderCellStyle();
		
		for (int i = 0; i < headerText.length; i++) {
			HSSFCell cell = row.createCell(i);
			cell.setCellValue(new HSSFRichTextString(headerText[i]));
			cell.setCellStyle(cellStyle);
			sheet.setColumnWidth(i, columnWidth);
		}
	}

	/**
	 * Returns true or throws: no exception is caught, and the finally block only logs the end.
	 */
	@Override
	public boolean generateExcelFile() throws Exception {
		boolean isSuccess = false;
		
		try {
			logger.info(transID + "Begin Generate Excel file.");
			
			// Each call starts a new workbook, so anything built by an earlier call is dropped.
			workbook = new HSSFWorkbook();
			sheet = createHSSFSheet(getSheetName());
			logger.info(transID + "Create Title Row");
			createTitleRow();
			logger.info(transID + "Create Header Row");
			createHeaderRow(getHeaderText());
			logger.info(transID + "Create Data Row");
			int numberOfRecord = createDataRows();
			logger.info(transID + "Create Tailer Row");
			createTailerRow(numberOfRecord);
			
			isSuccess = true;
		} finally {
			logger.info(transID + "End Generate Excel file.");
		}
		
		return isSuccess;
	}

	/**
	 * Serialises the current workbook in memory; generateExcelFile must have built it first.
	 */
	@Override
	public byte[] excelToBinary() throws IOException {
		byte[] binaryExcel = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			workbook.write(byteArrayOutputStream);
			binaryExcel = byteArrayOutputStream.toByteArray();
		} finally {
			if (byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
				byteArrayOutputStream = null;
			}
		}
		
		return binaryExcel;
	}

	/**
	 * Writes the workbook to the given path, replacing the contents of any existing file there.
	 */
	@Override
	public void excelToDisk(String fileName) throws IOException {
		FileOutputStream fileOut = null;

        try {
            fileOut = new FileOutputStream(fileName);
            workbook.write(fileOut);
        } finally {
            if (fileOut != null) {
            	fileOut.close();
            	fileOut = null;
            }
        }
	}
}
