/*
 * Sends one email through SMTP with a text body and one attached file. Server, port, encryption,
 * address and password come from EmailServerSettings loaded on each call. The JavaMail session is
 * set up with authentication and timeouts, then a two-part message is built and sent. Any
 * MessagingException from building or sending the message reaches the caller.
 */
package ru.galtatra.connector.dcserviceandroid.email;

import android.content.Context;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Отправляет письмо с вложением через SMTP-сервер из сохраненных {@link EmailServerSettings}
 */
public class EmailSender {

    public void sendEmailWithAttachment(Context context, String to, File file, String subject, String body)
            throws MessagingException {
        // Loaded on every send, so changed settings apply to the next message without a restart.
        final EmailServerSettings settings = EmailServerSettings.load(context);
        Properties properties = new Properties();
        properties.put("mail.smtp.host", settings.getSmtpServer());
        properties.put("mail.smtp.port", String.valueOf(settings.getSmtpPort()));
        properties.put("mail.smtp.auth", "true");
        // Both connecting and socket reads time out after 30000 ms instead of waiting without
        // limit.
        properties.put("mail.smtp.connectiontimeout", "30000");
        properties.put("mail.smtp.timeout", "30000");
        // SSL uses an encrypted connection from the start; TLS demands STARTTLS, and sending fails
        // if the server does not offer it. Any other encryption setting sends without either
        // property.
        if (settings.getEncryption() == EmailServerSettings.EncryptionType.SSL) {
            properties.put("mail.smtp.ssl.enable", "true");
        } else if (settings.getEncryption() == EmailServerSettings.EncryptionType.TLS) {
            properties.put("mail.smtp.starttls.enable", "true");
            properties.put("mail.smtp.starttls.required", "true");
        }
        Session session = Session.getInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // The sender's email address is also the login name.
                return new PasswordAuthentication(settings.getEmailAddress(), settings.getPassword());
            }
        });

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(settings.getEmailAddress()));
        // The recipient string may hold several comma-separated addresses.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject);
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body);
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new FileDataSource(file)));
        attachment.setFileName(file.getName());
        // The body text comes first and the file second, so mail clients show the text as the
        // message.
        MimeMultipart content = new MimeMultipart();
        content.addBodyPart(text);
        content.addBodyPart(attachment);
        message.setContent(content);
        // Transport.send connects, sends and closes in one call, using the session's
        // authenticator.
        Transport.send(message);
    }
}
