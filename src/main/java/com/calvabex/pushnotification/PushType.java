/*
 * Source-retained int constants naming push and link target kinds. Fields and parameters marked
 * @PushType take one of these values.
 */
package com.calvabex.pushnotification;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface PushType {

    int     UNSET                = 0;
    int     SIMPLE               = 1;
    int     ARTICLE              = 2;
    int     SINGLE_ARTICLE_PUSH  = 3;
    int     SECTION              = 4;
    int     PODCAST              = 5;
    int     RADIO_STATION        = 6;
    int     VIDEO                = 7;
    int     WEBKIT               = 8;
}
