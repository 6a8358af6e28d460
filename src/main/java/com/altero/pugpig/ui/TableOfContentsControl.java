/*
 * Builds and shows a table of contents from a DocumentExtendedDataSource. reloadRows turns the
 * data source's pages into the flat _rows list and flags each group's first and last article rows.
 * reloadData then makes the TableView ask the inner Rows object, which is both its data source and
 * its delegate, for counts, cells and heights anew. Content setters rebuild _rows, while
 * appearance setters only rebind. A selection, made by setSelectedPageNumber or by a tap, rebinds
 * with highlighting and scrolls to the row. An optional TableOfContentsDelegate adds controls to
 * new cells, sees each cell before display and supplies text heights.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/**
 * The table of contents: the pages of the data source grouped by sectionForPageNumber, each group
 * a section row followed by an article row per page. Every row is a RelativeLayout whose title
 * Label has the tag 5, styled after sectionTitleLabel or articleTitleLabel with the edge insets as
 * padding; article rows are framed by the article border. Tapping a row selects its page and
 * sends control event 2 (selection changed). The public fields are the state the accessors set.
 */
public class TableOfContentsControl extends FrameLayout implements Control
{
    /**
     * Sent after each row tap, even when the tapped row's page was already selected.
     */
    public static final int ControlEventSelectionChanged = 2;
    /**
     * Boxed so that findViewWithTag can match it by equals on a reused cell.
     */
    public static final Integer TitleTag = 5;

    // Styled by the delegate; each row's title copies the style of its type's label
    public Label sectionTitleLabel;
    public Label articleTitleLabel;
    /**
     * Applied as the title label's padding and added to the row height, for each row type.
     */
    public EdgeInsets sectionEdgeInsets = new EdgeInsets(0, 0, 0, 0);
    public EdgeInsets articleEdgeInsets = new EdgeInsets(0, 0, 0, 0);
    public DocumentExtendedDataSource dataSource;
    public boolean showsSectionItems = true;
    public boolean showsArticleItems = true;
    /**
     * -1, or any page outside the data source's range, means no row is selected.
     */
    public int selectedPageNumber = -1;

    /**
     * When null, cells hold only the title label and heights are measured from the template
     * labels.
     */
    private TableOfContentsDelegate _delegate;
    private final Control.EventManager _events = new Control.EventManager(this);
    private final TableView _tableView;
    private final Rows _rowSource = new Rows();
    /**
     * Section and article rows in page order, rebuilt by reloadRows.
     */
    private final ArrayList<Row> _rows = new ArrayList<>();
    // Rows made before the delegate changed lack its additions, so they are not reused
    private int _cellGeneration;

    /**
     * Background of article cells, visible in the border padding around the title label.
     */
    private int _articleBorderColor = Color.TRANSPARENT;
    private EdgeInsets _articleBorderDimensions = new EdgeInsets(0, 0, 0, 0);
    private boolean _hidesFirstArticleBorderInSection;
    private boolean _hidesLastArticleBorderInSection;
    /**
     * When set, pages with an empty section are left out without splitting the group around them.
     */
    private boolean _hidesUnsectionedItems;
    /**
     * Applied to the selected row's title label on top of the copied style, until the row is
     * rebound.
     */
    private int _selectedBackgroundColor = Color.LTGRAY;
    private int _selectedTextColor = Color.BLACK;

    /**
     * firstInSection and lastInSection are set only on article rows, by reloadRows, and decide
     * which borders articleBorder may hide.
     */
    private static class Row
    {
        final TableOfContentsItemType type;
        final int pageNumber;
        final String title;
        boolean firstInSection;
        boolean lastInSection;

        Row(TableOfContentsItemType type, int pageNumber, String title)
        {
            this.type = type;
            this.pageNumber = pageNumber;
            this.title = title;
        }
    }

    public TableOfContentsControl(Context context)
    {
        super(context);
        // Section titles start bold and article titles plain; the delegate may restyle both
        // labels.
        sectionTitleLabel = new Label(context);
        sectionTitleLabel.setTypeface(Typeface.DEFAULT_BOLD);
        articleTitleLabel = new Label(context);

        _tableView = new TableView(context);
        // Without dividers rows touch, so any separation comes from the insets and the article
        // borders.
        _tableView.setDivider(null);
        _tableView.setDividerHeight(0);
        _tableView.setDelegate(_rowSource);
        _tableView.setDataSource(_rowSource);
        addView(_tableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // MARK: Control

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents)
    {
        _events.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents)
    {
        _events.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents)
    {
        // No event object is passed along with the actions.
        _events.sendActionsForControlEvents(controlEvents, null);
    }

    // MARK: Contents

    public DocumentExtendedDataSource dataSource()
    {
        return dataSource;
    }

    public void setDataSource(DocumentExtendedDataSource dataSource)
    {
        this.dataSource = dataSource;
        reloadRows();
    }

    public void setDelegate(TableOfContentsDelegate delegate)
    {
        _delegate = delegate;
        // Bumping the generation changes every reuse identifier, so the next binds build new cells
        // and call contentsDidAddControlsForItemType for each of them.
        _cellGeneration++;
        reloadData();
    }

    public int selectedPageNumber()
    {
        return selectedPageNumber;
    }

    public void setSelectedPageNumber(int pageNumber)
    {
        selectedPageNumber = pageNumber;
        // Rebinds first so the highlight moves, then scrolls. A page with no row, such as a hidden
        // unsectioned page, only rebinds. Selecting in code sends no control event; only taps do.
        reloadData();
        int row = selectedRow();
        if (row >= 0)
        {
            _tableView.smoothScrollToPosition(row);
        }
    }

    public void setShowsSectionItems(boolean showsSectionItems)
    {
        this.showsSectionItems = showsSectionItems;
        reloadRows();
    }

    public void setShowsArticleItems(boolean showsArticleItems)
    {
        this.showsArticleItems = showsArticleItems;
        reloadRows();
    }

    public void setHidesUnsectionedItems(boolean hidesUnsectionedItems)
    {
        _hidesUnsectionedItems = hidesUnsectionedItems;
        reloadRows();
    }

    // MARK: Appearance

    public void setSectionEdgeInsets(EdgeInsets insets)
    {
        sectionEdgeInsets = insets;
        reloadData();
    }

    public void setArticleEdgeInsets(EdgeInsets insets)
    {
        articleEdgeInsets = insets;
        reloadData();
    }

    public void setArticleBorderColor(int color)
    {
        _articleBorderColor = color;
        reloadData();
    }

    // The border's width on each side of an article row
    public void setArticleBorderDimensions(EdgeInsets dimensions)
    {
        _articleBorderDimensions = dimensions;
        reloadData();
    }

    public void setHidesFirstArticleBorderInSection(boolean hides)
    {
        _hidesFirstArticleBorderInSection = hides;
        reloadData();
    }

    public void setHidesLastArticleBorderInSection(boolean hides)
    {
        _hidesLastArticleBorderInSection = hides;
        reloadData();
    }

    public void setSelectedBackgroundColor(int color)
    {
        _selectedBackgroundColor = color;
        reloadData();
    }

    public void setSelectedTextColor(int color)
    {
        _selectedTextColor = color;
        reloadData();
    }

    // MARK: Rows

    /**
     * A section row opens each run of pages with the same section; pages without a section form
     * groups of their own with no section row.
     */
    private void reloadRows()
    {
        // Pages with sections News, News, empty, Sport give: Section News(0), Article 0 (first),
        // Article 1 (last), Article 2 (first and last, no section row), Section Sport(3), Article
        // 3 (first and last).
        _rows.clear();
        int pageCount = (dataSource != null) ? dataSource.numberOfPages() : 0;
        String currentSection = null;
        // Lets the first page open a group even when its null section already equals the initial
        // currentSection.
        boolean inGroup = false;
        boolean firstInSection = true;
        Row lastArticle = null;
        for (int page = 0; page < pageCount; page++)
        {
            String section = dataSource.sectionForPageNumber(page);
            if (TextUtils.isEmpty(section))
            {
                section = null;
                if (_hidesUnsectionedItems)
                {
                    // Skipping leaves currentSection unchanged, so News, empty, News stays one
                    // News group with a single section row.
                    continue;
                }
            }
            // A section name that returns after a different one opens a new group with a second
            // section row.
            if (!inGroup || !TextUtils.equals(section, currentSection))
            {
                inGroup = true;
                if (lastArticle != null)
                {
                    // Closes the previous group. Nothing is marked while articles are hidden,
                    // because lastArticle then stays null.
                    lastArticle.lastInSection = true;
                }
                lastArticle = null;
                firstInSection = true;
                currentSection = section;
                if (section != null && showsSectionItems)
                {
                    // The section row carries the page that opened its group, and a tap on the row
                    // selects that page.
                    _rows.add(new Row(TableOfContentsItemType.Section, page, section));
                }
            }
            if (showsArticleItems)
            {
                Row article = new Row(TableOfContentsItemType.Article, page, dataSource.titleForPageNumber(page));
                article.firstInSection = firstInSection;
                firstInSection = false;
                _rows.add(article);
                lastArticle = article;
            }
        }
        // Closes the final group, which no later section change reaches.
        if (lastArticle != null)
        {
            lastArticle.lastInSection = true;
        }
        reloadData();
    }

    /**
     * The article row of the selected page; with articles hidden, the section row of the section
     * the selected page is in.
     */
    private int selectedRow()
    {
        // A negative or out-of-range selection has no row.
        if (dataSource == null || selectedPageNumber < 0 || selectedPageNumber >= dataSource.numberOfPages())
        {
            return -1;
        }
        String section = dataSource.sectionForPageNumber(selectedPageNumber);
        int candidate = -1;
        for (int i = 0; i < _rows.size(); i++)
        {
            Row row = _rows.get(i);
            if (row.type == TableOfContentsItemType.Article && row.pageNumber == selectedPageNumber)
            {
                return i;
            }
            // With articles hidden, the candidate follows the last section row that starts at or
            // before the selected page, and is kept only if its title is that page's section. With
            // section rows News(0) and Sport(3), page 4 in Sport gives Sport's index, while an
            // unsectioned page 2 gives -1.
            if (!showsArticleItems && row.type == TableOfContentsItemType.Section && row.pageNumber <= selectedPageNumber)
            {
                candidate = TextUtils.equals(row.title, section) ? i : -1;
            }
        }
        // With articles shown and no matching article row, for example a hidden unsectioned page,
        // this stays -1.
        return candidate;
    }

    private void reloadData()
    {
        // Setting the source again makes the list ask for its rows anew
        _tableView.setDataSource(_rowSource);
    }

    private static void copyStyle(Label from, Label to)
    {
        // Every bind restyles the recycled label from its template, which also clears selection
        // colors left by an earlier bind.
        to.setTypeface(from.getTypeface());
        // getTextSize returns pixels, so the size is set in pixels to avoid scaling it a second
        // time.
        to.setTextSize(TypedValue.COMPLEX_UNIT_PX, from.getTextSize());
        to.setTextColor(from.getTextColors());
        to.setGravity(from.getGravity());
        to.setMaxLines(from.getMaxLines());
        to.setLineSpacing(from.getLineSpacingExtra(), from.getLineSpacingMultiplier());
        Drawable background = from.getBackground();
        // Only a plain color background carries over; any other drawable becomes transparent.
        to.setBackgroundColor((background instanceof ColorDrawable) ? ((ColorDrawable)background).getColor() : Color.TRANSPARENT);
    }

    private class Rows implements TableView.DataSource, TableView.Delegate
    {
        @Override
        public int tableViewNumberOfRowsInSection(TableView tableView, int section)
        {
            // A single section holds all rows, and the section argument is not used.
            return _rows.size();
        }

        @Override
        public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath)
        {
            Row row = _rows.get(indexPath);
            // Identifiers such as "Article3" keep section and article cells apart and exclude
            // cells from an earlier delegate generation.
            String identifier = row.type.name() + _cellGeneration;
            ViewGroup cell = tableView.dequeueReusableCellWithIdentifier(identifier);
            Label label;
            if (cell == null)
            {
                cell = tableView.cellWithIdentifier(identifier);
                label = new Label(getContext());
                label.setTag(TitleTag);
                cell.addView(label, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                if (_delegate != null)
                {
                    // The delegate sees each new cell once, right after the title label is added,
                    // so the controls it adds stay on that cell through its reuses.
                    _delegate.contentsDidAddControlsForItemType(TableOfContentsControl.this, row.type, cell);
                }
            }
            else
            {
                label = (Label)cell.findViewWithTag(TitleTag);
            }

            boolean isSection = row.type == TableOfContentsItemType.Section;
            EdgeInsets insets = isSection ? sectionEdgeInsets : articleEdgeInsets;
            copyStyle(isSection ? sectionTitleLabel : articleTitleLabel, label);
            label.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            label.setText(row.title);
            // selectedRow rescans _rows on each bind, and only the matching row gets the selection
            // colors.
            if (indexPath == selectedRow())
            {
                label.setBackgroundColor(_selectedBackgroundColor);
                label.setTextColor(_selectedTextColor);
            }

            if (isSection)
            {
                // Section rows have no border, so they get no padding and no background.
                cell.setPadding(0, 0, 0, 0);
                cell.setBackgroundColor(Color.TRANSPARENT);
            }
            else
            {
                EdgeInsets border = articleBorder(row);
                // The border color shows in the cell padding around the label; dimensions of 1 on
                // every side give a 1 px frame.
                cell.setPadding(border.left, border.top, border.right, border.bottom);
                cell.setBackgroundColor(_articleBorderColor);
            }
            return cell;
        }

        @Override
        public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath)
        {
            Row row = _rows.get(indexPath);
            boolean isSection = row.type == TableOfContentsItemType.Section;
            EdgeInsets insets = isSection ? sectionEdgeInsets : articleEdgeInsets;
            float textHeight;
            if (_delegate != null)
            {
                // The delegate gets the full control width and returns only the text height;
                // insets and borders are added below.
                textHeight = _delegate.contentsHeightForItemType(TableOfContentsControl.this, row.type, row.pageNumber, getWidth());
            }
            else
            {
                // A control not yet laid out (width 0) measures without wrapping. A width of 320
                // with 16 px insets on each side wraps at 288, and max(1, …) keeps the width
                // positive when the insets exceed it.
                float width = (getWidth() > 0) ? getWidth() - insets.left - insets.right : Float.MAX_VALUE;
                textHeight = StringUtils.stringSizeWithLabel(row.title, isSection ? sectionTitleLabel : articleTitleLabel,
                        new Size(Math.max(1, width), Float.MAX_VALUE)).height;
            }
            // Text 40 with insets of 8 above and below gives 56 for a section; a 1 px border above
            // and below makes it 58 for an article.
            float height = textHeight + insets.top + insets.bottom;
            if (!isSection)
            {
                EdgeInsets border = articleBorder(row);
                height += border.top + border.bottom;
            }
            return height;
        }

        @Override
        public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath)
        {
            // Every row can be selected.
            return indexPath;
        }

        @Override
        public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath)
        {
            // Tapping a section row selects the page that opened its group.
            setSelectedPageNumber(_rows.get(indexPath).pageNumber);
            // Sent after the selection and rebind, so handlers read the new selectedPageNumber.
            sendActionsForControlEvents(ControlEventSelectionChanged);
        }

        @Override
        public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath)
        {
            if (_delegate != null)
            {
                Row row = _rows.get(indexPath);
                // Gives the delegate each cell with its row type and page number before it
                // appears.
                _delegate.contentsWillRenderItemType(TableOfContentsControl.this, row.type, row.pageNumber, cell);
            }
        }

        private EdgeInsets articleBorder(Row row)
        {
            // Starts from the border dimensions and zeroes the top for a group's first article and
            // the bottom for its last, each when its hide flag is set. With 1 on every side and
            // hidesFirst set, the first article gets a top border of 0 and every other article
            // gets 1.
            EdgeInsets d = _articleBorderDimensions;
            return new EdgeInsets((row.firstInSection && _hidesFirstArticleBorderInSection) ? 0 : d.top, d.left,
                    (row.lastInSection && _hidesLastArticleBorderInSection) ? 0 : d.bottom, d.right);
        }
    }
}
