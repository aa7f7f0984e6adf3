/*
 * Feeds a ListView with rows built from a list of IlykeImage, one row per item: title, description
 * and an image fetched through the Universal Image Loader singleton. The list comes from outside
 * through setImageList and is held by reference, so whoever owns it can append items and then call
 * notifyDataSetChanged to show them. Row views are recycled, and a Holder kept in each view's tag
 * means the child views are looked up only when a row is first inflated.
 */
package com.cyvatro.ilyke;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvatro.ilyke.data.IlykeImage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class IlykeImageAdapter extends BaseAdapter {
	/**
	 * May be null; getCount then reports zero rows.
	 */
	private List<IlykeImage> imageList;
    private Context mContext;
	
	public IlykeImageAdapter(Context context) {
		super();
		mContext = context;
	}

	@Override
	public int getCount() {
		return getImageList() == null ? 0 : getImageList().size();
	}

	@Override
	public Object getItem(int position) {
		return getImageList().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an id names a slot in the list rather than a
		// particular item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Holder holder;
        if(convertView == null) {
            // With a null root the XML root's layout parameters are not applied, and the view is
            // not attached here; the ListView attaches it.
            convertView = inflater.inflate(R.layout.image_item, null, false);
            holder = new Holder(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row always carries the Holder set when it was inflated, so the cast
            // holds.
            holder = (Holder) convertView.getTag();
        }
        
        holder.getTitleView().setText(getImageList().get(position).getTitle());
        holder.getDescriptionView().setText(getImageList().get(position).getDescription());
        // The loader gets the reused ImageView, so the row's image is replaced by the one for the
        // current position.
        ImageLoader.getInstance().displayImage(getImageList().get(position).getImageUrl(), holder.getPhotoView());
		
		return convertView;
	}
    
    /**
     * Caches the three child views so findViewById runs once per inflated row, not once per bind.
     */
    private class Holder {
        private ImageView photoView;
        private TextView titleView;
        private TextView descriptionView;

        public Holder(View convertView) {
            photoView = convertView.findViewById(R.id.itemPhotoView);
            titleView = convertView.findViewById(R.id.itemTitle);
            descriptionView = convertView.findViewById(R.id.itemDescription);
        }

        public TextView getDescriptionView() {
            return descriptionView;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public ImageView getPhotoView() {
            return photoView;
        }
    }

	public List<IlykeImage> getImageList() {
		return imageList;
	}

	public void setImageList(List<IlykeImage> imageList) {
		this.imageList = imageList;
	}
}
