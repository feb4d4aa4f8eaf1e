/*
 * Routes a PreferenceActivity's content views, menu inflater, title and lifecycle events through
 * one AppCompatDelegate, so the AppCompat support action bar and widgets can be used on a
 * preference screen. The delegate is made on first use and shared by every override. onCreate
 * calls the delegate before super, while the other lifecycle methods call super first.
 */
package app.ui.support;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A {@link PreferenceActivity} that forwards its view and lifecycle calls to a delegate.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity {
    /**
     * Holds the single delegate. It stays null until getDelegate first runs; if it is assigned
     * before that, the assigned instance is used instead.
     */
    public AppCompatDelegate delegate;

    /**
     * Creates the delegate on the first call, with this activity and no callback, and returns that
     * same instance on every later call.
     */
    public final AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }

        return delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view factory must be installed and the delegate created before super.onCreate,
        // because views inflated during that call would otherwise not go through the AppCompat
        // factory.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // After each resume, turns on the show and hide animation of the support action bar.
        AppCompatDelegate appCompatDelegate = getDelegate();
        // The action bar may be null; the call on it is then skipped.
        ActionBar supportActionBar = appCompatDelegate.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setShowHideAnimationEnabled(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The content view overrides do not call super, so each layout is handed to the delegate,
        // which places it inside its own decor under the support action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
