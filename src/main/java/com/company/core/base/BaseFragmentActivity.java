/*
 * Base activity that, on create, sets up density scaling and a see-through status bar, then runs
 * the subclass's initViewModel and initViews before binding @OnClick methods by reflection, so
 * clickable views must exist by then. On focus change it sizes the status_bar placeholder to the
 * measured status bar height and keeps that value in statusBarHeight.
 */
package com.company.core.base;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.company.core.annotation.OnClick;
import com.company.core.util.DensityUtil;
import com.company.transport.R;

import java.lang.reflect.Method;

public abstract class BaseFragmentActivity extends FragmentActivity {
    public Handler handler;
    /**
     * Zero until onWindowFocusChanged finds a status_bar view; after that it holds the top inset
     * in pixels.
     */
    public int statusBarHeight;

    public BaseFragmentActivity(int i) {
        super(i);
        this.handler = new Handler();
        this.statusBarHeight = 0;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DensityUtil.init(this);
        setStatusBar();
        initViewModel();
        initViews();
        // Any failure while binding, such as an id with no matching R.id field or no view for it,
        // stops the remaining bindings and is only printed.
        try {
            initMethods();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean z) {
        super.onWindowFocusChanged(z);
        // The visible frame's top edge is where content starts below the status bar, so rect.top
        // serves as that bar's height.
        Rect rect = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        View findViewById = findViewById(R.id.status_bar);
        if (findViewById != null) {
            findViewById.getLayoutParams().height = rect.top;
            this.statusBarHeight = rect.top;
        } else {
            findViewById(R.id.title_layout);
        }
    }

    protected abstract void initViewModel();

    protected abstract void initViews();

    // Binds each @OnClick method to the view whose R.id field is named by the annotation.
    private void initMethods() throws Exception {
        // Only the concrete class's own declared methods are scanned, and each is invoked with no
        // arguments.
        for (final Method method : getClass().getDeclaredMethods()) {
            OnClick onClick = method.getAnnotation(OnClick.class);
            if (onClick != null) {
                findViewById((Integer) R.id.class.getDeclaredField(onClick.id()).get(null)).setOnClickListener(view -> {
                    try {
                        method.invoke(this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }

    protected void setStatusBar() {
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().getDecorView().setSystemUiVisibility(1280);
            getWindow().setStatusBarColor(0);
        } else if (Build.VERSION.SDK_INT >= 19) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.flags = 67108864 | attributes.flags;
        }
        // setSystemUiVisibility replaces the whole flag set, so on API 23 and up this overrides
        // the value set above.
        if (Build.VERSION.SDK_INT >= 23) {
            getWindow().getDecorView().setSystemUiVisibility(9216);
        }
    }

    public void changeStatusBarTextImgColor(boolean z) {
        if (z) {
            getWindow().getDecorView().setSystemUiVisibility(9216);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(1024);
        }
    }
}
