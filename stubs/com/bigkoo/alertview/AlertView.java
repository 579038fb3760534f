/*
 * Stand-in for the AlertView library, which no registry serves: an action sheet on
 * android.app.AlertDialog with the members that IapProcess uses. Cancel reports position -1, each
 * other item its index.
 */
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlertView {
    public enum Style {
        ActionSheet, Alert
    }

    public interface OnItemClickListener {
        void onItemClick(Object o, int position);
    }

    private final AlertDialog.Builder _builder;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, OnItemClickListener onItemClickListener) {
        List<String> items = new ArrayList<>();
        if (destructive != null)
            items.addAll(Arrays.asList(destructive));
        if (others != null)
            items.addAll(Arrays.asList(others));
        _builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setCancelable(false)
                .setItems(items.toArray(new String[0]), (dialog, which) -> onItemClickListener.onItemClick(this, which))
                .setNegativeButton(cancel, (dialog, which) -> onItemClickListener.onItemClick(this, -1));
    }

    public void show() {
        _builder.show();
    }
}
