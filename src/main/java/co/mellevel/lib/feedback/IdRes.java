package co.mellevel.lib.feedback;

import com.freevpn.vpnprivate.vpnmaster.R;

public final class IdRes {
    public static final int list_faq_questions = R.id.list_faq_questions;
    public static final int iv_app_icon = R.id.iv_app_icon;
    public static final int tv_faq_question = R.id.tv_faq_question;
    public static final int tv_faq_answer = R.id.tv_faq_answer;
    public static final int rv_questions = R.id.rv_questions;
    public static final int btn_submit = R.id.btn_submit;
    public static final int cb_question = R.id.cb_question;
    public static final int tv_category = R.id.tv_category;
    public static final int layout_expand = R.id.layout_expand;
    public static final int et_question_detail = R.id.et_question_detail;
    public static final int et_email = R.id.et_email;
    public static final int tv_contact_us = R.id.tv_contact_us;
    public static final int action_faq = R.id.action_faq;
}
