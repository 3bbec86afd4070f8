package com.elbevia.artrage;

/**
 * The page last selected in the full-screen painting viewer: its position in ArtRageUtil.entries
 * and its file name.
 */
public class CurrentPageState {
	static int page;
	static String name;
}
