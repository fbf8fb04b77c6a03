package com.sl.gmsjnetrun;

import com.sl.gmsjrun.GmsJRun;

/**
 * Entry point for the network run applet/application.
 *
 */

public class GmsJNetRun extends GmsJRun {

	public void init() {
		super.init(new GmsNetRunBody(), new GmsJNetRunUI());
	}

	public static void main(String[] args) {
		main(args, new GmsNetRunBody(), new GmsJNetRunUI());
	}

}
