/*
 * Keeps a stack of fragments in one container. Each new fragment is added on top, the one under it
 * is hidden after the enter animation, and popping shows the previous one again. fragmentTags
 * mirrors the visible order and fragmentCount the number pushed. Subclasses must set
 * fragmentContainer before showFragment is called.
 */
package com.zenvivik.android.activitys;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.zenvivik.android.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentStackActivity extends BaseActivity {

    protected List<String> fragmentTags = new ArrayList<>();
    protected FrameLayout fragmentContainer;
    protected int fragmentCount = 0;

    public void showFragment(final Fragment fragment) {
        if (fragment == null) {
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragmentTags.size() > 0) {
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                    R.anim.push_right_in, R.anim.push_right_out);
        }
        // Appending the counter keeps tags unique; two fragments of the same class get tags ending
        // in 0 and 1.
        final String tag = fragment.getClass().getSimpleName() + fragmentCount;
        fragmentCount++;
        ft.add(R.id.fl_fragment_view, fragment, tag).
                addToBackStack(fragment.getClass().getSimpleName()).commitAllowingStateLoss();
        // 动画结束后再处理上一个fragment，并记录新fragment的标签
        fragmentContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The null check skips the work if the container was cleared before the 450 ms
                // delay ran.
                if (fragmentContainer != null) {
                    if (fragmentTags.size() > 0) {
                        getSupportFragmentManager().beginTransaction().hide(getSupportFragmentManager().findFragmentByTag(fragmentTags.get(fragmentTags.size() - 1))).commitAllowingStateLoss();
                    }

                    fragmentTags.add(tag);
                }
            }
        }, 450);
    }

    public void popFragment() {
        // With one back stack entry or none, the whole activity finishes instead. Example: tags A0
        // and B1, pop removes B1, shows A0 and moves the count from 2 to 1.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
            if (fragmentTags.size() > 0) {
                fragmentTags.remove(fragmentTags.size() - 1);
            }
            if (fragmentTags.size() > 0) {
                getSupportFragmentManager().beginTransaction().show(getSupportFragmentManager().findFragmentByTag(fragmentTags.get(fragmentTags.size() - 1))).commitAllowingStateLoss();
            }
            fragmentCount--;
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pops only while fragments have been pushed; at count 0 the base class handles it
        // and closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && fragmentCount > 0) {
            popFragment();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
