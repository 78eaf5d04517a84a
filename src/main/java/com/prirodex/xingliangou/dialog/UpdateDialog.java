/*
 * Abstract dialog that shows the dialog_update layout in a transparent, full-width, centred window
 * with a half dim, and passes clicks on its two buttons to abstract handlers. The constructor
 * builds all views at once, so the setters work right after construction. Subclasses supply
 * onConfirmClick and onCancelClick. setCancelable also hides or shows the cancel button, so that
 * button matches whether the dialog may be dismissed.
 */
package com.prirodex.xingliangou.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.prirodex.xingliangou.R;

public abstract class UpdateDialog extends Dialog {

    private TextView mTitleTv;

    private TextView mTipsTv;

    private TextView mConfirmBtn;

    private TextView mCancelBtn;

    public UpdateDialog(Context context) {
        super(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        // Views must exist before any setter runs, because setCancelable, setTitle and setTips use
        // the view fields without null checks.
        initView();
    }

    private void initView() {
        setContentView(R.layout.dialog_update);
        Window window = getWindow();
        if (null != window) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The width, dim and gravity are written on the window's attribute object itself and
            // are not copied.
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.dimAmount = 0.5f;
            layoutParams.gravity = Gravity.CENTER;
        }
        mTitleTv = findViewById(R.id.title_tv);
        mTipsTv = findViewById(R.id.tips_tv);
        mConfirmBtn = findViewById(R.id.btn_confirm);
        mCancelBtn = findViewById(R.id.cancel_btn);
        mConfirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClick();
            }
        });
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClick();
            }
        });
    }

    /**
     * A dialog that is not cancelable also loses its cancel button, and GONE removes the space it
     * took.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        mCancelBtn.setVisibility(cancelable ? View.VISIBLE : View.GONE);
    }

    /**
     * This overloads Dialog.setTitle(CharSequence) for String arguments and fills the layout's
     * title view. A null or empty title is ignored, and the current text stays.
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            mTitleTv.setText(title);
        }
    }

    /**
     * The same rule applies here: null or empty tips leave the existing text unchanged.
     */
    public void setTips(String tips) {
        if (!TextUtils.isEmpty(tips)) {
            mTipsTv.setText(tips);
        }
    }

    /**
     * The dialog never dismisses itself on a click, so implementations must call dismiss when they
     * want it closed.
     */
    public abstract void onConfirmClick();

    public abstract void onCancelClick();
}
