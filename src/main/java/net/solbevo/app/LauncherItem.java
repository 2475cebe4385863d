/*
 * Fragment for one guide page: shows the drawable id passed as the "image" argument, and only on
 * the pp4 page reveals the enter button and makes the image open MainActivity.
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

/**
 * 首次启动的引导页，最后一页点击进入主页面
 */
public class LauncherItem extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gm_launcher_item, container, false);
		// The creator must set an "image" int argument, since the fragment reads it without any
		// fallback.
		final int image = getArguments().getInt("image");
		ImageView launcherImage = (ImageView) view.findViewById(R.id.launcher_image);
		launcherImage.setImageResource(image);
		if (image == R.drawable.pp4) {
			view.findViewById(R.id.launcher_enter).setVisibility(View.VISIBLE);
			launcherImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), MainActivity.class));
					// Finishing the host activity removes the guide from the back stack, so Back
					// from MainActivity does not return to it.
					getActivity().finish();
				}
			});
		}
		return view;
	}
}
