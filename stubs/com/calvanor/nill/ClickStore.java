/* Stand-in for the DU SDK's record of clicked ads (not in the tree): an in-memory list. */
package com.calvanor.nill;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ClickStore {
    private static ClickStore instance;
    final List<TaskRecord> clicked = new ArrayList<>();

    public static synchronized ClickStore getInstance(Context context) {
        if (instance == null) {
            instance = new ClickStore();
        }
        return instance;
    }

    public synchronized void add(TaskRecord record) {
        clicked.add(record);
    }
}
