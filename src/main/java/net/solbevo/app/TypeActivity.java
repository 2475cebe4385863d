/*
 * Only inflates the gm_type layout and wires no views or listeners.
 */
package net.solbevo.app;

import android.os.Bundle;

public class TypeActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gm_type);

	}

}
