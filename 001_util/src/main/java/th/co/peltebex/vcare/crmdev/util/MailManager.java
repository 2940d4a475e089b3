package th.co.peltebex.vcare.crmdev.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import th.co.peltebex.vcare.crmdev.util.model.MailMessage;

/**
 * <p>This class is for sending and receiving message by using SMTP and POP3 protocol.
 * This class supports both SSL and non SSL for communicating with mail server.</p>
 *
 * <p>Mail server settings are loaded from the configuration bundle and can be changed with the setters
 * before sending or receiving messages.</p>
 *
 * <p>For creating text body part of message, you can call method <em>createTextMime(String bodyText)</em>.</p>
 * <p>For sending message to one or more recipients, call method <em>sendMail(....)</em>. After complete sending message this method will close connection immediately.</p>
 * <p>For receiving messages from mail inbox, call method <em>receiveMail(....)</em>.</p>
 *
 */
public class MailManager {

    private final String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
    private String textEncoding;
    private  String smtpServer;
    private  String smtpPort;
    private  String pop3Server;
    private  String pop3Port;
    private boolean enableSSL;
    private  String user;
    private  String password;
    private boolean debugging;

    public MailManager(){
        ResourceBundle rb = ResourceBundle.getBundle("th.co.peltebex.vcare.crmdev.util.resource.EnvironmentBundle");
        String environment = rb.getString("Environment") + ".";
        rb = ResourceBundle.getBundle("th.co.peltebex.vcare.crmdev.util.resource.ConfigurationBundle");
        this.textEncoding =rb.getString(environment+"MailManager.textEncoding");
        this.smtpServer = rb.getString(environment+"MailManager.smtpServer");
        this.smtpPort = rb.getString(environment+"MailManager.smtpPort");
        this.pop3Server =rb.getString(environment+"MailManager.pop3Server");
        this.pop3Port = rb.getString(environment+"MailManager.pop3Port");
        this.debugging = Boolean.valueOf(rb.getString(environment+"MailManager.debugging"));
    }

    /**
     * Check if POP3 and SMTP mail server are enabled SSL or not.
     *
     * @return  Return true if POP3 mail server is enabled SSL.
     */
    public boolean isEnableSSL() {
        return enableSSL;
    }

    /**
     * Set POP3 and SMTP mail as enabled SSL.
     *
     * @param enableSSL Set true if POP3 mail server is enabled SSL.
     */
    public void setEnableSSL(boolean enableSSL) {
        this.enableSSL = enableSSL;
    }

    /**
     * Get mail server password.
     *
     * @return Return mail server password.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Set mail server password.
     *
     * @param password Mail server password.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Get POP3 port number.
     *
     * @return Return POP3 port number.
     */
    public String getPop3Port() {
        return pop3Port;
    }

    /**
     * Set POP3 port number.
     *
     * @param pop3Port POP3 port number.
     */
    public void setPop3Port(String pop3Port) {
        this.pop3Port = pop3Port;
    }

    /**
     * Get POP3 server hostname (fully-qualified name).
     *
     * @return Return POP3 server hostname.
     */
    public String getPop3Server() {
        return pop3Server;
    }

    /**
     * Set POP3 server hostname (fully-qualified name).
     *
     * @param pop3Server POP3 server hostname.
     */
    public void setPop3Server(String pop3Server) {
        this.pop3Server = pop3Server;
    }

    /**
     * Get SMTP port number.
     *
     * @return Return SMTP port number.
     */
    public String getSmtpPort() {
        return smtpPort;
    }

    /**
     * Set SMTP port number.
     *
     * @param smtpPort SMTP port number.
     */
    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
    }

    /**
     * Get SMTP server hostname (fully-qualified name).
     *
     * @return Return SMTP server hostname.
     */
    public String getSmtpServer() {
        return smtpServer;
    }

    /**
     * Set SMTP server hostname (fully-qualified name).
     *
     * @param smtpServer SMTP server hostname.
     */
    public void setSmtpServer(String smtpServer) {
        this.smtpServer = smtpServer;
    }

    /**
     * Get default text encoding for mail MIME body.
     *
     * @return Return default text encoding.
     */
    public String getTextEncoding() {
        return textEncoding;
    }

    /**
     * Set default text encoding for mail MIME body.
     *
     * @param textEncoding  Default text encoding.
     */
    public void setTextEncoding(String textEncoding) {
        this.textEncoding = textEncoding;
    }

    /**
     * Get mail server username.
     *
     * @return  Return mail server username.
     */
    public String getUser() {
        return user;
    }

    /**
     * Set mail server username.
     *
     * @param user  Mail server username.
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Check if debug mode was enabled.
     *
     * @return  Return <em>true</em> if debugging has enabled.
     */
    public boolean isDebugging() {
        return debugging;
    }

    /**
     * Set debug mode for mail session.
     *
     * @param debugging Set <em>true</em> for debug mode was enabled.
     */
    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    /**
     * Create POP3 mail session with mail server.
     *
     * @param pop3Server Mail server host name.
     * @param pop3Port Mail server port number.
     * @param user User name.
     * @param password Password.
     * @param connectionTimeout Connection timeout in millisecond.
     * @return Return an instance of <em>Session</em> class.
     */
    public Session createPOP3MailSession(String pop3Server, String pop3Port, String user, String password, int connectionTimeout) {
        Session session = null;
        Properties props = new Properties();
        props.setProperty("mail.store.protocol", "pop3");
        props.setProperty("mail.pop3.host", pop3Server);
        props.setProperty("mail.pop3.port", pop3Port);
        props.setProperty("mail.pop3.connectiontimeout", String.valueOf(connectionTimeout));
        if ((user != null) && (password != null)){
            props.setProperty("mail.pop3.auth", "true");
            props.setProperty("mail.pop3.user", user);
            props.setProperty("mail.pop3.password", password);
            MailAuthenticator authen = new MailAuthenticator(user, password);
            session = Session.getInstance(props, authen);
        } else
            session = Session.getInstance(props);
       return session;
    }

    /**
     * Create POP3 mail session with mail server, secure with SSL.
     *
     * @param pop3Server Mail server host name.
     * @param pop3Port Mail server port number (normally port 995).
     * @param user User name.
     * @param password Password.
     * @param connectionTimeout Connection timeout in millisecond.
     * @return Return an instance of <em>Session</em> class.
     */
    public Session createPOP3MailSessionSSL(String pop3Server, String pop3Port, String user, String password, int connectionTimeout) {
        Session session = null;
        Properties props = new Properties();
        props.setProperty("mail.pop3.ssl.socketFactory.class", SSL_FACTORY);
        props.setProperty("mail.pop3.ssl.socketFactory.port", pop3Port);
        props.setProperty("mail.pop3.ssl.enable", "true");
        props.setProperty("mail.store.protocol", "pop3s");
        props.setProperty("mail.pop3s.host", pop3Server);
        props.setProperty("mail.pop3s.port", pop3Port);
        props.setProperty("mail.pop3s.connectiontimeout", String.valueOf(connectionTimeout));
        if ((user != null) && (password != null)){
            props.setProperty("mail.pop3s.auth", "true");
            props.setProperty("mail.pop3s.user", user);
            props.setProperty("mail.pop3s.password", password);
            MailAuthenticator authen = new MailAuthenticator(user, password);
            session = Session.getInstance(props, authen);
        } else
            session = Session.getInstance(props);
       return session;
    }

    /**
     * Create SMTP mail session with mail server.
     *
     * @param smtpServer Mail server host name.
     * @param smtpPort Mail server port number.
     * @param user User name.
     * @param password Password.
     * @param connectionTimeout Connection timeout in millisecond.
     * @return Return an instance of <em>Session</em> class.
     */
    public Session createSMTPMailSession(String smtpServer, String smtpPort, String user, String password, int connectionTimeout) {
        Session session = null;
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", smtpServer);
        props.setProperty("mail.smtp.port", smtpPort);
        props.setProperty("mail.smtp.connectiontimeout", String.valueOf(connectionTimeout));
        if ((user != null) && (password != null)){
            props.setProperty("mail.smtp.auth", "true");
            props.setProperty("mail.smtp.user", user);
            props.setProperty("mail.smtp.password", password);
            MailAuthenticator authen = new MailAuthenticator(user, password);
            session = Session.getInstance(props, authen);
        } else
            session = Session.getInstance(props);
       return session;
    }

    /**
     * Create SMTP mail session with mail server, secure with SSL.
     *
     * @param smtpServer Mail server host name.
     * @param smtpPort Mail server port number (normally port 465).
     * @param user User name.
     * @param password Password.
     * @param connectionTimeout Connection timeout in millisecond.
     * @return Return an instance of <em>Session</em> class.
     */
    public Session createSMTPMailSessionSSL(String smtpServer, String smtpPort, String user, String password, int connectionTimeout) {
        Session session = null;
        Properties props = new Properties();
        props.setProperty("mail.smtp.ssl.socketFactory.class", SSL_FACTORY);
        props.setProperty("mail.smtp.ssl.socketFactory.port", smtpPort);
        props.setProperty("mail.smtp.ssl.enable", "true");
        props.setProperty("mail.transport.protocol", "smtps");
        props.setProperty("mail.smtps.host", smtpServer);
        props.setProperty("mail.smtps.port", smtpPort);
        props.setProperty("mail.smtps.connectiontimeout", String.valueOf(connectionTimeout));
        if ((user != null) && (password != null)){
            props.setProperty("mail.smtps.auth", "true");
            props.setProperty("mail.smtps.user", user);
            props.setProperty("mail.smtps.password", password);
            MailAuthenticator authen = new MailAuthenticator(user, password);
            session = Session.getInstance(props, authen);
        } else
            session = Session.getInstance(props);
       return session;
    }

    /**
     * Send email message with some attached file.
     *
     * @param mailMessage Input mail message object.
     * @param connectionTimeout  Connection timeout in millisecond.
     * @throws MessagingException Throw messaging exception if failed to create mail session and composing mime part of mime message.
     */
    public void sendMail(MailMessage mailMessage, int connectionTimeout) throws MessagingException {
        Session mailSession = null;
        if (isEnableSSL())
            mailSession = createSMTPMailSessionSSL(this.smtpServer, this.smtpPort, this.user, this.password, connectionTimeout);
         else
            mailSession = createSMTPMailSession(this.smtpServer, this.smtpPort, this.user, this.password, connectionTimeout);
        if (isDebugging())
            mailSession.setDebug(isDebugging());
        MimeMessage mimeMsg = new MimeMessage(mailSession);
        mimeMsg.setFrom(new InternetAddress(mailMessage.getFromAddress()));
        mimeMsg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailMessage.getToAddress(), false));
        if ((mailMessage.getCcAddress() != null) && (!"".equals(mailMessage.getCcAddress())))
            mimeMsg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(mailMessage.getCcAddress(), false));
        if ((mailMessage.getBccAddress() != null) && (!"".equals(mailMessage.getBccAddress())))
            mimeMsg.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(mailMessage.getBccAddress(), false));
        if ((mailMessage.getSubject() != null) && (!"".equals(mailMessage.getSubject())))
            mimeMsg.setSubject(mailMessage.getSubject(), this.getTextEncoding());
        if (mailMessage.getAttachFile() != null){
            Multipart multipart = new MimeMultipart();
            if ((mailMessage.getBodyText() != null) && (!"".equals(mailMessage.getBodyText())))
                multipart.addBodyPart(createTextMime(mailMessage.getBodyText()));
            File[] attachFile = mailMessage.getAttachFile();
            for (int i = 0; i < attachFile.length; i++)
                multipart.addBodyPart(createFileMime(attachFile[i]));
            mimeMsg.setContent(multipart);
        } else {
            if ((mailMessage.getBodyText() != null) && (!"".equals(mailMessage.getBodyText())))
                mimeMsg.setText(mailMessage.getBodyText(), this.getTextEncoding());
        }
        mimeMsg.setSentDate(new Date());
        mimeMsg.saveChanges();
        Transport transport = mailSession.getTransport();
        transport.connect();
        try {
            transport.sendMessage(mimeMsg, mimeMsg.getAllRecipients());
        } finally {
            transport.close();
        }
    }

    /**
     * Receive email message from POP3 mail server.
     *
     * @param isExpunge Set true to permanently delete all of those messages which marked as deleted.
     * @param connectionTimeout Connection timeout in millisecond.
     * @return Return array of <em>MailMessage</em> class if no errors.
     * @throws NoSuchProviderException Thrown when no provider for a protocol is found.
     * @throws MessagingException Thrown when folder cannot be opened.
     * @throws IOException Thrown when cannot get input stream from <em>BodyPart</em> class.
     * @see th.co.peltebex.vcare.crmdev.util.model.MailMessage
     */
    public MailMessage[] receiveMail(boolean isExpunge, int connectionTimeout) throws NoSuchProviderException, MessagingException, IOException {
        MailMessage[] mailMessage = null;
        Session mailSession = null;
        if (isEnableSSL())
            mailSession = createPOP3MailSessionSSL(this.pop3Server, this.pop3Port, this.user, this.password, connectionTimeout);
         else
            mailSession = createPOP3MailSession(this.pop3Server, this.pop3Port, this.user, this.password, connectionTimeout);
        if (isDebugging())
            mailSession.setDebug(isDebugging());
	Store store = mailSession.getStore();
	store.connect();
	try {
	Folder inbox = store.getFolder("INBOX");
	if (inbox == null)
		System.out.println("No INBOX");
        else {
            inbox.open(isExpunge ? Folder.READ_WRITE : Folder.READ_ONLY);
            try {
                Message[] messages = inbox.getMessages();
                mailMessage = getMailMessage(messages);
            } finally {
                inbox.close(isExpunge);
            }
        }
	} finally {
        store.close();
	}
        return mailMessage;
    }

    /**
     * Create MIME body part for mail message.
     *
     * @param bodyText  Actual body message.
     * @return Return an instance of <em>MimeBodyPart</em> class if textBody input was not null.
     * @throws MessagingException Thrown when fails to set encoding for textBody.
     * @see javax.mail.internet.MimeBodyPart
     */
    public MimeBodyPart createTextMime(String bodyText) throws MessagingException {
        MimeBodyPart mbp = null;
        if ((bodyText != null) && (!"".equals(bodyText))){
            mbp = new MimeBodyPart();
            mbp.setText(bodyText,this.getTextEncoding());
        }
        return mbp;
    }

    private MimeBodyPart createFileMime(File attachFile) throws MessagingException {
        MimeBodyPart mbp = null;
        if (attachFile != null){
            mbp = new MimeBodyPart();
            DataSource source = new FileDataSource(attachFile);
            mbp.setDataHandler(new DataHandler(source));
            mbp.setFileName(attachFile.getName());
        }
        return mbp;
    }

    private MailMessage[] getMailMessage(Message[] messages) throws MessagingException, IOException {
        MailMessage[] mailMessage = null;
        if (messages.length > 0){
            mailMessage = new MailMessage[messages.length];
            for (int i = 0; i < messages.length; i++) {
                mailMessage[i] = new MailMessage();
                mailMessage[i].setFromAddress(internetAddressToString(messages[i].getFrom()));
                mailMessage[i].setReplyToAddress(internetAddressToString(messages[i].getReplyTo()));
                mailMessage[i].setToAddress(internetAddressToString(messages[i].getRecipients(Message.RecipientType.TO)));
                mailMessage[i].setCcAddress(internetAddressToString(messages[i].getRecipients(Message.RecipientType.CC)));
                mailMessage[i].setBccAddress(internetAddressToString(messages[i].getRecipients(Message.RecipientType.BCC)));
                mailMessage[i].setSubject(messages[i].getSubject());
                mailMessage[i].setSentDate(messages[i].getSentDate());
                mailMessage[i].setReceivedDate(messages[i].getReceivedDate());
                StringBuffer messageStatus = new StringBuffer();
                if (messages[i].isSet(Flags.Flag.DELETED)) {
                    messageStatus.append("DELETED");messageStatus.append("|");
                }
                if (messages[i].isSet(Flags.Flag.ANSWERED)) {
                    messageStatus.append("ANSWERED");messageStatus.append("|");
                }
                if (messages[i].isSet(Flags.Flag.DRAFT)) {
                    messageStatus.append("DRAFT");messageStatus.append("|");
                }
                if (messages[i].isSet(Flags.Flag.FLAGGED)) {
                    messageStatus.append("FLAGGED");messageStatus.append("|");
                }
                if (messages[i].isSet(Flags.Flag.RECENT)) {
                    messageStatus.append("RECENT");messageStatus.append("|");
                }
                if (messages[i].isSet(Flags.Flag.SEEN)) {
                    messageStatus.append("READ");messageStatus.append("|");
                }
                if (messages[i].isSet(Flags.Flag.USER)) {
                    String[] userFlags = messages[i].getFlags().getUserFlags();
                    for (int j = 0; j < userFlags.length; j++) {
                        messageStatus.append("User Flag: ");messageStatus.append(userFlags[j]);messageStatus.append("|");
                    }
                }
                mailMessage[i].setMessageStatus(messageStatus.toString());
                mailMessage[i].setContentType(messages[i].getContentType());
                Object content = messages[i].getContent();
                if (content instanceof Multipart) {
                    Multipart multiPart = (Multipart) content;
                    ArrayList<File> fileList = new ArrayList<File>();
                    for (int k = 0; k < multiPart.getCount(); k++) {
                        BodyPart bodyPart = multiPart.getBodyPart(k);
                        String disposition = bodyPart.getDisposition();
                        if (disposition == null) {
                            if (bodyPart.isMimeType("text/plain") || bodyPart.isMimeType("text/html")) {
                              mailMessage[i].setBodyText((String) bodyPart.getContent());
                            }
                        } else if (disposition.equals(Part.ATTACHMENT) || disposition.equals(Part.INLINE)){
                            fileList.add(getFileAttachment(bodyPart));
                        }
                    }
                    if (!fileList.isEmpty()){
                        mailMessage[i].setAttachFile(fileList.toArray(new File[fileList.size()]));
                        fileList.clear();fileList=null;
                    }
                } else if (content instanceof String)
                    mailMessage[i].setBodyText((String)content);
           }
        return mailMessage;
        } else
        return mailMessage;
    }

    private File getFileAttachment(BodyPart bodyPart) throws MessagingException, IOException {
        File file = null;
        if (bodyPart != null){
            String fileName = bodyPart.getFileName();
            FileManager fileManager = new FileManager();
            byte[] dataBytes = fileManager.readFile(bodyPart.getInputStream());
            System.out.println("File Name: "+fileName);
            System.out.println("Data Bytes: "+dataBytes);
            File tempDir = Files.createTempDirectory("mail-part-").toFile();
            if (fileName == null)
                fileName = File.createTempFile("mail-part-", null, tempDir).getName();
            fileManager.writeFile(tempDir.getPath(), fileName, dataBytes);
            file = new File(tempDir, fileName);
        }
        return file;
    }

    private String internetAddressToString(Address[] address){
        String addressString = null;
        if (address != null)
            addressString = InternetAddress.toString(address);
        return addressString;
    }
}
