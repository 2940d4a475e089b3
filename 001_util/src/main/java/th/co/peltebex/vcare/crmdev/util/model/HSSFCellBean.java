/*
 * Serializable bean holding one spreadsheet cell's value, an HSSF (.xls) cell style and an
 * optional formula string, filled by constructor or setters.
 */
package th.co.peltebex.vcare.crmdev.util.model;

import java.io.Serializable;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

public class HSSFCellBean implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Typed Object, so any kind of value fits; this class does not decide how it is written to a
	 * cell.
	 */
	private Object cellValue;
	private HSSFCellStyle style;
	private String formula;
	
	public HSSFCellBean() {
		
	}

	/**
	 * Stores the given references as they are; the style is not copied.
	 */
	public HSSFCellBean(Object cellValue, HSSFCellStyle style, String formula) {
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

	public HSSFCellStyle getStyle() {
		return style;
	}

	public void setStyle(HSSFCellStyle style) {
		this.style = style;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}
}
