/*
 * A ListView whose own BaseAdapter forwards row counts and cells to a DataSource and row heights,
 * display hooks and taps to a Delegate; there is only ever section 0, and a row's index path is
 * its position. While getView asks the data source for a cell, the view the list is recycling is
 * parked in _reusableCell, so dequeueReusableCellWithIdentifier can hand it back during that call
 * only. Setting either the data source or the delegate reloads the list.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A one-section list in the manner of UITableView: a data source gives the rows' cells, reusing
 * cells by identifier, and a delegate gives row heights and handles selection.
 */
public class TableView extends ListView
{
    public interface DataSource
    {
        int tableViewNumberOfRowsInSection(TableView tableView, int section);

        ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath);
    }

    public interface Delegate
    {
        float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath);

        Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath);

        void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath);

        void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath);
    }

    /**
     * A cell: a RelativeLayout that remembers its reuse identifier.
     */
    private static class Cell extends RelativeLayout
    {
        final String identifier;

        Cell(Context context, String identifier)
        {
            super(context);
            this.identifier = identifier;
        }
    }

    private DataSource _dataSource;
    private Delegate _delegate;
    private View _reusableCell;

    private final BaseAdapter _adapter = new BaseAdapter()
    {
        @Override
        public int getCount()
        {
            // With no data source the count is 0, so the list never calls getView, which relies on
            // a data source.
            return (_dataSource != null) ? _dataSource.tableViewNumberOfRowsInSection(TableView.this, 0) : 0;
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
            // The recycled view is offered only for the span of this call; clearing it afterwards
            // means a dequeue made at any other time returns null.
            _reusableCell = convertView;
            ViewGroup cell = _dataSource.tableViewCellForRowAtIndexPath(TableView.this, position);
            _reusableCell = null;
            // A delegate height such as 44.6 rounds to 45 pixels; without a delegate the row wraps
            // its content.
            int height = (_delegate != null)
                    ? Math.round(_delegate.tableViewHeightForRowAtIndexPath(TableView.this, position))
                    : AbsListView.LayoutParams.WRAP_CONTENT;
            // Fresh layout params on every call give a reused cell the height of its new row.
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
            if (_delegate != null)
            {
                _delegate.tableViewWillDisplayCell(TableView.this, cell, position);
            }
            return cell;
        }
    };

    public TableView(Context context)
    {
        super(context);
        setAdapter(_adapter);
        setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (_delegate != null)
                {
                    // The delegate may return another row, whose index then goes to didSelect in
                    // place of the tapped one, or null, which cancels the selection.
                    Integer row = _delegate.tableViewWillSelectRowAtIndexPath(TableView.this, position);
                    if (row != null)
                    {
                        _delegate.tableViewDidSelectRowAtIndexPath(TableView.this, row);
                    }
                }
            }
        });
    }

    public void setDataSource(DataSource dataSource)
    {
        _dataSource = dataSource;
        reloadData();
    }

    public void setDelegate(Delegate delegate)
    {
        _delegate = delegate;
        reloadData();
    }

    private void reloadData()
    {
        _adapter.notifyDataSetChanged();
    }

    /**
     * The cell the list is recycling for the row being built, when it has this identifier.
     */
    public ViewGroup dequeueReusableCellWithIdentifier(String identifier)
    {
        // Only views made by cellWithIdentifier are Cells, so other views are never reused; the
        // slot is cleared so a second dequeue in the same call gets null.
        if (_reusableCell instanceof Cell && ((Cell)_reusableCell).identifier.equals(identifier))
        {
            ViewGroup cell = (ViewGroup)_reusableCell;
            _reusableCell = null;
            return cell;
        }
        return null;
    }

    /**
     * A new cell with the identifier.
     */
    public ViewGroup cellWithIdentifier(String identifier)
    {
        // The cell is returned empty and unattached; the data source fills it and returns it from
        // its cell method.
        return new Cell(getContext(), identifier);
    }
}
