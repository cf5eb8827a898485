/*
 * Runs whenever the current-path view changes size, which setting a new path can cause, and passes
 * that view and its horizontal scroller to the page's horizontalAutoScroll.
 */
package com.solritro.app.shared;

class SearchSizeListener implements OnSizeChangedListener
{
  /* Containing page */

  final PageSearch page;


  /* Constructor */

  SearchSizeListener(final PageSearch page)
  {
    this.page = page;
  }


  @Override
  public void onSizeChanged(final int w, final int h,
                            final int oldw, final int oldh)
  {
    page.horizontalAutoScroll(page.searchCurrent,
                              page.searchHorizontal);
  }
}
