/*
 * Pairs a bean of any type with an integer view type and a checked flag, so list items keep their
 * kind and selection state apart from their data.
 */
package co.mellevel.lib.feedback.other;

public class ViewModel<T> {
    private T mBean;
    private boolean mChecked;
    private int mViewType;

    public ViewModel(int viewType, T bean) {
        this.mViewType = viewType;
        this.mBean = bean;
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;
    }

    public int getViewType() {
        return this.mViewType;
    }

    public boolean isChecked() {
        return this.mChecked;
    }

    public String toString() {
        return "ViewModel{mViewType=" + this.mViewType + ", isChecked=" + this.mChecked + ", mBean=" + this.mBean + '}';
    }

    public T getBean() {
        return this.mBean;
    }

    /**
     * Leaves the bean null and checked false, for items that carry only a view type.
     */
    public ViewModel(int viewType) {
        this.mViewType = viewType;
    }
}
