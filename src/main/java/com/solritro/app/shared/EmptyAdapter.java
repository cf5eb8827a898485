/*
 * Reports zero rows, so a list holding it draws nothing; getItem gives null, the item id is the
 * position, and getView returns the view it was given.
 */
package com.solritro.app.shared;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter without rows; blanks a list until the real adapter is set.
 */
final class EmptyAdapter extends BaseAdapter
{
  @Override
  public int getCount()
  {
    return 0;
  }


  @Override
  public Object getItem(final int position)
  {
    return null;
  }


  @Override
  public long getItemId(final int position)
  {
    return position;
  }


  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent)
  {
    return convertView;
  }
}
