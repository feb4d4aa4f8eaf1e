package app.ui.support;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import b.b.k.h_2;
import b.b.k.i_2;

/**
 * A {@link PreferenceActivity} that forwards its view and lifecycle calls to a delegate.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity {
    public h_2 delegate;

    /**
     * The delegate is created on first use, so every override below shares one instance, even one
     * called before onCreate.
     */
    public final h_2 getDelegate() {
        if (delegate == null) {
            delegate = h_2.d(this, null);
        }

        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().c(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().f();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().h();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The framework handles the change first; the delegate then sees the same configuration.
        super.onConfigurationChanged(newConfig);
        getDelegate().i(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The delegate gets both calls before super.onCreate, so it is prepared before the
        // framework's own creation runs.
        getDelegate().g();
        getDelegate().j(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The delegate is told only after the framework's own teardown has finished.
        super.onDestroy();
        getDelegate().k();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ((i_2) getDelegate()).C();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        i_2 appCompatDelegate = (i_2) getDelegate();
        appCompatDelegate.J();
        // This field may be null; the call on it is then skipped.
        b.b.k.a_2 supportActionBar = appCompatDelegate.i;
        if (supportActionBar != null) {
            supportActionBar.u(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().l();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().r(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().o(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().p(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().q(view, params);
    }
}
