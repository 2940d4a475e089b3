/*
 * Builds an .xlsx workbook in memory with Apache POI and exports it as bytes or as a file.
 * generateExcelFile drives the work: it makes a fresh workbook and one sheet, then runs the title,
 * header, data and trailer steps in that order, and passes the data row count to the trailer step.
 * createRow and createHeaderRow add each new row below the sheet's current last row, so the order
 * of calls sets the layout. The style getters and both export methods use the workbook field, so
 * they need generateExcelFile to have set it first.
 */
package th.co.peltebex.vcare.crmdev.util;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import th.co.peltebex.vcare.crmdev.util.model.XSSFCellBean;

public abstract class BaseExcelXlsxManager extends BaseExcelManager {

	/**
	 * A logger per instance; every message starts with transID with no separator, so a caller who
	 * wants one must put it in transID.
	 */
	protected Logger logger = Logger.getLogger(BaseExcelXlsxManager.class);
	protected String transID;
	/**
	 * Set on each generateExcelFile call, which replaces any earlier workbook and sheet.
	 */
	protected XSSFWorkbook workbook;
	protected XSSFSheet sheet;

	public String getTransID() {
		return transID;
	}

	public void setTransID(String transID) {
		this.transID = transID;
	}

	/**
	 * Returns the sheet that already has this name, or creates one, so a repeated name reuses that
	 * sheet instead of making createSheet reject the duplicate.
	 */
	public XSSFSheet createHSSFSheet(String sheetName) {
		XSSFSheet sheet = workbook.getSheet(sheetName);
		if(sheet == null) {
			sheet = workbook.createSheet(sheetName);
		}
		return sheet;
	}

	/**
	 * Each call adds a new style and a new font to the workbook, so a style is best fetched once
	 * and shared across cells.
	 */
	public XSSFCellStyle getTitleCellStyle() {
		XSSFCellStyle cellStyle = workbook.createCellStyle();
		XSSFFont font = workbook.createFont();

		font.setFontHeightInPoints((short)20);
		font.setFontName(getFontName());
		font.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
		font.setColor(new XSSFColor(Color.RED));

		cellStyle.setFont(font);
		cellStyle.setWrapText(false);
		cellStyle.setAlignment(XSSFCellStyle.ALIGN_LEFT);

		return cellStyle;
	}

	public XSSFCellStyle getHeaderCellStyle() {
		XSSFCellStyle cellStyle = workbook.createCellStyle();
		XSSFFont font = workbook.createFont();

		font.setFontHeightInPoints(getHeaderFontSize());
		font.setFontName(getFontName());
		font.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
		font.setColor(new XSSFColor(Color.BLACK).getIndexed());

		cellStyle.setFont(font);
		cellStyle.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		cellStyle.setFillForegroundColor(new XSSFColor(Color.BLUE));
		cellStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);

		return cellStyle;
	}

	public XSSFCellStyle getBodyCellStyle() {
		XSSFCellStyle cellStyle = workbook.createCellStyle();
		XSSFFont font = workbook.createFont();

		font.setFontHeightInPoints(getBodyFontSize());
		font.setFontName(getFontName());
		font.setColor(new XSSFColor(Color.BLACK).getIndexed());

		cellStyle.setFont(font);
		cellStyle.setWrapText(true);
		cellStyle.setBorderTop(XSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderBottom(XSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderLeft(XSSFCellStyle.BORDER_THIN);
		cellStyle.setBorderRight(XSSFCellStyle.BORDER_THIN);

		return cellStyle;
	}

	/**
	 * Bold blue text on a light grey solid fill, with a double underline only when the flag is
	 * true; unlike the body style it sets no borders.
	 */
	public XSSFCellStyle getSummaryCellStyle(boolean isDoubleUnderline) {
		XSSFCellStyle cellStyle = workbook.createCellStyle();
		XSSFFont font = workbook.createFont();

		font.setFontHeightInPoints(getBodyFontSize());
		font.setFontName(getFontName());
		font.setBoldweight(XSSFFont.BOLDWEIGHT_BOLD);
		font.setColor(new XSSFColor(Color.BLUE));
		if(isDoubleUnderline) {
			font.setUnderline(XSSFFont.U_DOUBLE);
		}

		cellStyle.setFont(font);
		cellStyle.setWrapText(true);
		cellStyle.setFillPattern(XSSFCellStyle.SOLID_FOREGROUND);
		cellStyle.setFillForegroundColor(new XSSFColor(Color.LIGHT_GRAY));

		return cellStyle;
	}

	/**
	 * Appends one row at getLastRowNum()+1, and bean i fills cell i; a null height keeps the
	 * sheet's default row height.
	 */
	public void createRow(List<XSSFCellBean> xssfCellBeanList, Float height) {
		int lastRowNum = sheet.getLastRowNum();
		XSSFRow row = sheet.createRow(lastRowNum+1);
		if(height != null) {
			row.setHeightInPoints(height);
		}
		for(int i=0; i<xssfCellBeanList.size(); i++) {
			XSSFCellBean xssfCellBean = xssfCellBeanList.get(i);
			XSSFCell cell = row.createCell(i);
			Object cellValue = xssfCellBean.getCellValue();
			// A null value is written as the literal text "null", not as a blank cell.
			if(cellValue == null) {
				cell.setCellValue(new XSSFRichTextString("null"));
			} else if(cellValue instanceof String) {
				cell.setCellValue(new XSSFRichTextString(String.valueOf(cellValue)));
			} else if(cellValue instanceof Boolean) {
				cell.setCellValue((Boolean)cellValue);
			} else if(cellValue instanceof Calendar) {
				cell.setCellValue((Calendar)cellValue);
			} else if(cellValue instanceof Date) {
				cell.setCellValue((Date)cellValue);
			} else if(cellValue instanceof Integer) {
				cell.setCellValue(new XSSFRichTextString(((Integer)cellValue).toString()));
			} else if(cellValue instanceof Double) {
				cell.setCellValue((Double)cellValue);
			} else if(cellValue instanceof BigDecimal) {
				cell.setCellValue(((BigDecimal) cellValue).doubleValue());
			} else if(cellValue != null) {
				cell.setCellValue(new XSSFRichTextString(String.valueOf(cellValue)));
			}
			if(xssfCellBean.getStyle() != null) {
				cell.setCellStyle(xssfCellBean.getStyle());
			}
			// A non-empty formula is set after the value, so the formula is what the cell finally
			// holds.
			String formula = xssfCellBean.getFormula();
			if(formula != null && !"".equals(formula)) {
				cell.setCellFormula(xssfCellBean.getFormula());
			}
		}
	}

	public void createRow(List<XSSFCellBean> xssfCellBeanList) {
		createRow(xssfCellBeanList, null);
	}

	@Override
	public void createHeaderRow(String[] headerText) {
		if(headerText != null) {
			int lastRowNum = sheet.getLastRowNum();
			XSSFRow row = sheet.createRow(lastRowNum+1);
			XSSFCellStyle cellStyle = getHeaderCellStyle();
			for(int i=0; i<headerText.length; i++) {
				XSSFCell cell = row.createCell(i);
				cell.setCellValue(new XSSFRichTextString(headerText[i]));
				cell.setCellStyle(cellStyle);
				sheet.setColumnWidth(i, columnWidth);
			}
		}
	}
	
	@Override
	public boolean generateExcelFile() throws Exception {
		boolean isSuccess = false;
		try {
			logger.info(transID+"Begin Generate Excel file.");
			workbook = new XSSFWorkbook();
			sheet = createHSSFSheet(getSheetName());
			logger.info(transID+"Create Title Row");
			createTitleRow();
			logger.info(transID+"Create Header Row");
			createHeaderRow(getHeaderText());
			logger.info(transID+"Create Data Row");
			int numberOfRecord = createDataRows();
			logger.info(transID+"Create Tailer Row");
			createTailerRow(numberOfRecord);
			isSuccess = true;
		}
		finally {
			logger.info(transID+"End Generate Excel file. Status: "+isSuccess);
		}
		return isSuccess;
	}

	@Override
	public byte[] excelToBinary() throws IOException {
		byte[] binaryExcel = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			workbook.write(byteArrayOutputStream);
			binaryExcel = byteArrayOutputStream.toByteArray();
		}
		finally {
			if(byteArrayOutputStream != null) {
				byteArrayOutputStream.close();
				byteArrayOutputStream = null;
			}
		}
		return binaryExcel;
	}

	@Override
	public void excelToDisk(String fileName) throws IOException {
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(fileName);
			workbook.write(fileOut);
		}
		finally {
			if(fileOut != null) {
				fileOut.close();
				fileOut = null;
			}
		}
	}

}
