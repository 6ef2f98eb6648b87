/*
 * Mutable holder for one feedback question: category, description, hint, tips and an integer
 * priority, filled through setters and read back through getters. The description can be set here
 * but has no getter, and it is reachable only through toString.
 */
package co.mellevel.lib.feedback.other;

public class QuestionBean {
    private String category;
    private String desc;
    private String hint;
    private int priority;
    private String tips;

    public String getCategory() {
        return this.category;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getTips() {
        return this.tips;
    }

    /**
     * Leaves out the hint, and labels fields with m-prefixed names that differ from the actual
     * field names.
     */
    public String toString() {
        return "QuestionBean{mCategory='" + this.category + '\'' + ", mDesc='" + this.desc + '\'' + ", mTips='" + this.tips + '\'' + ", mPriority=" + this.priority + '}';
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getHint() {
        return this.hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
