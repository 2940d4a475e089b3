/*
 * Accepts a submitted JSF value only if it is a 0 followed by eight or nine digits, so 9 or 10
 * digits in total. Otherwise it throws an error-severity ValidatorException whose text starts with
 * the component's id. For example, "0812345678" passes, while "812345678" and "08123" fail.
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
 * @Description Custom JSF Validator for F&F no.(Individual)
 */
public class FriendAndFamilyNoIndyValidator implements Validator {

	private final String FF_NO_INDY_PATTERN = "0\\d{8,9}";

	@Override
	public void validate(FacesContext facesContext, UIComponent uiComp,
			Object value) throws ValidatorException {
		String ffNo = (String) value;
		Pattern mask = Pattern.compile(FF_NO_INDY_PATTERN);
		// matches() tests the whole string, so any character outside the pattern fails validation.
		Matcher matcher = mask.matcher(ffNo);
		if (!matcher.matches()) {
			String errorMessage = uiComp.getId()
					+ ": FriendAndFamilyNo not in valid format.";
			FacesMessage facesMessage = new FacesMessage();
			facesMessage.setDetail(errorMessage);
			facesMessage.setSummary(errorMessage);
			facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
			throw new ValidatorException(facesMessage);
		}
	}

}
