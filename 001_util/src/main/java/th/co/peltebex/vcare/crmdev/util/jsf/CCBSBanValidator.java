/*
 * Rejects a submitted JSF value unless the whole string is exactly eight digits. Failure is
 * reported as an error-severity ValidatorException. For example, "12345678" passes, while
 * "1234567", "123456789" and "1234-5678" fail.
 */
package th.co.peltebex.vcare.crmdev.util.jsf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * @Description Custom JSF Validator for CCBS ban
 */
public class CCBSBanValidator implements Validator {

	private final String CCBS_BAN_PATTERN = "\\d{8}";

	@Override
	public void validate(FacesContext facesContext, UIComponent uiComp,
			Object value) throws ValidatorException {
		String subscriberNumber = (String) value;
		Pattern mask = Pattern.compile(CCBS_BAN_PATTERN);
		Matcher matcher = mask.matcher(subscriberNumber);
		if (!matcher.matches()) {
			// Built from getId(), the component's short id, not its full client id; for an id
			// "banNo" the summary and detail both read "banNo: CCBS BAN not in valid format.".
			String errorMessage = uiComp.getId()
					+ ": CCBS BAN not in valid format.";
			FacesMessage facesMessage = new FacesMessage();
			facesMessage.setDetail(errorMessage);
			facesMessage.setSummary(errorMessage);
			facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
			throw new ValidatorException(facesMessage);
		}
	}

}
