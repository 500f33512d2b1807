/*
 * Renders Pages entries as rows that take one of two looks: a full banner image, or a title with a
 * category icon and an arrow. Each row is inflated once from listitem_pages, and its four child
 * views are cached in a ViewHolder tag. Binding then picks the look from showListBanner and loads
 * remote images through the shared universal image loader instance.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.Pages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.List;

public class PagesAdapter extends BaseAdapter {
    private Activity activity;
    private List<Pages> pages;

    /**
     * A single shared loader serves both banner and icon images.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions displayOptions;

    static class ViewHolder {
        ImageView backgroundView;
        ImageView categoryIconView;
        TextView textView;
        ImageView arrowView;
    }

    public PagesAdapter(Activity activity, List<Pages> pages) {
        this.activity = activity;
        this.pages = pages;

        // Images are cached in memory and on disk, and resetViewBeforeLoading(false) leaves a
        // recycled view's current image shown until the new one arrives.
        displayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater()
                    .inflate(R.layout.listitem_pages, viewGroup, false);

            holder = new ViewHolder();
            holder.backgroundView = (ImageView) convertView.findViewById(R.id.backgroundImage);
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            holder.categoryIconView = (ImageView) convertView.findViewById(R.id.categoryIcon);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The arrow is restyled on every bind, even when the banner look then hides it.
        UIHelpers.setArrowStyle(holder.arrowView, activity);

        Pages page = pages.get(i);
        holder.textView.setText(page.getPageTitle());

        // Both branches set all three visibilities because a recycled row may come from the other
        // look.
        if (page.showListBanner) {
            holder.backgroundView.setVisibility(View.VISIBLE);

            holder.categoryIconView.setVisibility(View.GONE);
            holder.arrowView.setVisibility(View.GONE);

            String listBanner = page.getListBanner();
            // A null or empty banner path starts no load; the empty call still cancels a recycled
            // row's pending load and clears its old banner.
            if (listBanner != null && !listBanner.isEmpty()) {
                // The banner path is passed through APIHttpClient.getAbsoluteUrl to build the URL
                // that is loaded.
                String url = APIHttpClient.getAbsoluteUrl(listBanner);
                imageLoader.displayImage(url, holder.backgroundView, displayOptions);
            } else {
                imageLoader.displayImage(null, holder.backgroundView, displayOptions);
            }
        } else {
            holder.backgroundView.setVisibility(View.GONE);

            holder.categoryIconView.setVisibility(View.VISIBLE);
            holder.arrowView.setVisibility(View.VISIBLE);

            // With no icon path the local ic_subpage drawable is shown; otherwise the icon is
            // loaded from a URL built the same way as the banner's.
            if (page.appIconImage == null || page.appIconImage.isEmpty()) {
                holder.categoryIconView.setImageResource(R.drawable.ic_subpage);
            } else {
                String url = APIHttpClient.getAbsoluteUrl(page.appIconImage);
                imageLoader.displayImage(url, holder.categoryIconView, displayOptions);
            }
        }

        return convertView;
    }
}
