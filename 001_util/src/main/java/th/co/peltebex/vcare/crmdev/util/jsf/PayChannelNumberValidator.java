/*
 * Rejects a submitted JSF value unless it consists of two or more digits and nothing else,
 * throwing an error-severity ValidatorException on failure. "12" and "1234567890" pass, "1" and
 * "12a" fail; there is no upper length limit.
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
 * @Description Custom JSF Validator for Pay Channel Number
 */
public class PayChannelNumberValidator implements Validator {

	private final String PAY_CHANNEL_NO_PATTERN = "\\d{2,}";

	@Override
	public void validate(FacesContext facesContext, UIComponent uiComp,
			Object value) throws ValidatorException {
		String payChannelNumber = (String) value;
		Pattern mask = Pattern.compile(PAY_CHANNEL_NO_PATTERN);
		Matcher matcher = mask.matcher(payChannelNumber);
		if (!matcher.matches()) {
			// Uses the component's short id, e.g. an id "pcn" gives "pcn: PCN not in valid
			// format." as both summary and detail.
			String errorMessage = uiComp.getId()
					+ ": PCN not in valid format.";
			FacesMessage facesMessage = new FacesMessage();
			facesMessage.setDetail(errorMessage);
			facesMessage.setSummary(errorMessage);
			facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
			throw new ValidatorException(facesMessage);
		}
	}

}
