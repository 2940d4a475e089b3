package th.co.peltebex.vcare.crmdev.util;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Answers a mail session's authentication request with the given user name and password.
 */
public class MailAuthenticator extends Authenticator {
	private String user;
	private String password;

	public MailAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
