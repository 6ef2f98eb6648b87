package co.mellevel.lib.feedback;

import com.freevpn.vpnprivate.vpnmaster.R;

public final class LayoutRes {
    public static final int activity_ac_faq = R.layout.activity_ac_faq;
    public static final int layout_ac_more_faq = R.layout.layout_ac_more_faq;
    public static final int item_ac_faq_question = R.layout.item_ac_faq_question;
    public static final int item_ac_faq_answer = R.layout.item_ac_faq_answer;
    public static final int activity_ac_feedback = R.layout.activity_ac_feedback;
    public static final int item_header = R.layout.item_header;
    public static final int item_question = R.layout.item_question;
    public static final int item_footer = R.layout.item_footer;
    public static final int dialog_feedback_success = R.layout.dialog_feedback_success;
}
