/*
 * Shows one header slide image and opens the slide's target when it is tapped. onCreateView reads
 * a serialized MySlide from the "Slide" argument, so the fragment has to be created with that
 * argument set, and the image loads asynchronously through the shared ImageLoader. The click
 * listener routes on rankId: a positive value opens OptionsActivity for that rank, and zero opens
 * the slide's link in WebViewActivity.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.solbevo.app.bean.MySlide;
import net.solbevo.app.utils.Contents;
import net.solbevo.app.utils.PublicUtils;

public class HomeHeaderFragment extends Fragment {
	MySlide slide;
	DisplayImageOptions options;
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Bundle mBundle = getArguments();
		options = PublicUtils.getDisplayImageOptions();
		slide = (MySlide) mBundle.getSerializable("Slide");
		View view = inflater.inflate(R.layout.gm_home_header_item, container, false);
		ImageView image = (ImageView) view.findViewById(R.id.home_page_item);
		ImageLoader.getInstance().displayImage("http://images.hotlist.example/" + slide.getImageUrl(), image,options);
		image.setOnClickListener(new listener());
		return view;
	}
	
	private class listener implements  View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			Intent intent = null;
			// The rank id is sent as a string, so 42 becomes "42".
			if(slide.getRankId() > 0){
				intent = new Intent(getActivity(),OptionsActivity.class);
				intent.putExtra("rankId", slide.getRankId() + "");
				intent.putExtra("rankImage", slide.getImageUrl());
			}else if(slide.getRankId() == 0){
				Contents.shareWebView = true;
				intent = new Intent(getActivity(),WebViewActivity.class);
				intent.putExtra("url",slide.getLink());
				intent.putExtra("title",slide.getTitle());
			}
			// A negative rankId leaves intent null, so the tap does nothing.
			if(intent != null){
				startActivity(intent);
			}
		}
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

}
