package com.brisato.tv.installer;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int download = 0x7f020000;
	}
}
