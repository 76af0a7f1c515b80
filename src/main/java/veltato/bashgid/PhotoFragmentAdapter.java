/*
 * A pager adapter that builds one page per photo record, showing its title, its description and an
 * image loaded through ImageManager. It reads album.photoRecordArr on every call. Replacing the
 * album field and calling notifyDataSetChanged is therefore enough to change the pages. Each
 * inflated page view is also its own page key.
 */
package veltato.bashgid;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import veltato.bashgid.core.AlbumManager;
import veltato.networkutils.ImageManager;

public class PhotoFragmentAdapter extends PagerAdapter {

    private Context context;
    /**
     * Package-visible so that PhotoFragment.SetAlbum can swap in the loaded album.
     */
    AlbumManager.AlbumFullData album;

    public PhotoFragmentAdapter(Context context, AlbumManager.AlbumFullData album) {
        this.context = context;
        this.album = album;
    }


    @Override
    public int getCount() {
        return album.photoRecordArr.size ();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself as the page key, so an identity check
        // is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The view is inflated without attaching it, then added explicitly below. The pager
        // expects instantiateItem to put the page into the container itself.
        View viewLayout = inflater.inflate(R.layout.photo_page_element, container, false);

        TextView titleTextView = (TextView) viewLayout.findViewById(R.id.titleTextView);
        titleTextView.setText(album.photoRecordArr.get(position).title);
        
        TextView descriptionTextView = (TextView) viewLayout.findViewById(R.id.descriptionTextView);
        descriptionTextView.setText(album.photoRecordArr.get(position).description);

        ImageView image = (ImageView) viewLayout.findViewById(R.id.image);        
        // Picks the record's imageUrl, or otherwise a fixed placeholder name passed as the URL
        // string.
        if (album.photoRecordArr.get(position) != null) {
        	ImageManager.getInstance().ApplyImageToImageView(image, album.photoRecordArr.get(position).imageUrl);
        } else {
        	ImageManager.getInstance().ApplyImageToImageView(image, "R.drawable.no_picture");
        }
        // The returned view is the key later handed to isViewFromObject and destroyItem.
        container.addView(viewLayout);

        return viewLayout;
        }

    @Override
    public void destroyItem(View collection, int position, Object o) {

        // The key is the page view itself, so it can be removed directly. The collection is
        // assumed to be the ViewPager.
        View view = (View)o;
        ((ViewPager) collection).removeView(view);

    }
}
