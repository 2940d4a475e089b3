/*
 * Holds the outcome of an HTTP exchange: status code, status message, response body text and a
 * success flag. The flag is stored apart from the status code, so nothing here ties success to a
 * 2xx code; whoever builds the object decides it.
 */
package th.co.peltebex.vcare.crmdev.util.model;

import java.io.Serializable;

public class XMLResponse implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Defaults to 0 when the no-argument constructor is used and no setter is called.
	 */
	private int httpStatusCode;
	private String httpStatusMsg;
	private String responseText;
	/**
	 * Defaults to false until set, so an unfilled response reads as unsuccessful.
	 */
	private boolean successFlag;
	
	public XMLResponse() {
		
	}

	public XMLResponse(int httpStatusCode, String httpStatusMsg, String responseText, boolean successFlag) {
		this.httpStatusCode = httpStatusCode;
		this.httpStatusMsg = httpStatusMsg;
		this.responseText = responseText;
		this.successFlag = successFlag;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

	public void setHttpStatusCode(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	public String getHttpStatusMsg() {
		return httpStatusMsg;
	}

	public void setHttpStatusMsg(String httpStatusMsg) {
		this.httpStatusMsg = httpStatusMsg;
	}

	public String getResponseText() {
		return responseText;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}

	public boolean isSuccessFlag() {
		return successFlag;
	}

	public void setSuccessFlag(boolean successFlag) {
		this.successFlag = successFlag;
	}
}
