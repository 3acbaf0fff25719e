/*
 * Opens a chooser for an email composer, either from plain fields or from a mailto: link, and logs
 * analytics events for initiated, completed and cancelled sends. intentCompleted and
 * intentCancelled report whatever sendMail stored last in lastToAddresses, or "" before any send,
 * so a second send overwrites the recipients that later events report.
 */
package com.evrorex.service.util;

import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.evrorex.ui.activities.BaseActivity;
import com.evrorex.ui.helpers.ConfigHelper;

public class MailHelper {
    private static MailHelper instance = new MailHelper();

    // Recipients of the last mail, used for the completed/cancelled events
    private String lastToAddresses = "";

    private MailHelper() {
    }

    public static MailHelper getInstance() {
        return instance;
    }

    public void sendMailFromMailTo(BaseActivity baseActivity, String mailToLink){
        // Only links starting with lowercase "mailto:" are handled; any other link is ignored
        // silently.
        if (!ConvertHelper.isEmpty(mailToLink) && mailToLink.startsWith("mailto:")) {
            MailTo mailTo = MailTo.parse(mailToLink);

            sendMail(baseActivity, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody());
        }
    }

    public void sendMail(BaseActivity baseActivity, String toAddresses, String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The whole address string becomes one array element, so several comma-separated
        // recipients stay a single entry.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { toAddresses });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        emailIntent.setData(Uri.parse("mailto:"));
        lastToAddresses = toAddresses;

        AnalyticsHelper.logEvent(baseActivity, "Email", "Initiated", toAddresses);

        // The chooser's result comes back to the activity under request code MailTo.
        baseActivity.startActivityForResult(Intent.createChooser(emailIntent, ConfigHelper
                .localize("send_mail_message")), BaseActivity.IntentRequestCode.MailTo);
    }

    public void intentCompleted(BaseActivity baseActivity){
        AnalyticsHelper.logEvent(baseActivity, "Email", "Completed", lastToAddresses);
    }


    public void intentCancelled(BaseActivity baseActivity){
        AnalyticsHelper.logEvent(baseActivity, "Email", "Cancelled", lastToAddresses);

    }


}
