/*
 * Renders one option page with its number and name as a title and its image; tapping the image
 * returns the number to the hosting activity and closes it.
 */
package net.solbevo.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import net.solbevo.app.bean.RankOption;
import net.solbevo.app.utils.PublicUtils;

public class PowerPointFragment extends Fragment {

	
	int nums;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		Bundle b = getArguments();
		// Without arguments no custom view is built, and the base Fragment result, which is null,
		// is returned.
		if(b == null){
			return super.onCreateView(inflater, container, savedInstanceState);
		}else{
			RankOption option = (RankOption) b.getSerializable("object");
			nums = b.getInt("nums");
			View v = inflater.inflate(R.layout.powerpoint_itemview, container, false);
			TextView name = (TextView) v.findViewById(R.id.ppItem_name);
			ImageView image = (ImageView) v.findViewById(R.id.ppItem_imaeg);
			// The title reads like NO.3, then a full-width space, then the option name.
			name.setText("NO."+nums+"　"+option.getOptionName());
			ImageLoader.getInstance().displayImage(
					"http://images.backend.example/" + option.getOptionImageUrl(), image,
					PublicUtils.getDisplayImageOptions());
			image.setOnClickListener(new listener());
			return v;
		}
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	
	private class listener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("number", nums);
			// Result code 20 carries the 1-based page number in the number extra; finishing hands
			// it back to the activity that started this one for a result.
			getActivity().setResult(20, intent);
			getActivity().finish();
		}
		
	}

}
