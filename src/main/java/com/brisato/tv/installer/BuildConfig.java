package com.brisato.tv.installer;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
