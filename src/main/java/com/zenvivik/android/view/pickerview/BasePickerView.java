package com.zenvivik.android.view.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.view.wheel.WheelView;

/**
 * What the pickers share: a dialog with a cancel / title / submit bar over a row of wheels, styled
 * by its builder. Submit hands the choice to the picker, then both buttons close the dialog.
 */
abstract class BasePickerView {
    final Context context;
    final Builder<?> options;
    final LinearLayout wheels;
    private final Dialog dialog;

    @SuppressWarnings("unchecked")
    abstract static class Builder<B extends Builder<B>> {
        final Context context;
        String titleText = "", submitText = "确定", cancelText = "取消";
        int submitCancelSize = 16, titleSize = 18, contentTextSize = 17;
        int titleColor = Color.BLACK, submitColor = 0xFF057DFF, cancelColor = 0xFF057DFF, dividerColor = 0xFFD5D5D5;
        int centerTextColor = 0xFF2A2A2A, outerTextColor = 0xFFA8A8A8, titleBgColor = 0xFFF5F5F5, bgColor = Color.WHITE;
        boolean outSideCancelable = true, dialogStyle;

        Builder(Context context) {
            this.context = context;
        }

        public B setTitleText(String text) {
            titleText = text;
            return (B) this;
        }

        public B setSubmitText(String text) {
            submitText = text;
            return (B) this;
        }

        public B setCancelText(String text) {
            cancelText = text;
            return (B) this;
        }

        public B setSubmitCancelSize(int sp) {
            submitCancelSize = sp;
            return (B) this;
        }

        public B setTitleSize(int sp) {
            titleSize = sp;
            return (B) this;
        }

        public B setContentTextSize(int sp) {
            contentTextSize = sp;
            return (B) this;
        }

        public B setTitleColor(int color) {
            titleColor = color;
            return (B) this;
        }

        public B setSubmitColor(int color) {
            submitColor = color;
            return (B) this;
        }

        public B setCancelColor(int color) {
            cancelColor = color;
            return (B) this;
        }

        public B setDividerColor(int color) {
            dividerColor = color;
            return (B) this;
        }

        public B setCenterTextColor(int color) {
            centerTextColor = color;
            return (B) this;
        }

        public B setOuterTextColor(int color) {
            outerTextColor = color;
            return (B) this;
        }

        public B setTitleBgColor(int color) {
            titleBgColor = color;
            return (B) this;
        }

        public B setBgColor(int color) {
            bgColor = color;
            return (B) this;
        }
    }

    BasePickerView(Builder<?> options) {
        this.options = options;
        context = options.context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(options.bgColor);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(options.titleBgColor);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = text(options.cancelText, options.submitCancelSize, options.cancelColor);
        final TextView submit = text(options.submitText, options.submitCancelSize, options.submitColor);
        bar.addView(cancel);
        bar.addView(text(options.titleText, options.titleSize, options.titleColor), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit);
        root.addView(bar);
        wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(wheels);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(options.outSideCancelable);
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(options.dialogStyle ? Gravity.CENTER : Gravity.BOTTOM);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == submit) {
                    onSubmit(v);
                }
                dialog.dismiss();
            }
        };
        cancel.setOnClickListener(listener);
        submit.setOnClickListener(listener);
    }

    private TextView text(String text, int sp, int color) {
        TextView view = new TextView(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        return view;
    }

    /**
     * Adds a wheel in the builder's style, sharing the row's width with the others.
     */
    WheelView addWheel() {
        WheelView wheel = new WheelView(context, null);
        wheel.setStyle(options.contentTextSize * context.getResources().getDisplayMetrics().scaledDensity,
                options.centerTextColor, options.outerTextColor, options.dividerColor);
        wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return wheel;
    }

    public void show() {
        dialog.show();
    }

    abstract void onSubmit(View submit);
}
