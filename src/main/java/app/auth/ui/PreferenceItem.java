/*
 * Describes one settings entry that opens an activity or a fragment named by class. Items are
 * built through Builder, whose build checks the tag, title and target and falls back to the title
 * for an empty summary. Items are immutable once built. Two items are equal whenever their tags
 * match, whatever else differs, so a tag-only item can serve as a lookup key in sets or lists.
 */
package app.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import android.support.v7.content.res.AppCompatResources;
import android.support.v4.app.Fragment;

public class PreferenceItem {

    /**
     * Fields may be set directly or through the setters; nothing is checked until build.
     */
    public static final class Builder {
        public final Context context;
        public Drawable icon;
        public String summary;
        public String subtitle;
        public String title;
        public String target;
        public String tag;
        public boolean targetIsFragment;
        public Bundle arguments;
        public boolean hidden;
        public boolean enabled = true;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Throws IllegalArgumentException for an empty tag, an empty title or a null target.
         * setActivity or setFragment supply the target and, if unset, the tag. An empty summary
         * becomes the title, so a built item always has a summary.
         */
        public PreferenceItem build() {
            if (TextUtils.isEmpty(tag)) {
                throw new IllegalArgumentException("Tag cannot be empty");
            }
            if (TextUtils.isEmpty(title)) {
                throw new IllegalArgumentException("Entry title cannot be empty");
            }
            if (target == null) {
                throw new IllegalArgumentException("Target class cannot be null");
            }
            if (TextUtils.isEmpty(summary)) {
                summary = title;
            }
            return new PreferenceItem(this);
        }

        /**
         * A zero resource clears the icon. mutate gives this item its own drawable state, so
         * changes to it do not reach other drawables loaded from the same resource. Bounds are set
         * to the intrinsic size.
         */
        public Builder setIcon(int iconRes) {
            Drawable drawable;
            if (iconRes != 0) {
                drawable = AppCompatResources.getDrawable(context, iconRes);
                if (drawable != null) {
                    drawable = drawable.mutate();
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
            } else {
                drawable = null;
            }
            icon = drawable;
            return this;
        }

        /**
         * Only one target may be set, so a second call to this or to setFragment throws
         * IllegalStateException. A tag set earlier is kept; otherwise the class name becomes the
         * tag.
         */
        public Builder setActivity(Class<? extends Activity> activityClass) {
            if (target != null) {
                throw new IllegalStateException("The target is already defined");
            }
            target = activityClass.getName();
            if (tag == null) {
                tag = activityClass.getName();
            }
            targetIsFragment = false;
            return this;
        }

        /**
         * Stores a clone of the bundle, so keys the caller adds or removes later are not seen; a
         * null bundle throws NullPointerException.
         */
        @SuppressWarnings("unused")
        public Builder setArguments(Bundle arguments) {
            this.arguments = (Bundle)arguments.clone();
            return this;
        }

        public Builder setFragment(Class<? extends Fragment> fragmentClass) {
            if (target != null) {
                throw new IllegalStateException("The target is already defined");
            }
            target = fragmentClass.getName();
            if (tag == null) {
                tag = fragmentClass.getName();
            }
            targetIsFragment = true;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = context.getString(title);
            return this;
        }

        public Builder setSummary(int summary) {
            this.summary = context.getString(summary);
            return this;
        }
    }

    public final Drawable icon;
    public final String summary;
    public final String subtitle;
    public final String title;
    public final String target;
    public final String tag;
    public final boolean targetIsFragment;
    public final Bundle arguments;
    public final boolean hidden;
    public final boolean enabled;

    public PreferenceItem(Builder builder) {
        this.icon = builder.icon;
        this.target = builder.target;
        this.title = builder.title;
        this.summary = builder.summary;
        this.subtitle = builder.subtitle;
        this.tag = builder.tag;
        this.arguments = builder.arguments;
        this.targetIsFragment = builder.targetIsFragment;
        this.hidden = builder.hidden;
        this.enabled = builder.enabled;
    }

    /**
     * Tag-only key that equals any full item with the same tag. The tag must not be null, since
     * equals and hashCode use it.
     */
    public PreferenceItem(String tag) {
        this.tag = tag;
        this.icon = null;
        this.summary = null;
        this.subtitle = null;
        this.title = null;
        this.arguments = null;
        this.target = null;
        targetIsFragment = false;
        this.hidden = false;
        this.enabled = true;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals a PreferenceItem; only tag
        // is compared.
        if (o == null || PreferenceItem.class != o.getClass()) return false;
        PreferenceItem that = (PreferenceItem) o;
        //noinspection SimplifiableIfStatement
        if (!tag.equals(that.tag)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }
}
