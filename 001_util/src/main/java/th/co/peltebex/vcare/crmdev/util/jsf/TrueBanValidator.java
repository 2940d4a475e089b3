/*
 * Rejects a JSF input value unless it is exactly twelve digits, throwing a ValidatorException that
 * carries an error-severity message naming the component. The flow matches the other validators
 * here; only the pattern and message text differ.
 */
package th.co.peltebex.vcare.crmdev.util.jsf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

public class TrueBanValidator implements Validator {
	
	/**
	 * Twelve digits and nothing else, so "123456789012" passes, while "12345678901" and
	 * "1234-5678-9012" fail.
	 */
	private final String TRUE_BAN_PATTERN = "\\d{12}";

	@Override
	public void validate(FacesContext facesContext, UIComponent uiComp, Object value) throws ValidatorException {
		String subscriberNumber = (String) value;
		
		Pattern mask = Pattern.compile(TRUE_BAN_PATTERN);
		Matcher matcher = mask.matcher(subscriberNumber);
		if (!matcher.matches()) {
			// Putting the component id first lets the message show which field failed.
			String errorMessage = new StringBuilder(String.valueOf(uiComp.getId())).append(": True BAN not in valid format.").toString();
			
			FacesMessage facesMessage = new FacesMessage();
			facesMessage.setDetail(errorMessage);
			facesMessage.setSummary(errorMessage);
			facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
			
			throw new ValidatorException(facesMessage);
		}
	}
}
