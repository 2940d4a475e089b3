/*
 * Serializable bean holding one spreadsheet cell's value, an XSSF (.xlsx) cell style and an
 * optional formula string, filled by constructor or setters.
 */
package th.co.peltebex.vcare.crmdev.util.model;

import java.io.Serializable;

import org.apache.poi.xssf.usermodel.XSSFCellStyle;

public class XSSFCellBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Typed Object, so any kind of value fits; this class does not decide how it is written to a
	 * cell.
	 */
	private Object cellValue;
	private XSSFCellStyle style;
	private String formula;
	
	public XSSFCellBean() {
		
	}

	/**
	 * Stores the given references as they are; the style is not copied.
	 */
	public XSSFCellBean(Object cellValue, XSSFCellStyle style, String formula) {
		this.cellValue = cellValue;
		this.style = style;
		this.formula = formula;
	}

	public Object getCellValue() {
		return cellValue;
	}

	public void setCellValue(Object cellValue) {
		this.cellValue = cellValue;
	}

	public XSSFCellStyle getStyle() {
		return style;
	}

	public void setStyle(XSSFCellStyle style) {
		this.style = style;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}
}
