/*
 * Styles the table-of-contents control from the current theme and answers its delegate callbacks.
 * setupTableOfContents stores the icon style, sets insets, fonts and colours, and registers this
 * object as the delegate. The control then calls contentsDidAddControlsForItemType when it creates
 * a row, to add an icon view, and contentsHeightForItemType to size each row. It calls
 * contentsWillRenderItemType on each render to apply a ripple background, load the row icon and
 * apply per-page colour overrides. currentIconStyle, written by setup, decides whether every later
 * callback deals with icons, and currentTocIconSize is the theme value read at construction.
 */
package com.altero.pugpig.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

public class PPTableOfContentsDelegate implements TableOfContentsDelegate {

    public enum IconStyle { None, Left, Right, Unspecified };

    /**
     * Stays None until setupTableOfContents runs, so no icons are added or sized before then.
     */
    private IconStyle currentIconStyle = IconStyle.None;

    /**
     * Read once from the theme, while icon views read the theme again when they are created; the
     * two differ if the theme's icon size changes in between.
     */
    private final float currentTocIconSize;

    public PPTableOfContentsDelegate() {
        PPTheme theme = PPTheme.currentTheme();
        currentTocIconSize = theme.tocIconSize();
    }

    public class KGTableOfContentsTagsAdditions
    {
        /**
         * Lets contentsWillRenderItemType find the icon view that
         * contentsDidAddControlsForItemType added to a row.
         */
        public static final int PPPTableOfContentsIconTag = 0x2687;
        public static final int KGTableOfContentsSelectedLine = 0x06;
    }

    public void setupTableOfContents(TableOfContentsControl contents, IconStyle iconStyle) {
        currentIconStyle = iconStyle;
        PPTheme theme = PPTheme.currentTheme();
        float iconSizePadding = theme.tocIconSize() + theme.tocIconMargin();
        // Only the side that holds the icon gets the extra room. For example, with gutter 10, icon
        // 30 and margin 8, Left gives left 48 and right 10, and None gives 10 on both sides.
        float leftIconPadding = theme.tocGutter() + ((currentIconStyle == IconStyle.Left) ? iconSizePadding : 0);
        float rightIconPadding = theme.tocGutter() + ((currentIconStyle == IconStyle.Right) ? iconSizePadding : 0);

        // Vertical values are density-scaled, while the horizontal ones carry the gutter and icon
        // room, truncated to int.
        contents.setSectionEdgeInsets(new EdgeInsets(
            theme.scaleToDisplayDensity(15), (int) leftIconPadding,
            theme.scaleToDisplayDensity(5), (int) rightIconPadding));

        contents.setArticleEdgeInsets(new EdgeInsets(
            theme.scaleToDisplayDensity(10), (int) leftIconPadding,
            theme.scaleToDisplayDensity(10), (int) rightIconPadding));

        contents.setHidesFirstArticleBorderInSection(true);
        contents.setHidesLastArticleBorderInSection(true);
        contents.setHidesUnsectionedItems(false);

        // Article; a text color of 65793 means it is derived from the background color
        int artBgnd = theme.colorForKey("TableOfContents.Article.BackgroundColor");
        int artFg = theme.colorForKey("TableOfContents.Article.TextColor");
        // The sentinel colour means the theme wants a readable text colour chosen against the
        // article background.
        if (artFg == 65793) {
            artFg = PPColorUtils.textColorForBackgroundColor(artBgnd);
        }
        contents.articleTitleLabel.setFont(theme.fontForKey("TableOfContents.Article.Font"));
        contents.articleTitleLabel.setTextColor(artFg);
        contents.articleTitleLabel.setBackgroundColor(artBgnd);
        contents.articleTitleLabel.setMaxLines(Integer.MAX_VALUE);
        contents.articleTitleLabel.setGravity( Gravity.START | Gravity.CENTER_VERTICAL );
        // The border colour is derived from the article background, but the border has zero
        // thickness on every side.
        contents.setArticleBorderColor(PPColorUtils.highlightColorForColor(artBgnd));
        contents.setArticleBorderDimensions(new EdgeInsets(0, 0, 0, 0));

        int secBgnd = theme.colorForKey("TableOfContents.Section.BackgroundColor");
        int secFg = theme.colorForKey("TableOfContents.Section.TextColor");
        if (secFg == 65793) {
            secFg = PPColorUtils.textColorForBackgroundColor(secBgnd);
        }
        contents.sectionTitleLabel.setFont(theme.fontForKey("TableOfContents.Section.Font"));
        contents.sectionTitleLabel.setTextColor(secFg);
        contents.sectionTitleLabel.setBackgroundColor(secBgnd);
        contents.sectionTitleLabel.setMaxLines(Integer.MAX_VALUE);
        contents.sectionTitleLabel.setGravity( Gravity.START | Gravity.CENTER_VERTICAL );

        // Style for selected item
        int selBgnd = theme.colorForKey("TableOfContents.SelectionBackgroundColor");
        int selFg = theme.colorForKey("TableOfContents.SelectionTextColor");
        if (selFg == 65793) {
            selFg = PPColorUtils.textColorForBackgroundColor(selBgnd);
        }
        contents.setSelectedBackgroundColor(selBgnd);
        contents.setSelectedTextColor(selFg);
        // Container background uses the article background color
        contents.setBackgroundColor(artBgnd);
        // From here on the control calls the callbacks below, which read the currentIconStyle set
        // at the top of this method.
        contents.setDelegate(this);
    }

    public void contentsDidAddControlsForItemType(TableOfContentsControl contents, TableOfContentsItemType type, View control) {
        // Only article and section rows get an icon view, and none is added while the style is
        // None.
        if (currentIconStyle != IconStyle.None && (type == TableOfContentsItemType.Article || type == TableOfContentsItemType.Section)) {
            PPTheme theme = PPTheme.currentTheme();
            ImageView iconView = new ImageView(control.getContext());
            iconView.setScaleType(ImageView.ScaleType.FIT_START);
            iconView.setTag(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);

            // A square of the theme's icon size, with the icon margin on both sides, vertically
            // centred and pinned to the chosen edge.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(theme.tocIconSize(), theme.tocIconSize());
            layoutParams.setMargins(theme.tocIconMargin(), 0, theme.tocIconMargin(), 0);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (currentIconStyle == IconStyle.Left) layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            else if (currentIconStyle == IconStyle.Right) layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            ((RelativeLayout)control).addView(iconView, layoutParams);
        }
    }

    public float contentsHeightForItemType(TableOfContentsControl contents, TableOfContentsItemType type, int pageNumber, float width) {

        float height = 0;

        if (type == TableOfContentsItemType.Article) {
            // Before the control has been measured its width is 0, so the text width is left
            // unbounded. Once measured, a width of 300 with insets of 48 and 10 leaves 242 for the
            // title.
            Size maxSize = new Size((contents.getWidth()>0 ? contents.getWidth(): Float.MAX_VALUE) - (contents.articleEdgeInsets.left + contents.articleEdgeInsets.right), Float.MAX_VALUE);
            Size articleSize = StringUtils.stringSizeWithLabel(contents.dataSource.titleForPageNumber(pageNumber), contents.articleTitleLabel, maxSize);

            // Rows with icons are never shorter than the icon; a 20-high title with a 30 icon
            // gives 30.
            if (currentIconStyle != IconStyle.None && articleSize.height < currentTocIconSize) {
                articleSize.height = currentTocIconSize;
            }

            height = articleSize.height;

        } else if (type == TableOfContentsItemType.Section) {
            Size maxSize = new Size((contents.getWidth()>0 ? contents.getWidth(): Float.MAX_VALUE) - (contents.sectionEdgeInsets.left + contents.sectionEdgeInsets.right), Float.MAX_VALUE);
            Size sectionSize = StringUtils.stringSizeWithLabel(contents.dataSource.sectionForPageNumber(pageNumber), contents.sectionTitleLabel, maxSize);

            if (currentIconStyle != IconStyle.None && sectionSize.height < currentTocIconSize) {
                sectionSize.height = currentTocIconSize;
            }

            height = sectionSize.height;
        }

        // Item types other than article and section get a height of 0.
        return height;
    }

    public void contentsWillRenderItemType(TableOfContentsControl contents, TableOfContentsItemType type, int pageNumber, View control) {
        if (type == TableOfContentsItemType.Article || type == TableOfContentsItemType.Section) {

            // The title label must exist in the row. Its plain background color is captured
            // before the ripple resource replaces it, then applied again.
            Label label = (Label)control.findViewWithTag(TableOfContentsControl.TitleTag);
            // On Lollipop and later use a ripple background, keeping the current color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && label.getBackground() instanceof ColorDrawable) {
                int color = ((ColorDrawable) label.getBackground()).getColor();
                label.setBackgroundResource( R.drawable.ripple );
                PPTheme.setMaterialBackgroundColor(label, color);
            }

            if (currentIconStyle != IconStyle.None) {
                // Look for the icon in the feed
                Bitmap bmp = null;

                // Icons load for article rows, and also for section rows when only sections are
                // listed; other section rows get a null bitmap, which clears their icon.
                boolean onlySectionsRequired = (contents.showsSectionItems && !contents.showsArticleItems);
                if(onlySectionsRequired || type == TableOfContentsItemType.Article) {
                    // Icon lookup needs the feed entry, which only a KGFilteredDataSource
                    // provides; with any other source the icon stays empty.
                    if (contents.dataSource() instanceof KGFilteredDataSource) {
                        KGFilteredDataSource filteredSource = (KGFilteredDataSource) contents.dataSource();

                        AtomEntry atom = filteredSource.entryForPageNumber(pageNumber);
                        URL iconURL = atom.urlFromQuery("atom:link[@rel='icon']/@href");

                        if (iconURL != null) {
                            // The icon data is fetched during rendering; missing data or a failed
                            // decode leaves bmp null.
                            byte[] urlData = DataUtils.dataWithContentsOfURL(iconURL);
                            if (urlData != null) {
                                bmp = BitmapUtils.decodeByteArray(urlData);
                            }
                        }
                    }
                }

                ImageView iconView = (ImageView)control.findViewWithTag(KGTableOfContentsTagsAdditions.PPPTableOfContentsIconTag);
                if (iconView != null) {
                    iconView.setImageBitmap(bmp); // null clears the icon when none was loaded
                }
            }

            // A selected article row keeps the selection colours, while section rows get style
            // overrides even when selected.
            boolean renderingSelection = contents.selectedPageNumber == pageNumber;
            boolean renderingSection = type == TableOfContentsItemType.Section;

            if (!renderingSelection || renderingSection) {
                // Look for styles
                ArrayList<String> properties = contents.dataSource().propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/toc_style");

                if (properties != null && properties.size() > 0) {

                    // Only the first toc_style property of the page is used.
                    String propertyString = properties.get(0);
                    Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString(propertyString);

                    String styleColorString = null;
                    String styleBackgroundColorString = null;

                    // Section rows try the section-specific keys first and fall back to the
                    // generic ones, while article rows read only color and backgroundcolor.
                    if (renderingSection) {
                        styleColorString = (String) dict.objectForKey("sectioncolor");
                        styleBackgroundColorString = (String) dict.objectForKey("sectionbackgroundcolor");
                    }

                    if (styleColorString == null) {
                        styleColorString = (String) dict.objectForKey("color");
                    }

                    if (styleBackgroundColorString == null) {
                        styleBackgroundColorString = (String) dict.objectForKey("backgroundcolor");
                    }

                    // 65793 marks a color that is not set
                    int styleColor = styleColorString == null ? 65793 : PPColorUtils.colorFromString(styleColorString);
                    int styleBackgroundColor = styleBackgroundColorString == null ? 65793 : PPColorUtils.colorFromString(styleBackgroundColorString);

                    // The sentinel means no colour was given, so the theme colour already on the
                    // label stays.
                    if (styleColor != 65793) {
                        label.setTextColor(styleColor);
                    }

                    if (styleBackgroundColor != 65793) {
                        // Both the row and its label get the colour, so the ripple background of
                        // each matches.
                        PPTheme.setMaterialBackgroundColor(control, styleBackgroundColor);
                        PPTheme.setMaterialBackgroundColor(label, styleBackgroundColor);
                    }
                }
            }
        }
    }
}
