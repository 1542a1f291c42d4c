package com.pelberen.nexttransityorkviva;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
