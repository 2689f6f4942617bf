/*
 * Feeds a GridView one cell per entry of two parallel lists, inflating grid_row and filling its
 * image from iconIds and its text from labels. The cell background is chosen by comparing the
 * label, ignoring case, against a fixed set of names.
 */
package mobi.dorvoza.photo.video.allvideodownloader.Video_downloader.Activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import mobi.dorvoza.photo.video.allvideodownloader.R;

public class GridAdapter extends BaseAdapter {
	private Activity mContext;
	/**
	 * Read by position alongside iconIds, so it has to hold at least as many entries as iconIds,
	 * which sets the count.
	 */
	ArrayList<String> labels;
	ArrayList<Integer> iconIds;
    
	/**
	 * Constructor to initialize <code>mContext</code> (state of parent
	 * activity), <code>iconIds</code> (icon ids), <code>labels</code>
	 */
	public GridAdapter(Activity context, ArrayList<Integer> icon,
			ArrayList<String> lab) {
		mContext = context;
		iconIds = icon;
		labels = lab;
	}

	/**
	 * Default method returns number of GridView items(here icons)
	 */
	public int getCount() {
		return iconIds.size();
	}

	/**
	 * Default method
	 */
	public Object getItem(int position) {
		return iconIds.get(position);
	}

	/**
	 * Default method
	 */
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}
/**
 * Static fields shared by all adapters; each getView call overwrites them before use.
 */
public static class Holder{
	public static ImageView image;
	
	public static TextView label;
	
}

	/**
	 * getView() method returns the grid row (icon and label) at
	 * position <code>position</code>
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
          LayoutInflater layoutInflater = (LayoutInflater) mContext
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
        // A recycled view is reused as is, and only a missing one is inflated.
        if (convertView == null) {
               
               convertView = layoutInflater.inflate(R.layout.grid_row, null);
          
        } else {
   
               View tag = (View) convertView.getTag();

        }
		
		
		Holder.label = (TextView) convertView.findViewById(R.id.gridrtext1);
		LinearLayout ll=(LinearLayout) convertView.findViewById(R.id.ssid);
			// Each check is independent; a recycled cell whose label matches none of these keeps
			// its earlier background.
			if(labels.get(position).equalsIgnoreCase("instagram")){
				ll.setBackgroundResource(R.color.insta);
			}
			if(labels.get(position).equalsIgnoreCase("facebook")){
				ll.setBackgroundResource(R.color.facebook);
			}
			if(labels.get(position).equalsIgnoreCase("vimeo")){
				ll.setBackgroundResource(R.color.vimeo);
			}
			if(labels.get(position).equalsIgnoreCase("dailymotion")){
				ll.setBackgroundResource(R.color.dailymotion);
			}
			if(labels.get(position).equalsIgnoreCase("vine")){
				ll.setBackgroundResource(R.color.vine);
			}
			// Tune PK reuses the dailymotion color.
			if(labels.get(position).equalsIgnoreCase("Tune PK")){
				ll.setBackgroundResource(R.color.dailymotion);
			}
			if(labels.get(position).equalsIgnoreCase("Download")){
				ll.setBackgroundResource(R.color.mrpopat);
			}
			if(labels.get(position).equalsIgnoreCase("dailytube")){
				ll.setBackgroundResource(R.color.dailytube);
			}
		Holder.image = (ImageView) convertView.findViewById(R.id.gridrimage);
		
		Holder.label.setText(labels.get(position));
		Holder.image.setImageResource(iconIds.get(position));

		return convertView;
	}

}
