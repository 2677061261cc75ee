/*
 * Stand-in for com.jraska:console (a view that shows lines written from anywhere in the app),
 * which no registry here serves. Only the members the app calls.
 */
package com.jraska.console;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Put in a layout; writeLine and clear change the text every Console view on screen shows,
 * and each view scrolls to the newest line.
 */
public class Console extends FrameLayout {
    private static final StringBuilder sBuffer = new StringBuilder();
    private static final Set<Console> sConsoles = Collections.newSetFromMap(new WeakHashMap<Console, Boolean>());
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final ScrollView mScrollView;
    private final TextView mText;

    public Console(Context context) {
        this(context, null);
    }

    public Console(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScrollView = new ScrollView(context);
        mText = new TextView(context);
        mScrollView.addView(mText);
        addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        synchronized (sConsoles) {
            sConsoles.add(this);
            mText.setText(sBuffer.toString());
        }
    }

    public static void writeLine(Object o) {
        synchronized (sConsoles) {
            sBuffer.append(o).append('\n');
        }
        refreshAll();
    }

    public static void clear() {
        synchronized (sConsoles) {
            sBuffer.setLength(0);
        }
        refreshAll();
    }

    private static void refreshAll() {
        sMainHandler.post(() -> {
            synchronized (sConsoles) {
                String text = sBuffer.toString();
                for (Console console : sConsoles) {
                    console.mText.setText(text);
                    console.mScrollView.post(() -> console.mScrollView.fullScroll(ScrollView.FOCUS_DOWN));
                }
            }
        });
    }
}
