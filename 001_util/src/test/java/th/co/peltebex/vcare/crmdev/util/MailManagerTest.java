/*
 * Sends three messages through MailManager to an in-process GreenMail SMTP server, then reads them
 * back from its POP3 server. It checks the addresses, a Thai subject, the sent date, the body text
 * and the attachments. Received attachments come back as files, and their names and contents are
 * compared with what was sent.
 */
package th.co.peltebex.vcare.crmdev.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import th.co.peltebex.vcare.crmdev.util.model.MailMessage;

public class MailManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8").trim();
	}

	@Test
	public void sendsOverSmtpAndReceivesOverPop3() throws Exception {
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP_POP3);
		greenMail.start();
		try {
			// The POP3 mailbox login is to/pw, the same credentials given to the manager.
			greenMail.setUser("to@localhost", "to", "pw");
			MailManager manager = new MailManager();
			manager.setSmtpPort(String.valueOf(ServerSetupTest.SMTP.getPort()));
			manager.setPop3Port(String.valueOf(ServerSetupTest.POP3.getPort()));
			manager.setUser("to");
			manager.setPassword("pw");

			MailMessage plain = new MailMessage();
			plain.setFromAddress("from@localhost");
			plain.setToAddress("to@localhost");
			plain.setCcAddress("cc@localhost");
			plain.setSubject("\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35 plain");
			plain.setBodyText("plain body");
			manager.sendMail(plain, 5000);

			File report = folder.newFile("report.txt");
			Files.write(report.toPath(), "attached content".getBytes("UTF-8"));
			MailMessage withFile = new MailMessage();
			withFile.setFromAddress("from@localhost");
			withFile.setToAddress("to@localhost");
			withFile.setSubject("with file");
			withFile.setBodyText("see attachment");
			withFile.setAttachFile(new File[] { report });
			manager.sendMail(withFile, 5000);
			// Overwriting the file between sends checks that each send reads the attachment's
			// current content.
			Files.write(report.toPath(), "second content".getBytes("UTF-8"));
			manager.sendMail(withFile, 5000);
			// Three sends give four deliveries, because the cc copy of the first message counts
			// separately.
			assertEquals(4, greenMail.getReceivedMessages().length);

			MailMessage[] received = manager.receiveMail(false, 5000);
			// Only the three copies in the to@localhost mailbox are fetched; the cc copy went to a
			// different address.
			assertEquals(3, received.length);
			MailMessage first = received[0];
			assertEquals("from@localhost", first.getFromAddress());
			assertEquals("to@localhost", first.getToAddress());
			assertEquals("cc@localhost", first.getCcAddress());
			assertEquals("\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35 plain", first.getSubject());
			assertNotNull(first.getSentDate());
			assertEquals("plain body", first.getBodyText().trim());
			// A message without attachments reports null, not an empty array.
			assertNull(first.getAttachFile());

			File[] parts = received[1].getAttachFile();
			// An attachment makes the message multipart/mixed, and its body text is still read
			// from the text part.
			assertTrue(received[1].getContentType().startsWith("multipart/mixed"));
			assertEquals("see attachment", received[1].getBodyText().trim());
			assertEquals(1, parts.length);
			assertEquals("report.txt", parts[0].getName());
			assertEquals("attached content", read(parts[0]));
			// Both received attachments are named report.txt, yet each holds the content sent with
			// it.
			File second = received[2].getAttachFile()[0];
			assertEquals("report.txt", second.getName());
			assertEquals("second content", read(second));
		} finally {
			greenMail.stop();
		}
	}
}
