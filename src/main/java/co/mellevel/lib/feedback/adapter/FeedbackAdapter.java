/*
 * Feeds a RecyclerView with a header, question rows and a footer, choosing the layout from each
 * ViewModel's view type: 0 is the header, 1 a question, anything else the footer. Question rows
 * hold a checkbox, a category label and an expandable detail input. Their checked state lives in
 * the ViewModel and their typed text in the bean's hint, which the package's listeners and
 * QuestionCheckTask update through the package-private context and items fields. Priority 9 marks
 * a question as checked.
 */
package co.mellevel.lib.feedback.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.mellevel.lib.feedback.IdRes;
import co.mellevel.lib.feedback.LayoutRes;
import co.mellevel.lib.feedback.StringResources;
import co.mellevel.lib.feedback.other.ExpandLayout;
import co.mellevel.lib.feedback.other.QuestionBean;
import co.mellevel.lib.feedback.other.ViewModel;

import java.util.ArrayList;
import java.util.Map;

public class FeedbackAdapter extends RecyclerView.Adapter {
    Context context;
    ArrayList<ViewModel<QuestionBean>> items;
    int userId;
    private boolean emailRequired;

    /**
     * params may be null, leaving emailRequired false and userId 0; when params is given, user_id
     * is taken only if it is an Integer, otherwise userId stays 0. A missing email_required also
     * leaves emailRequired false.
     */
    public FeedbackAdapter(Context context, ArrayList<ViewModel<QuestionBean>> items, Map<String, Object> params) {
        this.context = context;
        this.items = items;
        if (params != null) {
            emailRequired = Boolean.TRUE.equals(params.get("email_required"));
            Object obj = params.get("user_id");
            if (obj instanceof Integer) {
                userId = (int) obj;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

        // Only question rows are bound; header and footer rows keep what their holders set up when
        // created.
        if (vh instanceof QuestionHolder) {
            QuestionBean item = items.get(position).getBean();
            QuestionHolder holder = (QuestionHolder) vh;
            holder.categoryText.setText(item.getCategory());
            // The bean's tips become the input hint, while its hint field holds the user's own
            // text, written by QuestionTextWatcher; a question without tips gets no detail area.
            // Text and checkbox are set on each bind, so a recycled row keeps no other row's.
            holder.detailInput.setHint(item.getTips());
            holder.detailInput.setText(item.getHint());
            if (TextUtils.isEmpty(item.getTips())) {
                holder.expandLayout.setVisibility(View.GONE);
            } else {
                holder.expandLayout.setVisibility(View.VISIBLE);
            }
            // With no tips the row is just checked; with tips, showDetailAndCheck also restores
            // the text and expands the detail area once the row has a width.
            if (item.getPriority() == 9) { // default checked
                if (TextUtils.isEmpty(item.getTips())) {
                    holder.checkBox.setChecked(true);
                    items.get(position).setChecked(true);
                } else {
                    showDetailAndCheck(vh.itemView, holder, item);
                }

            } else {
                holder.checkBox.setChecked(false);
                if (!TextUtils.isEmpty(item.getTips()) && !TextUtils.isEmpty(item.getHint())) {
                    holder.detailInput.setText(item.getHint());
                    holder.detailInput.setSelection(holder.detailInput.getText().length());
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(LayoutRes.item_header, parent, false);
            holder = new HeaderHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(LayoutRes.item_question, parent, false);
            holder = new QuestionHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(LayoutRes.item_footer, parent, false);
            holder = new FooterHolder(view);
        }
        return holder;
    }


    // waits until the row is laid out, then fills in the detail text, checks the item and expands it
    final void showDetailAndCheck(View view, QuestionHolder holder, QuestionBean item) {
        // A zero width means the row is not laid out yet, so the work is retried 40 ms later
        // through QuestionCheckTask; a row bound at time 0 and laid out by 60 ms is retried at 40
        // and 80 ms and completes on the second retry.
        if (view.getWidth() == 0) {
            view.postDelayed(new QuestionCheckTask(this, view, holder, item), 40);
            return;
        }
        if (!TextUtils.isEmpty(item.getHint())) {
            holder.detailInput.setText(item.getHint());
            holder.detailInput.setSelection(holder.detailInput.getText().length());
        }
        holder.checkBox.setChecked(true);
        // The position is read from the holder when this runs, not the bound position, because a
        // delayed retry may run after rows have moved.
        items.get(holder.getAdapterPosition()).setChecked(true);
        holder.expandLayout.expand();
    }

    public class FooterHolder extends RecyclerView.ViewHolder {

        final FeedbackAdapter owner = FeedbackAdapter.this;
        public EditText emailInput;
        TextView contactText;
        View.OnClickListener contactListener = new ContactClickListener(this);


        FooterHolder(View v) {
            super(v);


            emailInput = v.findViewById(IdRes.et_email);
            if (emailRequired) {
                emailInput.setHint(context.getString(StringResources.fb_text_required));
            }

            contactText = v.findViewById(IdRes.tv_contact_us);
            ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.parseColor("#0099EE"));

            String contact = context.getString(StringResources.fb_contact_us);
            SpannableString spannable = new SpannableString(contact);

            String link = context.getString(StringResources.fb_contact_us_item);
            // The link text must occur inside the contact text; with contact text "Or contact us"
            // and link "contact us", index is 3 and both spans cover characters 3 to 13. With no
            // match the text stays plain and no click listener is set.
            int index = contact.indexOf(link);
            if (index == -1) {
                contactText.setText(contact);
            } else {
                spannable.setSpan(blueSpan, index, index + link.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new UnderlineSpan(), index, index + link.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                contactText.setText(spannable);
                contactText.setOnClickListener(contactListener);
            }
        }
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View view) {
            super(view);
        }
    }

    class QuestionHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView categoryText;
        ExpandLayout expandLayout;
        EditText detailInput;


        QuestionHolder(View v) {
            super(v);
            checkBox = v.findViewById(IdRes.cb_question);
            categoryText = v.findViewById(IdRes.tv_category);
            expandLayout = v.findViewById(IdRes.layout_expand);
            detailInput = v.findViewById(IdRes.et_question_detail);
            // Listeners are attached once per holder and find their row through getAdapterPosition
            // when they fire, so they follow the holder when it is rebound to another item.
            detailInput.addTextChangedListener(new QuestionTextWatcher(this, FeedbackAdapter.this));
            v.setOnClickListener(new ExpandClickListener(this, FeedbackAdapter.this));

        }
    }
}
