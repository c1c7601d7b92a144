package de.renvonia.apps.gutscheinbuch;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
