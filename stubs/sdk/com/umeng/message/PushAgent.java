// Stand-in for Umeng Push's PushAgent: there is no push service here, so enable() does nothing.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

	private static PushAgent instance;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void enable() {
	}
}
