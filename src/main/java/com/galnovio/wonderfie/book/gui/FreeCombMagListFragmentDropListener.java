package com.galnovio.wonderfie.book.gui;

import org.askerov.dynamicgrid.DynamicGridView;

/**
 * Drop listener of the page grid: a page dragged to a new place marks the list as reordered.
 */
final class FreeCombMagListFragmentDropListener implements DynamicGridView.c {
	private final FreeCombMagListFragment fragment;

	FreeCombMagListFragmentDropListener(FreeCombMagListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void a() {
		fragment.reordering = true;
	}
}
