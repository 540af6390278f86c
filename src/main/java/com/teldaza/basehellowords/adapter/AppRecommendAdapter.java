/*
 * Lists recommended apps, each row showing an icon, a name and a description. Icons are loaded
 * asynchronously by the Universal Image Loader instance held by the application, using options
 * built around list_default_img. Rows are reused through a ViewHolder kept in the view tag.
 * setList must be called before the list asks for its count, because the list field starts null.
 */
package com.teldaza.basehellowords.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.pojo.AppCommend;
import com.teldaza.basehellowords.utils.ImageLoderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class AppRecommendAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<AppCommend> apps;
    private DisplayImageOptions mOptions;
    private ImageLoader mLoader;
    public AppRecommendAdapter(Context ctx) {
        inflater = LayoutInflater.from(ctx);
        mLoader = MyApplication.getInstance().getImageLoader();
        mOptions = ImageLoderUtil.getImageOptions(R.drawable.list_default_img);
    }
    
    /**
     * Keeps the given list without notifying the view, so the caller must trigger the refresh.
     */
    public void setList(List<AppCommend> apps){
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        // A position past the end of the list, or a null list, returns a null view.
        if (apps != null && apps.size() > position) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_app_recommend,
                        null);
                holder.mAppImg = (ImageView) convertView
                        .findViewById(R.id.course_select_item_img);
                holder.mAppName = (TextView) convertView
                        .findViewById(R.id.app_title);
                holder.mAppDName = (TextView) convertView
                        .findViewById(R.id.app_little_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            AppCommend app = apps.get(position);
            // A null entry leaves a recycled row showing the content it had before.
            if (app != null) {
                holder.mAppName.setText(app.getAppName());
                holder.mAppDName.setText(app.getAppDescription());
                // The loader fetches the icon by URL in the background and sets it on the
                // ImageView when it arrives.
                mLoader.displayImage(app.getAppIcoURL(), holder.mAppImg,
                        mOptions);
            }
            view = convertView;
        }
        return view;
    }

    class ViewHolder {
        ImageView mAppImg;
        TextView mAppName;
        TextView mAppDName;
    }
}
