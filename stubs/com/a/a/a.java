/*
 * 替身（stand-in）：应用所带的底部选项对话框库的替代实现。
 * 一个 DialogFragment，经给定的 FragmentManager 显示为带取消按钮的 AlertDialog 列表。
 */
package com.a.a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class a extends DialogFragment {

    /**
     * 选项监听：选中某项时回调序号；每次关闭时回调 cancelled（选中某项后为 false）
     */
    public interface Listener {
        void onDismiss(a sheet, boolean cancelled);

        void onItemClick(a sheet, int index);
    }

    private Context context;
    private FragmentManager manager;
    private int cancelTitle;
    private String[] items;
    private boolean cancelableOnTouchOutside;
    private Listener listener;
    private boolean chosen;

    public static a create(Context context, FragmentManager manager) {
        a sheet = new a();
        sheet.context = context;
        sheet.manager = manager;
        return sheet;
    }

    public a setCancelTitle(int cancelTitle) {
        this.cancelTitle = cancelTitle;
        return this;
    }

    public a setItems(String[] items) {
        this.items = items;
        return this;
    }

    public a setCancelableOnTouchOutside(boolean cancelableOnTouchOutside) {
        this.cancelableOnTouchOutside = cancelableOnTouchOutside;
        return this;
    }

    public a setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        show(manager, "action_sheet");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(context)
                .setItems(items, (d, which) -> {
                    chosen = true;
                    listener.onItemClick(this, which);
                })
                .setNegativeButton(cancelTitle, null)
                .create();
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onDismiss(this, !chosen);
    }
}
