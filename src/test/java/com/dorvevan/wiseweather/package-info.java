/**
 * The app is created on first use, through {@link com.dorvevan.wiseweather.AndroidHost}, so the
 * host can give it what Android gives an installed app before its onCreate runs.
 */
@LazyApplication(LazyLoad.ON)
package com.dorvevan.wiseweather;

import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
