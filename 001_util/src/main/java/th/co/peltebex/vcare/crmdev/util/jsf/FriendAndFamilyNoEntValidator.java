/*
 * Accepts a submitted JSF value only if it is a 0 followed by two to nine more digits, so 3 to 10
 * digits in total. Any other value gets an error-severity ValidatorException. A value of one or
 * two digits gets a two-language message asking for a prefix of at least three digits instead of
 * the generic format message.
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
 * @Description Custom JSF Validator for F&F no.(Enterprise)
 */
public class FriendAndFamilyNoEntValidator implements Validator {

	private final String FF_NO_ENTERPRISE_PATTERN = "0[0-9]{2}\\d{0,7}";

	@Override
	public void validate(FacesContext facesContext, UIComponent uiComp,
			Object value) throws ValidatorException {
		String ffNo = (String) value;
		Pattern mask = Pattern.compile(FF_NO_ENTERPRISE_PATTERN);
		Matcher matcher = mask.matcher(ffNo);
		if (!matcher.matches()) {
			String errorMessage = uiComp.getId()
					+ ": FriendAndFamilyNo not in valid format.";
			if (ffNo != null && !"".equals(ffNo)) {
				// Any one- or two-digit input reaches this branch, e.g. "02" or "5"; values such
				// as "0a" or "1234" keep the generic message.
				boolean isValid = ffNo.matches("\\d{1,2}");
				if (isValid) {
					// The message holds a Thai line and then an English line, joined by an HTML
					// break tag.
					errorMessage = uiComp.getId()
							+ ": Thai: \u0e01\u0e23\u0e38\u0e13\u0e32\u0e43\u0e2a\u0e48\u0e08\u0e33\u0e19\u0e27\u0e19 F&F Prefix number \u0e2d\u0e22\u0e48\u0e32\u0e07\u0e19\u0e49\u0e2d\u0e22 3 digits \u0e02\u0e36\u0e49\u0e19\u0e44\u0e1b.<br/>"
							+ "Eng: Please input the F&F Prefix number at least 3 digits.";
				}
			}

			FacesMessage facesMessage = new FacesMessage();
			facesMessage.setDetail(errorMessage);
			facesMessage.setSummary(errorMessage);
			facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
			throw new ValidatorException(facesMessage);
		}
	}

}
