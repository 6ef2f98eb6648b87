/*
 * Handles taps on the footer's contact link by opening an email draft to the address configured
 * under ac_fb_email. It logs a fb_contact_us event and checks that some app can handle a mailto
 * SENDTO intent. If none can, it builds an AlertDialog with a message naming the address and
 * stops. Otherwise it adds a fixed subject and a body made from DeviceInfo.buildDebugInfo and
 * the user id, then starts a chooser.
 */
package co.mellevel.lib.feedback.adapter;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import co.mellevel.lib.feedback.IdRes;
import co.mellevel.lib.feedback.StringResources;
import co.mellevel.lib.core.net2.DeviceInfo;
import co.mellevel.lib.stat.StatAgent;

class ContactClickListener implements View.OnClickListener {
    final FeedbackAdapter.FooterHolder footer;

    ContactClickListener(FeedbackAdapter.FooterHolder footer) {
        this.footer = footer;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the contact link reacts; a click from any other view id does nothing.
        if (id == IdRes.tv_contact_us) {
            StatAgent.logEvent(footer.owner.context, "fb_contact_us");
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            String email = DeviceInfo.getMetaData(footer.owner.context, "ac_fb_email");
            intent.setData(Uri.parse("mailto:" + email));
            if (!DeviceInfo.isIntentResolvable(footer.owner.context, intent)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(footer.owner.context);
                builder.setTitle("No Available Email Client");
                String message = "Please contact\n" + "\"" + email + "\".";
                builder.setMessage(message);
                builder.show();
                return;
            }
            String content = DeviceInfo.buildDebugInfo(footer.owner.context, footer.owner.userId);
            String contentFormat = footer.owner.context.getString(StringResources.ac_fb_format_email_content, content);
            String subject = "Android-Feedback";
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, contentFormat);
            intent.setData(Uri.parse("mailto:" + email));
            Intent chooser = Intent.createChooser(intent, "Feedback by");
            footer.owner.context.startActivity(chooser);
        }
    }


}
