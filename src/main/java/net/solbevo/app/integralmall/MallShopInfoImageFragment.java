/*
 * Fragment that shows one product image in the detail pager, loading it asynchronously from the
 * image host with the path given in the "imageUrl" argument.
 */
package net.solbevo.app.integralmall;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import net.solbevo.app.R;
import net.solbevo.app.utils.PublicUtils;

public class MallShopInfoImageFragment extends Fragment {
	DisplayImageOptions options;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gm_mall_shopping_item, container, false);
		ImageView image = (ImageView) view.findViewById(R.id.mall_exchange_shopping_item);
		options = PublicUtils.getDisplayImageOptions();
		// Arguments must hold "imageUrl"; PagerAdapter.getItem sets them before the fragment is
		// attached.
		String imageUrl = getArguments().getString("imageUrl");
		// The path is appended to a fixed host prefix, and the display options come from
		// PublicUtils.
		ImageLoader.getInstance().displayImage("http://images.shopserver.example/" + imageUrl, image, options);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
