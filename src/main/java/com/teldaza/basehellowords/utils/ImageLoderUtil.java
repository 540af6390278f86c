/*
 * Builds Universal Image Loader display options lazily and caches each set in a static field, so
 * later calls return the same instance. All three sets cache in memory and on disc and decode to
 * RGB_565, two bytes per pixel with no alpha.
 */
package com.teldaza.basehellowords.utils;

import android.graphics.Bitmap;

import com.teldaza.basehellowords.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class ImageLoderUtil {

	private static DisplayImageOptions options;

    private static DisplayImageOptions roundedOptions;

    private static DisplayImageOptions roundedOptions2;

	
    public static DisplayImageOptions getImageOptions(int imgid){
        // Only the first call's imgid is used; later calls return the cached options with that
        // first placeholder whatever id they pass.
        if(null == options) {
            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                            .cacheOnDisc(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .considerExifParams(true)
                    .showImageForEmptyUri(imgid)
                    .showImageOnFail(imgid)
                    .showImageOnLoading(imgid).bitmapConfig(Bitmap.Config.RGB_565)
					.build();
        }
        return options;
    }

    public static DisplayImageOptions getRoundedImageOptions() {
		if(null == roundedOptions) {
			// Rounds corners with a 100-pixel radius and shows login_commentary while loading, on
			// empty URIs and on failure.
			roundedOptions= new DisplayImageOptions.Builder().cacheInMemory(true)
					.displayer(new RoundedBitmapDisplayer(100))
					.showImageForEmptyUri(R.drawable.login_commentary)
					.showImageOnFail(R.drawable.login_commentary)
					.showImageOnLoading(R.drawable.login_commentary).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		return roundedOptions;
	}

    public static DisplayImageOptions getRoundedImageOptions2(){
        if(null == roundedOptions2){
            // Same as above with a 120-pixel radius and no placeholder images.
            roundedOptions2 = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .displayer(new RoundedBitmapDisplayer(120)).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        }
        return roundedOptions2;
    }
}
