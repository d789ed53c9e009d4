/*
 * Declares nine source-retained annotation types, each exposing a stateless Companion singleton
 * through a constant field, and supplies the fixed, ordered list of theme background resource ids.
 */
package com.lanbefen.musicvideoplayer.utils;

import com.lanbefen.musicvideoplayer.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * Holds only nested types and one static method, so callers never need an instance.
 */
public final class AppConstants {

    /**
     * SOURCE retention means the compiler discards the annotation, so none of these nine types can
     * be seen through reflection at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LIBRARY_RECORD {
        /**
         * A field in an annotation type is implicitly public static final, so this is one shared
         * reference reached as LIBRARY_RECORD.Companion. The field and its nested class share the
         * name Companion, and Java tells them apart by context.
         */
        AppConstants.LIBRARY_RECORD.Companion Companion = AppConstants.LIBRARY_RECORD.Companion.INSTANCE;

        public static final class Companion {
            /**
             * Created eagerly when the nested class initializes. It carries no state and only
             * gives the annotation's constant field a value.
             */
            public static final Companion INSTANCE = new Companion();
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PLAYBACK_SPEED {
        /**
         * Same Companion pattern as LIBRARY_RECORD; each annotation has its own nested class, so
         * the instances are distinct types.
         */
        AppConstants.PLAYBACK_SPEED.Companion Companion = AppConstants.PLAYBACK_SPEED.Companion.INSTANCE;

        public static final class Companion {
            public static final Companion INSTANCE = new Companion();
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface TYPE_STOP {
        AppConstants.TYPE_STOP.Companion Companion = AppConstants.TYPE_STOP.Companion.INSTANCE;

        public static final class Companion {
            public static final Companion INSTANCE = new Companion();
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface YOUTUBE_VIDEO_PLAYER_TYPE {
        AppConstants.YOUTUBE_VIDEO_PLAYER_TYPE.Companion Companion = AppConstants.YOUTUBE_VIDEO_PLAYER_TYPE.Companion.INSTANCE;

        public static final class Companion {
            public static final Companion INSTANCE = new Companion();
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface YOUTUBE_ACTION {
        AppConstants.YOUTUBE_ACTION.Companion Companion = AppConstants.YOUTUBE_ACTION.Companion.INSTANCE;

        public static final class Companion {
            public static final Companion INSTANCE = new Companion();
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface VIEW_TYPE {
        /**
         * The unqualified VIEW_TYPE resolves to the same nested type as AppConstants.VIEW_TYPE
         * because the reference sits inside AppConstants.
         */
        VIEW_TYPE.Companion Companion = VIEW_TYPE.Companion.INSTANCE;

        public static final class Companion {
            public static final Companion INSTANCE = new Companion();
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FONT {
        AppConstants.FONT.Companion Companion = AppConstants.FONT.Companion.INSTANCE;

        public static final class Companion {
            public static final Companion INSTANCE = new Companion();
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FOLDER_TYPE {
        FOLDER_TYPE.Companion Companion = FOLDER_TYPE.Companion.INSTANCE;

        public static final class Companion {
            public static final Companion INSTANCE = new Companion();
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface LOOP {
        LOOP.Companion Companion = LOOP.Companion.INSTANCE;

        public static final class Companion {
            public static final Companion INSTANCE = new Companion();
        }
    }

    /**
     * Builds a new list on each call, so a caller can change its copy without affecting others.
     * The order is fixed, so an index selects the same resource on every call. Entries are int
     * resource ids autoboxed into an Object list.
     */
    public static final ArrayList<Object> getThemeIds() {
        ArrayList<Object> list = new ArrayList<>();
        // Entry 0 is a color resource, while the remaining 33 are drawables, 34 entries in all. An
        // entry's resource kind therefore depends on its position.
        list.add(R.color.white_tsp50);
        list.add(R.drawable.theme_default);
        list.add(R.drawable.theme_star_1);
        list.add(R.drawable.theme_star_2);
        list.add(R.drawable.theme_star_3);
        list.add(R.drawable.theme_star_4);
        list.add(R.drawable.theme_color_1);
        list.add(R.drawable.theme_galaxy1);
        list.add(R.drawable.theme_galaxy2);
        list.add(R.drawable.theme_galaxy3);
        list.add(R.drawable.theme_nature_1);
        list.add(R.drawable.blur1);
        list.add(R.drawable.theme_gradient_1);
        list.add(R.drawable.theme1);
        list.add(R.drawable.theme2);
        list.add(R.drawable.theme3);
        list.add(R.drawable.theme4);
        list.add(R.drawable.theme5);
        list.add(R.drawable.theme6);
        list.add(R.drawable.theme7);
        list.add(R.drawable.theme8);
        list.add(R.drawable.theme9);
        list.add(R.drawable.theme10);
        list.add(R.drawable.theme11);
        list.add(R.drawable.theme12);
        list.add(R.drawable.theme13);
        list.add(R.drawable.theme14);
        list.add(R.drawable.theme15);
        list.add(R.drawable.theme16);
        list.add(R.drawable.theme17);
        list.add(R.drawable.theme18);
        list.add(R.drawable.theme19);
        list.add(R.drawable.theme20);
        list.add(R.drawable.theme21);
        return list;
    }
}
