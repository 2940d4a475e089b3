/*
 * Serializable bean that describes an email message. It holds sender, reply-to, to, cc and bcc
 * addresses as strings, a subject, body text and attached files, plus fields used when reading
 * received mail: sent and received dates, a status string and a content type. It has no logic of
 * its own; the constructors and setters store whatever they are given without checks, so any field
 * may be null.
 */
package th.co.peltebex.vcare.crmdev.util.model;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class MailMessage implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The address fields are single Strings; nothing here splits or parses them, so how several
	 * recipients are written is left to the code that uses this bean.
	 */
	private String fromAddress;
	private String replyToAddress;
	private String toAddress;
	private String ccAddress;
	private String bccAddress;
	private String subject;
	private String bodyText;
	/**
	 * Holds the caller's array itself, so a later change to that array also shows up through
	 * getAttachFile.
	 */
	private File[] attachFile;
	
	// property for receiving mail
	private Date sentDate;
	private Date receivedDate;
	/**
	 * A free-form string; no set of allowed values is enforced here.
	 */
	private String messageStatus;
	private String contentType;
	
	/**
	 * Leaves every field null or empty; the fields are then filled through setters.
	 */
	public MailMessage() {
		
	}

	/**
	 * Parameter order is from, reply-to, to, cc, bcc, subject, body, attachments, then the
	 * receiving fields. Many String parameters sit side by side, so swapped arguments still
	 * compile and simply land in the wrong field.
	 */
	public MailMessage(String fromAddress, String replyToAddress, String toAddress, 
			String ccAddress, String bccAddress, String subject, String bodyText, 
			File[] attachFile, Date sentDate, Date receivedDate, String messageStatus, 
			String contentType) {
		this.fromAddress = fromAddress;
		this.replyToAddress = replyToAddress;
		this.toAddress = toAddress;
		this.ccAddress = ccAddress;
		this.bccAddress = bccAddress;
		this.subject = subject;
		this.bodyText = bodyText;
		// The array is stored by reference, not copied.
		this.attachFile = attachFile;
		// Date objects are mutable and stored by reference, so changing the passed Date later also
		// changes this message's date.
		this.sentDate = sentDate;
		this.receivedDate = receivedDate;
		this.messageStatus = messageStatus;
		this.contentType = contentType;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public File[] getAttachFile() {
		return attachFile;
	}

	public void setAttachFile(File[] attachFile) {
		this.attachFile = attachFile;
	}

	public String getBccAddress() {
		return bccAddress;
	}

	public void setBccAddress(String bccAddress) {
		this.bccAddress = bccAddress;
	}

	public String getBodyText() {
		return bodyText;
	}

	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}

	public String getCcAddress() {
		return ccAddress;
	}

	public void setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getMessageStatus() {
		return messageStatus;
	}

	public void setMessageStatus(String messageStatus) {
		this.messageStatus = messageStatus;
	}

	public Date getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(Date receivedDate) {
		this.receivedDate = receivedDate;
	}

	public String getReplyToAddress() {
		return replyToAddress;
	}

	public void setReplyToAddress(String replyToAddress) {
		this.replyToAddress = replyToAddress;
	}

	public Date getSentDate() {
		return sentDate;
	}

	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}
}
