/*
 * Builds, on first request, a grid of page tiles. Its adapter reads the data source live: there is
 * one tile per page, with an icon bitmap loaded from the page's "icon" link above the title,
 * coloured from the theme according to whether it is the selected page. The selection is held in
 * _selectedPageNumber. Taps, updateContentsSelectionForPageWithToken and setDataSource change it
 * and refresh the adapter. A tap also asks the content view to show that page through a unique
 * page token built from the tile's position.
 */
package com.altero.pugpig.ui;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.PPColorUtils;

import java.net.URL;

/**
 * The table of contents for the toc_style type "tiled": a tile for each page of the data source,
 * its icon (the page's "icon" link) above its title, in as many columns as the drawer's width
 * takes. The tile of the page on show is highlighted; tapping a tile shows its page.
 */
public class PPTiledTableOfContentsProvider implements PPAbstractTableOfContentsProvider
{
    /**
     * Sizes in dp, which the theme scales to pixels: the minimum column width, the icon height,
     * and the gap between and around tiles.
     */
    private static final int kTileWidth = 120;
    private static final int kIconHeight = 90;
    private static final int kSpacing = 8;

    private PPContentViewTableOfContentsInterface _contentView;
    private DocumentExtendedDataSource _dataSource;
    private GridView _gridView;
    /**
     * -1 means no tile is highlighted. Otherwise it is an adapter position, which equals the page
     * number because there is one tile per page.
     */
    private int _selectedPageNumber = -1;
    private final TilesAdapter _adapter = new TilesAdapter();

    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView)
    {
        _contentView = contentView;
        return this;
    }

    public float tableOfContentsWidth()
    {
        return TableOfContentsHelper.getTableOfContentsWidth(R.dimen.tableofcontents_max_width);
    }

    public View tableOfContentsView()
    {
        // The grid is built once and then reused. The adapter is attached here, so a data source
        // set earlier shows as soon as the view is returned.
        if (_gridView == null)
        {
            PPTheme theme = PPTheme.currentTheme();
            int spacing = theme.scaleToDisplayDensity(kSpacing);
            _gridView = new GridView(Application.context());
            // AUTO_FIT with STRETCH_COLUMN_WIDTH fits as many 120 dp columns as the width allows
            // and spreads the leftover space across them. For example, 400 dp less 16 dp of
            // padding leaves 384 dp: three columns take 3 x 120 + 2 x 8 = 376 dp, and four would
            // need 504 dp.
            _gridView.setNumColumns(GridView.AUTO_FIT);
            _gridView.setColumnWidth(theme.scaleToDisplayDensity(kTileWidth));
            _gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            _gridView.setHorizontalSpacing(spacing);
            _gridView.setVerticalSpacing(spacing);
            _gridView.setPadding(spacing, spacing, spacing, spacing);
            _gridView.setBackgroundColor(theme.colorForKey("TableOfContents.Article.BackgroundColor"));
            _gridView.setAdapter(_adapter);
            _gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Highlights the tapped tile before asking the content view to show its page.
                    // The position doubles as the page number.
                    setSelectedPageNumber(position);
                    _contentView.selectPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(position, _dataSource));
                }
            });
        }
        return _gridView;
    }

    public DocumentExtendedDataSource dataSource()
    {
        return _dataSource;
    }

    public void setDataSource(DocumentExtendedDataSource dataSource)
    {
        _dataSource = dataSource;
        // The old selection was a page number in the previous source, so it is cleared. Refreshing
        // the adapter also rereads the page count.
        _selectedPageNumber = -1;
        _adapter.notifyDataSetChanged();
    }

    // A token that is null or finds no page leaves the selection as it is
    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token)
    {
        int pageNumber = (token != null) ? PPUniquePageToken.pageNumberForUniquePageToken(token, _dataSource) : -1;
        if (pageNumber > -1)
        {
            setSelectedPageNumber(pageNumber);
            if (_gridView != null)
            {
                // The grid may not exist yet. The selection is still stored, so a grid built later
                // highlights it.
                _gridView.smoothScrollToPosition(pageNumber);
            }
        }
    }

    public boolean hasEditMode()
    {
        return false;
    }

    public boolean editMode()
    {
        return false;
    }

    public void setEditMode(boolean editMode)
    {
        // No edit mode: hasEditMode() is false
    }

    public int drawerLayoutLockMode()
    {
        // unlocked
        return 0;
    }

    private void setSelectedPageNumber(int pageNumber)
    {
        _selectedPageNumber = pageNumber;
        _adapter.notifyDataSetChanged();
    }

    private class TilesAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // With no data source the grid is empty. getView is only asked for positions below
            // this count, so it uses _dataSource without a null check.
            return (_dataSource != null) ? _dataSource.numberOfPages() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            PPTheme theme = PPTheme.currentTheme();
            // A recycled tile comes from this adapter, so its first child is the icon and its
            // second is the title. A new tile is built in that same order, which the getChildAt
            // casts below rely on.
            LinearLayout tile = (LinearLayout)convertView;
            if (tile == null)
            {
                tile = new LinearLayout(parent.getContext());
                tile.setOrientation(LinearLayout.VERTICAL);
                ImageView icon = new ImageView(parent.getContext());
                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                tile.addView(icon, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, theme.scaleToDisplayDensity(kIconHeight)));
                Label title = new Label(parent.getContext());
                title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                int padding = theme.scaleToDisplayDensity(4);
                title.setPadding(padding, padding, padding, padding);
                tile.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            ImageView icon = (ImageView)tile.getChildAt(0);
            Label title = (Label)tile.getChildAt(1);

            Bitmap bitmap = null;
            URL iconURL = _dataSource.linkForPageNumber(position, "icon");
            // The icon data is read within this call every time the tile is bound. With no link or
            // no data, the bitmap stays null.
            byte[] data = (iconURL != null) ? DataUtils.dataWithContentsOfURL(iconURL) : null;
            if (data != null)
            {
                bitmap = BitmapUtils.decodeByteArray(data);
            }
            // Set even when null, so that a recycled tile drops the previous page's icon. The icon
            // is then hidden, and the title moves to the top of the tile.
            icon.setImageBitmap(bitmap);
            icon.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);

            // Both colours are chosen again on every bind, so a recycled tile that was highlighted
            // loses its highlight when it shows another page.
            boolean selected = position == _selectedPageNumber;
            int background = theme.colorForKey(selected ? "TableOfContents.SelectionBackgroundColor" : "TableOfContents.Article.BackgroundColor");
            int text = theme.colorForKey(selected ? "TableOfContents.SelectionTextColor" : "TableOfContents.Article.TextColor");
            // 65793: the text colour is derived from the background
            if (text == 65793)
            {
                text = PPColorUtils.textColorForBackgroundColor(background);
            }
            title.setFont(theme.fontForKey("TableOfContents.Article.Font"));
            title.setTextColor(text);
            tile.setBackgroundColor(background);
            title.setText(_dataSource.titleForPageNumber(position));
            return tile;
        }
    }
}
