/*
 * Turns a JSON object of FAQ lists, keyed by the language argument, into an expandable list where
 * each question is a group and its answer the single child beneath it. The constructor reads
 * everything up front into two parallel lists, so later calls only index them by group position.
 * Group views show the question with an expand or collapse icon, and child views show the answer.
 */
package co.mellevel.lib.feedback.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import co.mellevel.lib.feedback.DrawableRes;
import co.mellevel.lib.feedback.IdRes;
import co.mellevel.lib.feedback.LayoutRes;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqAdapter extends BaseExpandableListAdapter {

    private ArrayList<String> questions = new ArrayList<>();
    private ArrayList<String> answers = new ArrayList<>();
    private LayoutInflater inflater;

    public FaqAdapter(Context context, String language, JSONObject data) {
        inflater = LayoutInflater.from(context);
        // Only the array under the given language key is used; each element is read as an object
        // with Q and A fields, and optString yields an empty string for a missing field, so a
        // missing answer still keeps both lists the same length. A missing key leaves both empty.
        JSONArray array = data.optJSONArray(language);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            questions.add(json.optString("Q"));
            answers.add(json.optString("A"));
        }
    }

    @Override
    public int getGroupCount() {
        return questions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Both lists grow together in the constructor, so a non-empty answers list means every
        // group has exactly one child; child lookups and ids therefore ignore childPosition.
        return answers.size() == 0 ? 0 : 1;
    }

    @Override
    public String getGroup(int groupPosition) {
        return questions.size() == 0 ? null : questions.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // every question has exactly one answer at the same index
        return answers.size() == 0 ? null : answers.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder groupHolder;
        String question = questions.get(groupPosition);
        // A new row is inflated only when no recycled view is offered, and its TextView is kept in
        // the tag so recycled rows skip findViewById.
        if (convertView == null) {
            groupHolder = new GroupHolder();
            convertView = inflater.inflate(LayoutRes.item_ac_faq_question, null);
            groupHolder.textView = convertView.findViewById(IdRes.tv_faq_question);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }
        groupHolder.textView.setText(question);
        int collapse = DrawableRes.ic_ac_fb_collapse;
        int expand = DrawableRes.ic_ac_fb_expand;
        // The icon sits at the left of the question text and is set on every bind, so a recycled
        // row always shows the current expanded state.
        int icon = isExpanded ? expand : collapse;
        groupHolder.textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        ChildHolder childHolder;
        String answer = answers.get(groupPosition);
        if (convertView == null) {
            childHolder = new ChildHolder();
            convertView = inflater.inflate(LayoutRes.item_ac_faq_answer, null);
            childHolder.textView = convertView.findViewById(IdRes.tv_faq_answer);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }
        childHolder.textView.setText(answer);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    private static class GroupHolder {
        private TextView textView;
    }

    private static class ChildHolder {
        private TextView textView;
    }
}
