/*
 * Builds and sends one SMTP e-mail with a plain text body and file attachments. The setters fill
 * the message fields, and addAttachment queues body parts. send checks the fields, creates a new
 * JavaMail session from resource settings in createSession, and assembles a multipart message with
 * the text part first and then the attachments in the order added. It passes the message to
 * transport, either directly or on a new thread when called from the main thread. Attachments are
 * kept after sending, so a second send carries them again.
 */
package com.melvovel.aiq.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A plain text e-mail with file attachments, sent over SMTP. The server is read from the app's
 * resources: the string smtp_host and the integer smtp_port. The user and password log in to the
 * server only when both are given.
 */
public class Mail {

    private static final String TAG = Mail.class.getSimpleName();

    private static final int DEFAULT_SMTP_PORT = 25;
    private static final int SMTPS_PORT = 465;
    private static final String TIMEOUT_MILLIS = "30000";

    /**
     * Used only to look up the SMTP resources.
     */
    private final Context context;
    private final String user;
    private final String password;

    /**
     * Each address is parsed in send, so a malformed one fails there, not in setTo.
     */
    private String[] to;
    private String from;
    private String subject;
    private String body;
    /**
     * Filled by addAttachment and never cleared.
     */
    private final List<MimeBodyPart> attachments = new ArrayList<>();

    public Mail(Context context, String user, String password) {
        this.context = context;
        this.user = user;
        this.password = password;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Attaches the file under its own name.
     *
     * @throws MessagingException when the file doesn't exist
     */
    public void addAttachment(String path) throws MessagingException {
        // A null path gets the same exception as a missing file, and a directory fails too, since
        // isFile is false for it.
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            throw new MessagingException("Attachment does not exist [path]: [" + path + "]");
        }
        MimeBodyPart part = new MimeBodyPart();
        // FileDataSource reads the file when the message is written, so the file must still exist
        // when send runs.
        part.setDataHandler(new DataHandler(new FileDataSource(file)));
        // Only the last name segment is used, so "/sdcard/logs/app.log" is attached as "app.log".
        part.setFileName(file.getName());
        attachments.add(part);
    }

    /**
     * Builds the message and sends it. Called on the main thread, where Android forbids network
     * access, the message is built here (so its errors are thrown) but handed to the server on a
     * background thread, whose failure is only logged. On any other thread the send completes
     * before this returns.
     *
     * @throws MessagingException when the message or the server settings are invalid, or, off the
     *                            main thread, when sending fails
     */
    public void send() throws MessagingException {
        // Both checks come before the session is built, so missing fields fail without reading any
        // resource.
        if (to == null || to.length == 0) {
            throw new MessagingException("No recipient");
        }
        if (StringUtils.isEmpty(from)) {
            throw new MessagingException("No sender");
        }

        Session session = createSession();
        final MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        InternetAddress[] recipients = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            // InternetAddress throws an AddressException, a MessagingException subtype, for a
            // malformed address, which aborts send before anything is sent.
            recipients[i] = new InternetAddress(to[i]);
        }
        message.setRecipients(Message.RecipientType.TO, recipients);
        // A null subject or body becomes an empty string, and both are encoded as UTF-8 so that
        // non-ASCII text survives.
        message.setSubject(subject != null ? subject : "", "UTF-8");
        message.setSentDate(new Date());

        Multipart content = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body != null ? body : "", "UTF-8");
        content.addBodyPart(text);
        for (MimeBodyPart attachment : attachments) {
            content.addBodyPart(attachment);
        }
        message.setContent(content);

        // Looper.myLooper is null on threads without a looper, so those threads send
        // synchronously; only the main thread takes the background branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The thread is not pooled and is named after the class; its outcome reaches only the
            // log.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        transport(message);
                    } catch (MessagingException e) {
                        Log.e(TAG, "Could not send e-mail", e);
                    }
                }
            }, TAG).start();
        } else {
            transport(message);
        }
    }

    private void transport(MimeMessage message) throws MessagingException {
        // Transport.send connects with the session settings from createSession, sends the message
        // and closes the connection.
        Transport.send(message);
        Log.i(TAG, "E-mail sent [subject]: [" + subject + "]");
    }

    private Session createSession() throws MessagingException {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        // getIdentifier returns 0 when no resource of that name and type exists; the host is
        // required, so its absence is an error.
        int hostId = resources.getIdentifier("smtp_host", "string", packageName);
        if (hostId == 0) {
            throw new MessagingException("The string resource smtp_host is missing");
        }
        String host = resources.getString(hostId);
        int portId = resources.getIdentifier("smtp_port", "integer", packageName);
        // Without an smtp_port resource the port is 25. A value of 465 selects SSL below, while
        // 587 or 25 select STARTTLS.
        int port = portId != 0 ? resources.getInteger(portId) : DEFAULT_SMTP_PORT;

        Properties properties = new Properties();
        properties.put("mail.transport.protocol", "smtp");
        properties.put("mail.smtp.host", host);
        properties.put("mail.smtp.port", String.valueOf(port));
        // JavaMail reads these timeouts as millisecond strings. 30000 limits connecting, reading
        // and writing to 30 seconds each, so a silent server fails the send instead of hanging.
        properties.put("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
        properties.put("mail.smtp.timeout", TIMEOUT_MILLIS);
        properties.put("mail.smtp.writetimeout", TIMEOUT_MILLIS);
        // Port 465 expects TLS from the first byte, so SSL is enabled directly there.
        if (port == SMTPS_PORT) {
            properties.put("mail.smtp.ssl.enable", "true");
        } else {
            // Upgrades to TLS when the server offers it, and goes on in plain text otherwise.
            properties.put("mail.smtp.starttls.enable", "true");
        }

        Authenticator authenticator = null;
        // Both user and password must be non-empty; with only one of them set, the session
        // connects without logging in.
        if (!StringUtils.isEmpty(user) && !StringUtils.isEmpty(password)) {
            properties.put("mail.smtp.auth", "true");
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            };
        }
        Log.d(TAG, "SMTP server [host, port, auth]: [" + host + ", " + port + ", " + (authenticator != null) + "]");
        // getInstance makes a new session on each call, so the settings of one Mail never carry
        // over to another.
        return Session.getInstance(properties, authenticator);
    }
}
