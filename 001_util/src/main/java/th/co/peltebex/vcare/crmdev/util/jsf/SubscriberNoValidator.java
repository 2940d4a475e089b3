/*
 * Checks a JSF input value against a subscriber number pattern and rejects a value that does not
 * match with an error that names the component. The value is cast to String, and the whole string
 * has to fit the pattern.
 */
package th.co.peltebex.vcare.crmdev.util.jsf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

public class SubscriberNoValidator implements Validator {
	
	/**
	 * Either "66" or "0" followed by exactly nine digits, so "0812345678" (10 characters) and
	 * "66812345678" (11 characters) pass, while "812345678" fails.
	 */
	private final String SUBSCRIBER_NO_PATTERN = "(66|0)\\d{9}";

	@Override
	public void validate(FacesContext facesContext, UIComponent uiComp, Object value) throws ValidatorException {
		String subscriberNumber = (String) value;
		
		Pattern mask = Pattern.compile(SUBSCRIBER_NO_PATTERN);
		Matcher matcher = mask.matcher(subscriberNumber);
		// matches() tests the whole string, so a leading or trailing space is enough to fail.
		if (!matcher.matches()) {
			// String.valueOf turns a null component id into the text "null" instead of failing;
			// summary and detail carry the same text.
			String errorMessage = new StringBuilder(String.valueOf(uiComp.getId())).append(": Subscriber No not in valid format.").toString();
			
			FacesMessage facesMessage = new FacesMessage();
			facesMessage.setDetail(errorMessage);
			facesMessage.setSummary(errorMessage);
			facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
			
			throw new ValidatorException(facesMessage);
		}
	}
}
