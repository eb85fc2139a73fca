package com.brisato.tv_installer;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
